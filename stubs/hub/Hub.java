/*
 * Stand-in for the light hub, a device this machine lacks: HubProtocol on the network, UDP
 * discovery and TCP on port 8087 of the address it is given, one answer frame per write.
 * Run alone: java hub.Hub ADDRESS [VERSION [PASSWORD]], e.g. java hub.Hub 127.0.0.2 3.2.3.
 */
package hub;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Hub {
    public static final int PORT = 8087;
    public final HubProtocol protocol;
    private final InetAddress address;
    private DatagramSocket udp;
    private ServerSocket tcp;
    private final List<Socket> links = new CopyOnWriteArrayList<>();

    public Hub(String address, HubProtocol protocol) throws IOException {
        this.address = InetAddress.getByName(address);
        this.protocol = protocol;
    }

    public static void main(String[] args) throws Exception {
        new Hub(args[0], new HubProtocol(args.length > 1 ? args[1] : "3.3.6", args.length > 2 ? args[2] : "")).start();
        Thread.currentThread().join();
    }

    public Hub start() throws IOException {
        udp = new DatagramSocket(null);
        udp.setReuseAddress(true);
        udp.bind(new InetSocketAddress(address, PORT));
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(address, PORT));
        thread(this::discovery);
        thread(this::accept);
        return this;
    }

    public void stop() throws IOException {
        udp.close();
        tcp.close();
        dropLinks();
    }

    /** Closes the TCP links the app holds, as a hub that lost them would. */
    public void dropLinks() throws IOException {
        for (Socket s : links) {
            s.close();
        }
        links.clear();
    }

    private void discovery() {
        byte[] buf = new byte[1024];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                byte[] f = Arrays.copyOf(p.getData(), p.getLength());
                if (f.length >= 4 && (f[2] & 0xFF) == 0xB0) {
                    byte[] answer = protocol.discovery();
                    udp.send(new DatagramPacket(answer, answer.length, p.getAddress(), p.getPort()));
                }
            } catch (IOException e) {
                // closed, or a broken packet
            }
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                links.add(s);
                thread(() -> serve(s));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** Reads frames by their length (one write of the app may hold two) and answers each; EOF ends the link. */
    private void serve(Socket s) {
        try (Socket link = s) {
            DataInputStream in = new DataInputStream(link.getInputStream());
            OutputStream out = link.getOutputStream();
            while (true) {
                byte[] head = new byte[4];
                in.readFully(head);
                byte[] f = Arrays.copyOf(head, HubProtocol.size(head, 0));
                in.readFully(f, 4, f.length - 4);
                for (byte[] answer : protocol.handle(f)) {
                    out.write(answer);
                    out.flush();
                    Thread.sleep(60);
                }
            }
        } catch (Exception e) {
            // the link was dropped
        }
        links.remove(s);
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
