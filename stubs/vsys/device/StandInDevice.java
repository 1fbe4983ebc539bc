// A plain stand-in for the controller ("VLC") hardware, for runs and tests. It is not the real device:
// it answers HTTP GET /<message> as ../shared/DEVICE-PROTOCOL.md describes, from state kept in memory.
// Run: java stubs/vsys/device/StandInDevice.java [--addr 127.0.0.1] [--port 8080] [--key KEY]
//      [--version 1.0] [--unauthorized] [items: O1 O2 I1 I2 N1 N2 ...]
package vsys.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDevice {
    private static final Pattern THR = Pattern.compile("(I\\d+)\"THR([1-4])(=([^\"]*))?\"");
    private static final Pattern THR_VALUE = Pattern.compile(".{1,3}[ud]");

    private final HttpServer server;
    private final String key;
    private final String version;
    private final boolean unauthorized;
    private final Map<String, String> outputs = new LinkedHashMap<String, String>();
    private final Map<String, String> inputs = new LinkedHashMap<String, String>();
    private final Map<String, String> inputStatus = new LinkedHashMap<String, String>();
    private final Map<String, String[]> thresholds = new LinkedHashMap<String, String[]>();
    private final List<String> programs = new ArrayList<String>();
    private final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public StandInDevice(String addr, int port, String key, String version, boolean unauthorized, String... items)
            throws IOException {
        this.key = key;
        this.version = version;
        this.unauthorized = unauthorized;
        if (items == null || items.length == 0) {
            items = new String[]{"O1", "O2", "I1", "I2", "N1", "N2"};
        }
        for (String item : items) {
            if (item.startsWith("O")) {
                outputs.put(item, "OFF");
            } else if (item.startsWith("I")) {
                inputs.put(item, "0");
                inputStatus.put(item, "ENABLE");
                thresholds.put(item, new String[]{"-", "-", "-", "-"});
            } else if (item.startsWith("N")) {
                programs.add(item);
            }
        }
        server = HttpServer.create(new InetSocketAddress(addr, port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static StandInDevice start(String addr, int port, String key, String version, boolean unauthorized,
                                      String... items) throws IOException {
        return new StandInDevice(addr, port, key, version, unauthorized, items);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized String output(String key) {
        return outputs.get(key);
    }

    public synchronized String input(String key) {
        return inputs.get(key);
    }

    public synchronized void setInput(String key, String value) {
        inputs.put(key, value);
    }

    /** "ENABLE" or "DISABLE". */
    public synchronized String inputStatus(String key) {
        return inputStatus.get(key);
    }

    /** The stored threshold n (1-4) of an input, e.g. "30u"; "-" when unset. */
    public synchronized String threshold(String input, int n) {
        return thresholds.get(input)[n - 1];
    }

    public List<String> ran() {
        return new ArrayList<String>(ran);
    }

    public List<String> messages() {
        return new ArrayList<String>(messages);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String message = exchange.getRequestURI().getPath().substring(1);
        System.out.println(message);
        messages.add(message);
        byte[] body = answer(message).getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The reply to one message, ":<command>" or "@<key>:<command>". */
    public synchronized String answer(String message) {
        String cmd;
        if (message.startsWith(":")) {
            cmd = message.substring(1);
        } else if (message.startsWith("@") && message.indexOf(':') > 0) {
            int colon = message.indexOf(':');
            if (!message.substring(1, colon).equals(key)) {
                return "error:UNAUTHORIZE";
            }
            cmd = message.substring(colon + 1);
        } else {
            return "error:unknown command";
        }
        Matcher m;
        if (cmd.equals("A23")) {
            return unauthorized ? "UNAUTHORIZE" : "ER OK:" + version + "," + key;
        }
        if (cmd.startsWith("A24,")) {
            String k = cmd.substring(4);
            if (outputs.containsKey(k)) {
                return "CST OK:" + k + "=" + outputs.get(k);
            }
            if (inputs.containsKey(k)) {
                return "CST OK:" + k + "=" + inputs.get(k);
            }
        } else if (cmd.startsWith("A24") && cmd.length() > 3) {
            return thresholds(cmd.substring(3));
        } else if ((m = Pattern.compile("D([123])(O\\d+)").matcher(cmd)).matches() && outputs.containsKey(m.group(2))) {
            String o = m.group(2);
            String state = m.group(1).equals("1") ? "ON" : m.group(1).equals("2") ? "OFF" : switched(o);
            outputs.put(o, state);
            return "OK";
        } else if ((m = Pattern.compile("D[123](N\\d+)").matcher(cmd)).matches() && programs.contains(m.group(1))) {
            ran.add(m.group(1));
            return "OK";
        } else if (outputs.containsKey(cmd)) {
            outputs.put(cmd, switched(cmd));
            return "CST OK:" + cmd + "=" + outputs.get(cmd);
        } else if (inputs.containsKey(cmd)) {
            return "CST OK:" + cmd + "=" + inputs.get(cmd);
        } else if (programs.contains(cmd)) {
            ran.add(cmd);
            return "OK";
        } else if ((m = Pattern.compile("A22,(I\\d+),([01])").matcher(cmd)).matches() && inputs.containsKey(m.group(1))) {
            inputStatus.put(m.group(1), m.group(2).equals("1") ? "ENABLE" : "DISABLE");
            return "SNS OK:" + m.group(1) + "=" + m.group(2);
        }
        return "error:unknown command";
    }

    private String switched(String output) {
        return "ON".equals(outputs.get(output)) ? "OFF" : "ON";
    }

    /** Reads "<I>"THR1"<I>"THR2"..." or sets / erases one "<I>"THR<n>=<v>"". */
    private String thresholds(String rest) {
        Matcher m = THR.matcher(rest);
        List<String> entries = new ArrayList<String>();
        int end = 0;
        while (m.find() && m.start() == end) {
            end = m.end();
            String[] thr = thresholds.get(m.group(1));
            if (thr == null) {
                return "error:unknown command";
            }
            int n = Integer.parseInt(m.group(2));
            if (m.group(3) != null) {
                String v = m.group(4);
                if (end != rest.length() || !entries.isEmpty() || !(v.isEmpty() || THR_VALUE.matcher(v).matches())) {
                    return "error:unknown command";
                }
                thr[n - 1] = v.isEmpty() ? "-" : v;
            }
            entries.add(m.group(1) + "THR" + n + "=" + thr[n - 1]);
        }
        if (entries.isEmpty() || end != rest.length()) {
            return "error:unknown command";
        }
        StringBuilder reply = new StringBuilder("CST OK:");
        for (int i = 0; i < entries.size(); i++) {
            reply.append(i == 0 ? "" : ",").append(entries.get(i));
        }
        return reply.toString();
    }

    public static void main(String[] args) throws IOException {
        String addr = "127.0.0.1", key = "STANDIN1", version = "1.0";
        int port = 8080;
        boolean unauthorized = false;
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--addr")) addr = args[++i];
            else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("--key")) key = args[++i];
            else if (args[i].equals("--version")) version = args[++i];
            else if (args[i].equals("--unauthorized")) unauthorized = true;
            else items.add(args[i]);
        }
        StandInDevice device = start(addr, port, key, version, unauthorized, items.toArray(new String[0]));
        System.out.println("stand-in device on " + addr + ":" + device.port() + " key " + key + " version " + version
                + " items " + (items.isEmpty() ? "O1 O2 I1 I2 N1 N2" : items.toString()));
    }
}
