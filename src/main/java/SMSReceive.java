import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Shows one alert and listens on the port named by the "SMS-Port" attribute. Each arrival notice
 * starts a thread that reads one message and writes it into the alert.
 */
public class SMSReceive extends MIDlet implements CommandListener, MessageListener, Runnable {
    private static final String EXIT = "Exit";   // Exit command
    private Display display;
    private Thread thread;
    private MessageConnection msgconn;
    private Message msg;
    private String senderAddress;
    private Alert recMess;
    Command cmdExit = new Command(EXIT, Command.EXIT, 2); //Setting commands
    private String port = null;   //	The port on which the connection is made. 

    public SMSReceive() {
        // The same attribute is read by SMSSend, so both ends use one port.
        port = this.getAppProperty("SMS-Port");
        display = Display.getDisplay(this);
        recMess = new Alert("Message");
        recMess.setString("Waiting for SMS");
        recMess.setTimeout(Alert.FOREVER);
        recMess.addCommand(cmdExit);
        recMess.setCommandListener(this);
    }

    public void startApp() {
        display.setCurrent(recMess);
        try{
          String address = "sms://:" + port;    
          msgconn = (MessageConnection) Connector.open(address);   //establishing a connection
          // From here on, notifyIncomingMessage is called for each arriving message.
          msgconn.setMessageListener(this);   //A MIDlet sets a MessageListener
           // receive() blocks, so the first read runs off the UI thread and waits for a message.
           thread = new Thread(this);
           thread.start();    //starting the thread
        }catch(Exception exe){
            exe.printStackTrace();
        }   
    }

    public void pauseApp() {    //releasing the resources held by MIDlet
        thread = null;    //making the thread null
    }

    public void destroyApp(boolean unconditional) {   //Destroying the MIDlet.
        thread = null;
    	// msgconn stays null if opening failed in startApp.
    	if(msgconn != null){
            try {
    		msgconn.close();   //closing the connection
            }catch(Exception e) {
                e.printStackTrace();
            }
    	}
    }

    public void commandAction(Command cmd, Displayable disp) {
        // Exit is only added to recMess, but both are checked.
        if(cmd == cmdExit && disp == recMess){
            exitMidlet();
        }
       
    }
   
    public void exitMidlet(){
    	destroyApp(true);
    	notifyDestroyed();    //see also destroyApp()
   }
    
    /**
     * The listener callback must return quickly, so the blocking receive() is done on a new
     * thread.
     */
    public void notifyIncomingMessage(MessageConnection msgconn) {
      thread = new Thread(this);
      thread.start();
    }

    // One thread at a time receives and shows a message, so sender and text stay together.
    public synchronized void run() {         
        try { 
          msg = msgconn.receive();     //receiving message
          if(msg != null) {
            senderAddress = msg.getAddress();     //getAddress() method returns the address of the message sender.
            // recMess is already the current screen, so updating it in place shows the message.
            recMess.setTitle("From: " + senderAddress);
            if(msg instanceof TextMessage) {
              recMess.setString("Recieved Messsage: \n" + ((TextMessage)msg).getPayloadText());  
            }
            else if(msg instanceof BinaryMessage) {
               byte[] data = ((BinaryMessage)msg).getPayloadData();
               // Bytes are decoded with the platform default encoding, matching how SMSSend
               // encodes them.
               recMess.setString("Recieved Messsage: \n" +  new String(data));                     
            }
          }
        }catch(Exception exe){
            exe.printStackTrace();
        }  
    }
}
