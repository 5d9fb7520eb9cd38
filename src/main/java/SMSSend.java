import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SMSSend extends MIDlet implements CommandListener, Runnable {
    private static final String EXIT = "Exit";  
    private static final String OK = "Ok";      
    private static final String BACK = "Back"; 
    private static final String SEND = "Send"; 
    private Form form;                    
    private TextField textfield;          
    private TextBox textbox;              
    private Display display;              
    private Thread thread;                
    private List list;                   
    /**
     * commandAction compares the selected list entry against these exact labels to choose
     * selFormat, so renaming one here means changing that comparison too.
     */
    private String msgType[] = {
    "Text Message", "Binary Message"};   
    Command cmdExit = new Command(EXIT, Command.EXIT, 2);  
    Command cmdOk = new Command(OK, Command.OK, 1);        
    Command cmdBack = new Command(BACK, Command.BACK, 2);   
    Command cmdSend = new Command(SEND, Command.OK, 1);   
    private String port = null;                            //Storing the port no. which we have already saved in a MIDlet attribute "SMS-Port"
    /**
     * Holds "textMessage" or "binaryMessage"; only the list's Ok command sets it, and run()
     * branches on it.
     */
    private String selFormat;                              //Storing the Messaging format


    public SMSSend(){
        port = this.getAppProperty("SMS-Port");      //getting the  saved port no. in MIDlet attribute "SMS-Port".
        display = Display.getDisplay(this);
        list = new List("Select Message format to send", List.IMPLICIT, msgType, null);
        list.addCommand(cmdOk);
        list.setCommandListener(this);
    }

    public void startApp() {
        display.setCurrent(list);
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional){}

    public void commandAction(Command cmd, Displayable disp) {
        if(cmd == cmdExit && disp == form){
            exitMidlet();
        }
        else if(cmd == cmdOk && disp == form){ 
            //Destination address entered, now ask for the message text
            textbox = new TextBox("Enter Message",null,256,TextField.ANY);
            textbox.addCommand(cmdBack);
            textbox.addCommand(cmdSend);
            textbox.setCommandListener(this);
            display.setCurrent(textbox);
        }
        else if(cmd == cmdBack && disp == textbox){
               	display.setCurrent(form);
        }
        else if(cmd == cmdSend && disp == textbox){
            sendSMS();
        }
        else if(cmd == cmdOk && disp == list)   //List box in which we have specified the message formatting.
       	{
            // In an IMPLICIT list the selected index is the highlighted entry when Ok is pressed.
            int index = list.getSelectedIndex();     //getting the index of the selected message format
            if(list.getString(index).equals("Text Message")){
                selFormat = "textMessage";}
            else if(list.getString(index).equals("Binary Message")){
                    selFormat = "binaryMessage";    //setting the format for binary messages  
            }    
            // A new form and field are built on every Ok from the list, replacing any address
            // typed before.
            form = new Form("Enter Destination address");
            textfield = new TextField("Enter Destination address:","",20,TextField.PHONENUMBER);     // screen specifying Destination address
            form.append(textfield);
            form.addCommand(cmdExit);
            form.addCommand(cmdOk);
            form.setCommandListener(this);
            display.setCurrent(form);
            
        } 
    }

    public void sendSMS(){
       // Connecting and sending can block, so they run on their own thread rather than in the
       // command callback.
       thread = new Thread(this);         
    thread.start();
    }

    public void run() {     
        MessageConnection msgconn = null;  
        try {
            String address = "sms://" + textfield.getString() + ":" + port;
            msgconn = (MessageConnection) Connector.open(address);         
            if(selFormat.equals("textMessage")){   
            TextMessage textmsg = (TextMessage) msgconn.newMessage(MessageConnection.TEXT_MESSAGE);  //creating new text message
               textmsg.setPayloadText(textbox.getString());  
               msgconn.send(textmsg);  
            }
            else if(selFormat.equals("binaryMessage")){
                // getBytes() uses the platform default encoding; the receiving MIDlet turns the
                // bytes back into text with new String(data).
                byte bDat[] = textbox.getString().getBytes(); 
               BinaryMessage bmsg = (BinaryMessage) msgconn.newMessage(MessageConnection.BINARY_MESSAGE);
               bmsg.setPayloadData(bDat);  
               msgconn.send(bmsg);
            }
        }catch (Exception exe) {
            exe.printStackTrace();
        } finally {
            try {
                // Runs whether the send succeeded or threw.
                msgconn.close();
            } catch(Exception io) {
                io.printStackTrace();
            }
            // The MIDlet exits after a single send attempt, whatever its outcome.
            exitMidlet();
        }  
    }
   
    public void exitMidlet(){
        // destroyApp does nothing here, so only notifyDestroyed actually ends the MIDlet.
        destroyApp(false);
        notifyDestroyed();   
    }    
}
