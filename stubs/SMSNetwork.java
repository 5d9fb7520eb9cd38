/*
 * Stand-in for the phone's messaging and the SMS network (see SMSConnection). Named by --impl, it
 * makes MicroEmulator's Connector open every sms:// address as an SMSConnection.
 */
import java.io.IOException;
import java.util.Map;
import javax.microedition.io.Connection;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SMSNetwork extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public void notifyMIDletStart() {}

    public void notifyMIDletDestroyed() {}

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new SMSConnection(name);
    }
}
