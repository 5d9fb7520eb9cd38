/*
 * Stand-in for the phone's messaging and the SMS network, where every phone is on this machine.
 * "sms://:PORT" is a server connection: it takes PORT on the loopback (UDP) and queues what
 * arrives. "sms://NUMBER:PORT" is a client connection: send() delivers to PORT whatever the
 * number, from "sms://" and the sending phone's own number, the system property sms.number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;
import java.util.LinkedList;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SMSConnection implements MessageConnection, Runnable {
    private final String address;
    private DatagramSocket socket;   // server connections only
    private final LinkedList<Message> arrived = new LinkedList<Message>();
    private MessageListener listener;

    public SMSConnection(String address) throws IOException {
        this.address = address;
        if (address.startsWith("sms://:")) {
            socket = new DatagramSocket(port(address), InetAddress.getLoopbackAddress());
            Thread reader = new Thread(this);
            reader.setDaemon(true);
            reader.start();
        }
    }

    private static int port(String address) {
        return Integer.parseInt(address.substring(address.lastIndexOf(':') + 1));
    }

    public Message newMessage(String type) {
        return newMessage(type, socket == null ? address : null);
    }

    public Message newMessage(String type, String to) {
        // Any type other than TEXT_MESSAGE yields a binary message here, whereas WMA throws
        // IllegalArgumentException for an unsupported type.
        SMS msg = TEXT_MESSAGE.equals(type) ? new Text() : new Binary();
        msg.setAddress(to);
        return msg;
    }

    /**
     * Always 1 here, whatever the payload size; the WMA method gives the number of segments the
     * message needs, and 0 if it cannot be sent.
     */
    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void send(Message msg) throws IOException {
        if (msg.getAddress() == null) {
            throw new IllegalArgumentException("The message has no address");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("sms://" + System.getProperty("sms.number"));
        out.writeBoolean(msg instanceof TextMessage);
        if (msg instanceof TextMessage) {
            out.writeUTF(((TextMessage) msg).getPayloadText());
        } else {
            out.write(((BinaryMessage) msg).getPayloadData());
        }
        DatagramSocket sender = new DatagramSocket();
        try {
            sender.send(new DatagramPacket(bytes.toByteArray(), bytes.size(), InetAddress.getLoopbackAddress(), port(msg.getAddress())));
        } finally {
            sender.close();
        }
    }

    /** Reads each arriving datagram into the queue and tells the listener. */
    public void run() {
        byte[] buffer = new byte[65535];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer, 0, packet.getLength()));
                String from = in.readUTF();
                SMS msg;
                if (in.readBoolean()) {
                    msg = new Text();
                    ((Text) msg).setPayloadText(in.readUTF());
                } else {
                    msg = new Binary();
                    byte[] data = new byte[in.available()];
                    in.readFully(data);
                    ((Binary) msg).setPayloadData(data);
                }
                msg.setAddress(from);
                MessageListener told;
                synchronized (arrived) {
                    arrived.add(msg);
                    arrived.notifyAll();
                    told = listener;
                }
                if (told != null) {
                    told.notifyIncomingMessage(this);
                }
            }
        } catch (IOException closed) {
        }
    }

    public Message receive() throws IOException {
        synchronized (arrived) {
            while (arrived.isEmpty()) {
                if (socket == null || socket.isClosed()) {
                    throw new IOException("The connection is closed or not a server connection");
                }
                try {
                    arrived.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            return arrived.removeFirst();
        }
    }

    public void setMessageListener(MessageListener listener) {
        synchronized (arrived) {
            this.listener = listener;
        }
    }

    public void close() {
        if (socket != null) {
            socket.close();
            synchronized (arrived) {
                arrived.notifyAll();
            }
        }
    }

    private static class SMS implements Message {
        private String address;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        /**
         * Every message has a null timestamp here, including received ones.
         */
        public Date getTimestamp() {
            return null;
        }
    }

    private static class Text extends SMS implements TextMessage {
        private String text;

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    private static class Binary extends SMS implements BinaryMessage {
        private byte[] data;

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
