// A plain stand-in for the sign-in page that OpenSocialId / DialogFacebookLogin show, for runs and tests.
// It is not the real sign-in service: GET / gives a small form asking for a name; GET /done?user=<name>
// gives a "signed in" page. DialogFacebookLogin returns the url it ended on.
// Run: java stubs/miveren/openid/SignInPage.java [--port 8092], then pass http://127.0.0.1:8092/ as the
//      login url.
package miveren.openid;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class SignInPage {
    private final HttpServer server;

    public SignInPage(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            String user = query != null && query.startsWith("user=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
            String body = ex.getRequestURI().getPath().equals("/done")
                    ? "<html><body><p>Signed in as " + user.replace("<", "&lt;") + "</p></body></html>"
                    : "<html><body><form action=\"/done\">Name <input name=\"user\"/> <input type=\"submit\" value=\"Sign in\"/></form></body></html>";
            byte[] bytes = body.getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            ex.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 8092;
        System.out.println("stand-in sign-in page at " + new SignInPage(port).url());
    }
}
