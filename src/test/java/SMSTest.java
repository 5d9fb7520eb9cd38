import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** MicroEmulator creates each MIDlet from the descriptor; the test plays the other phone. */
public class SMSTest {
    /**
     * TEXT holds non-ASCII characters, so the text check also covers the payload's Unicode round
     * trip.
     */
    static final String NUMBER = "5550001", TEXT = "Grüße, 1 €";
    static String port;

    @Rule
    public Timeout timeout = Timeout.seconds(30);

    @BeforeClass
    public static void readDescriptor() throws Exception {
        Properties jad = new Properties();
        jad.load(new FileInputStream(System.getProperty("jad")));
        port = jad.getProperty("SMS-Port");
        System.setProperty("sms.number", NUMBER);
        // As --impl does for each MIDlet, so the test's own connections reach the stand-in too.
        new SMSNetwork().registerImplementation(null);
    }

    static MIDlet start(String midlet) {
        // The callers cast the result to SMSSend or SMSReceive, which works only if the MIDlet
        // class is loaded by the test's own class loader.
        Headless.main(new String[] {"--usesystemclassloader", "--impl", "SMSNetwork", "--propertiesjad", System.getProperty("jad"), midlet});
        return MIDletBridge.getCurrentMIDlet();
    }

    static Displayable screen(MIDlet midlet) {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        // The check runs at most 200 times, 25 ms apart, so a condition gets about 5 seconds
        // before the assertion fails with the message in what; that is well inside the 30-second
        // rule.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(what, i < 200);
            Thread.sleep(25);
        }
    }

    static <T extends Displayable> T await(MIDlet midlet, Class<T> type) throws InterruptedException {
        await("a " + type.getSimpleName() + " is shown", () -> type.isInstance(screen(midlet)));
        return type.cast(screen(midlet));
    }

    static void awaitEnd(MIDlet midlet) throws InterruptedException {
        await(midlet + " has ended", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    static SMSSend send(int format, String number, String text) throws InterruptedException {
        SMSSend send = (SMSSend) start("SMSSend");
        // The format is a list index; the tests pass 0 for a text message and 1 for a binary one.
        await(send, List.class).setSelectedIndex(format, true);
        send.commandAction(send.cmdOk, screen(send));
        ((TextField) await(send, Form.class).get(0)).setString(number);
        send.commandAction(send.cmdOk, screen(send));
        await(send, TextBox.class).setString(text);
        send.commandAction(send.cmdSend, screen(send));
        return send;
    }

    static Message sendAndReceive(int format, String text) throws Exception {
        // Opened before the MIDlet sends, so the port is already bound when the datagram arrives;
        // a datagram sent to an unbound loopback port is lost.
        MessageConnection server = (MessageConnection) Connector.open("sms://:" + port);
        // The number is ignored in delivery, since the connection routes only by port.
        SMSSend send = send(format, "5550002", text);
        Message msg = server.receive();
        server.close();
        assertEquals("sms://" + NUMBER, msg.getAddress());
        // The MIDlet is expected to end on its own once the message is sent.
        awaitEnd(send);
        return msg;
    }

    @Test
    public void sendScreensFollowTheCommands() throws Exception {
        SMSSend send = (SMSSend) start("SMSSend");
        send.commandAction(send.cmdOk, await(send, List.class));
        Form form = await(send, Form.class);
        send.commandAction(send.cmdOk, form);
        send.commandAction(send.cmdBack, await(send, TextBox.class));
        // Compared by identity, so Back must show the same Form instance again, not a new one.
        await("Back shows the address form again", () -> screen(send) == form);
        send.commandAction(send.cmdExit, form);
        awaitEnd(send);
    }

    @Test
    public void sendsATextMessage() throws Exception {
        Message msg = sendAndReceive(0, TEXT);
        assertEquals(TEXT, ((TextMessage) msg).getPayloadText());
    }

    @Test
    public void sendsABinaryMessage() throws Exception {
        Message msg = sendAndReceive(1, TEXT);
        // The expected bytes use the platform default charset, so this passes only when the sender
        // encodes the text the same way.
        assertArrayEquals(TEXT.getBytes(), ((BinaryMessage) msg).getPayloadData());
    }

    @Test
    public void receiveWaitsThenShowsEachMessageThatArrives() throws Exception {
        SMSReceive receive = (SMSReceive) start("SMSReceive");
        Alert alert = await(receive, Alert.class);
        assertEquals("Message", alert.getTitle());
        assertEquals("Waiting for SMS", alert.getString());
        MessageConnection phone = (MessageConnection) Connector.open("sms://5550002:" + port);
        TextMessage text = (TextMessage) phone.newMessage(MessageConnection.TEXT_MESSAGE);
        text.setPayloadText(TEXT);
        phone.send(text);
        // The expected string has the alert text exactly as the MIDlet sets it, spelling included.
        await("the text is shown", () -> ("Recieved Messsage: \n" + TEXT).equals(alert.getString()));
        assertEquals("From: sms://" + NUMBER, alert.getTitle());
        BinaryMessage binary = (BinaryMessage) phone.newMessage(MessageConnection.BINARY_MESSAGE);
        binary.setPayloadData("Bytes".getBytes());
        phone.send(binary);
        await("the binary is shown", () -> "Recieved Messsage: \nBytes".equals(alert.getString()));
        phone.close();
        receive.commandAction(receive.cmdExit, alert);
        awaitEnd(receive);
    }

    @Test
    public void withThePortTakenNothingIsSentOrReceivedAndExitStillWorks() throws Exception {
        // Taking the port first makes the MIDlets' own server connections on it fail to bind.
        MessageConnection taken = (MessageConnection) Connector.open("sms://:" + port);
        // A one-element array lets the lambda count arrivals, because a captured local must be
        // effectively final.
        int[] arrived = {0};
        taken.setMessageListener(conn -> arrived[0]++);
        // An empty address makes SMSSend open the server connection sms://:PORT.
        awaitEnd(send(0, "", "lost"));
        SMSReceive receive = (SMSReceive) start("SMSReceive");
        Alert alert = await(receive, Alert.class);
        // Gives a stray message time to reach the alert before checking that it still shows the
        // waiting text.
        Thread.sleep(200);
        assertEquals("Waiting for SMS", alert.getString());
        receive.commandAction(receive.cmdExit, alert);
        awaitEnd(receive);
        taken.close();
        // Zero arrivals shows that nothing reached the port while the MIDlets ran.
        assertEquals(0, arrived[0]);
    }
}
