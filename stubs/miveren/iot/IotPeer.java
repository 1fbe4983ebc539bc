// A plain stand-in for a LAN peer of IOTCast (another device running the relay), for runs and tests. It is
// not the companion app. Frames are ByteUlts': 0x79, version 1 (2 bytes), body length (2 bytes, low first),
// body. On UDP it answers "iotcast" with "ping:<name>" and "proto.<p>" with its value for <p> (setProto),
// sent to <sender>:<answerPort> as the
// relay does (same port on a LAN; on one host the app's relay holds it, so give it there). On TCP it keeps
// "upload/<path>" streams, answers "uploadstring/<path>" with what was kept there, and any other
// "<action>/<data>/" with "<action>:<data>". messages() lists every frame body received.
// Run: java stubs/miveren/iot/IotPeer.java [--addr 127.0.0.1] [--port 2689] [--name peer.1.0]
package miveren.iot;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IotPeer {
    private final ServerSocket tcp;
    private final DatagramSocket udp;
    private final int answerPort;
    private final String name;
    private final Map<String, String> protos = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public IotPeer(String addr, int port, int answerPort, String name) throws IOException {
        tcp = new ServerSocket();
        tcp.bind(new InetSocketAddress(addr, port));
        udp = new DatagramSocket(new InetSocketAddress(addr, tcp.getLocalPort()));
        this.answerPort = answerPort == 0 ? tcp.getLocalPort() : answerPort;
        this.name = name;
        new Thread(this::udpLoop).start();
        new Thread(this::tcpLoop).start();
    }

    public static IotPeer start(String addr, int port, int answerPort, String name) throws IOException {
        return new IotPeer(addr, port, answerPort, name);
    }

    public int port() {
        return tcp.getLocalPort();
    }

    public List<String> messages() {
        return messages;
    }

    public byte[] file(String path) {
        return files.get(path);
    }

    public void setProto(String proto, String data) {
        protos.put(proto, data);
    }

    public void stop() {
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    static byte[] frame(String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        byte[] f = new byte[b.length + 5];
        f[0] = 0x79;
        f[1] = 1;
        f[3] = (byte) b.length;
        f[4] = (byte) (b.length >>> 8);
        System.arraycopy(b, 0, f, 5, b.length);
        return f;
    }

    private static String body(byte[] f, int n) throws IOException {
        if (n < 5 || f[0] != 0x79 || f[1] != 1 || f[2] != 0)
            return null;
        int len = (f[3] & 255) + ((f[4] & 255) << 8);
        return len > n - 5 ? null : new String(f, 5, len, "UTF-8");
    }

    private void udpLoop() {
        byte[] buf = new byte[15000];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                String m = body(p.getData(), p.getLength());
                if (m == null)
                    continue;
                messages.add(m);
                String answer = m.equals("iotcast") ? "ping:" + name
                        : m.startsWith("proto.") ? protos.get(m.substring(6)) : null;
                if (answer != null) {
                    byte[] f = frame(answer);
                    udp.send(new DatagramPacket(f, f.length, p.getAddress(), answerPort));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tcpLoop() {
        while (!tcp.isClosed()) {
            try {
                Socket s = tcp.accept();
                new Thread(() -> serve(s)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket c = s) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            byte[] head = new byte[5];
            in.readFully(head);
            byte[] f = new byte[5 + (head[3] & 255) + ((head[4] & 255) << 8)];
            System.arraycopy(head, 0, f, 0, 5);
            in.readFully(f, 5, f.length - 5);
            String m = body(f, f.length);
            if (m == null)
                return;
            messages.add(m);
            if (m.startsWith("upload/")) {
                files.put(m.substring(7), readAll(in));
                return;
            }
            String answer;
            if (m.startsWith("uploadstring/")) {
                byte[] kept = files.get(m.substring(13));
                answer = kept == null ? "" : new String(kept, "UTF-8");
            } else {
                String[] ad = m.split("/", 3);
                answer = ad[0] + ":" + (ad.length > 1 ? ad[1] : "");
            }
            c.getOutputStream().write(frame(answer));
            c.getOutputStream().flush();
        } catch (IOException ignored) {
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[16 * 1024];
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        String addr = "127.0.0.1", name = "peer.1.0";
        int port = 2689;
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--addr")) addr = args[i + 1];
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--name")) name = args[i + 1];
        }
        IotPeer p = start(addr, port, 0, name);
        System.out.println("IOT peer " + name + " at " + addr + ":" + p.port());
    }
}
