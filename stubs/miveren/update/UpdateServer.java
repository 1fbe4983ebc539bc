// A plain stand-in for the library's beta-update server (GetUpdateActivity.HNSV), for runs and tests. It is
// not the real server: it serves the files under a folder (default stubs/miveren/update/files, laid out as
// <package>/manifest-beta.json and <package>/app-beta.apk) over HTTP GET, with "Range: bytes=N-" for resume.
// Run: java stubs/miveren/update/UpdateServer.java [--port 8090] [--dir stubs/miveren/update/files]
//      then start the app with -Dhlibs.update.server=http://127.0.0.1:8090/
package miveren.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

public class UpdateServer {
    private final HttpServer server;
    private final File root;

    public UpdateServer(int port, File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base address to give GetUpdateActivity.HNSV, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        File file = new File(root, ex.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getPath()) || !file.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", file.getName().endsWith(".json") ? "application/json"
                : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(from > 0 ? 206 : 200, data.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(Arrays.copyOfRange(data, from, data.length));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = 8090;
        String dir = "stubs/miveren/update/files";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--dir")) dir = args[i + 1];
        }
        UpdateServer s = new UpdateServer(port, new File(dir));
        System.out.println("Update server stand-in at " + s.url() + " serving " + s.root);
    }
}
