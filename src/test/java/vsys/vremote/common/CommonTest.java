/*
 * Tests Common's static helpers under Robolectric: splitting and labelling step strings, checking
 * IP and domain text, flattening Vietnamese text, reading XML, and sending commands over loopback
 * sockets. getName is also checked against an item saved in a real remote database, which the test
 * opens and closes itself. The socket tests start their own ServerSocket on a free loopback port.
 * One of them closes it first so the connection is refused; the other answers from a background
 * thread with a canned HTTP reply.
 */
package vsys.vremote.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vsys.vremote.R;
import vsys.vremote.database.remote;

@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    @Test
    public void decompileSplitsEveryStepForm() {
        assertEquals(Arrays.asList("D1", "O2", "O3", "W10", "I3-2", "N1", "O4[192.168.1.9,abc]", "D2", "O12"),
                Common.decompile("D1O2O3W10I3-2N1O4[192.168.1.9,abc]D2O12"));
        // Empty and null input both give an empty list rather than null or an exception.
        assertTrue(Common.decompile("").isEmpty());
        assertTrue(Common.decompile(null).isEmpty());
    }

    @Test
    public void getNameLabelsSteps() {
        Context ctx = RuntimeEnvironment.getApplication();
        // D1, D2 and D3 are labelled from string resources, so no controller id or database is
        // needed.
        assertEquals(ctx.getString(R.string.step_turn_on), Common.getName(ctx, "D1", null, null));
        assertEquals(ctx.getString(R.string.step_turn_off), Common.getName(ctx, "D2", null, null));
        assertEquals(ctx.getString(R.string.step_switch), Common.getName(ctx, "D3", null, null));
        // A W step's label carries its number: "W15" gives text containing "15".
        assertTrue(Common.getName(ctx, "W15", null, null).contains("15"));
        // A step with a bracketed argument comes back unchanged, even with a controller id given
        // and a null database.
        assertEquals("O4[192.168.1.9,abc]", Common.getName(ctx, "O4[192.168.1.9,abc]", "1", null));
        // The database is opened here and closed in the finally block so a failed assert does not
        // leave it open.
        remote db = new remote(ctx).Open();
        try {
            String vid = String.valueOf(db.newVLC("dev", "", "127.0.0.1", "", "1", "k", "", "", ""));
            db.newVLCItem(vid, "Kitchen light", "O2", "OFF", "", "", "0");
            // An O step with a controller id and database takes the name of the item saved under
            // that id and key.
            assertEquals("Kitchen light", Common.getName(ctx, "O2", vid, db));
        } finally {
            db.Close();
        }
    }

    @Test
    public void validateIpAndDomain() {
        for (String ip : new String[]{"192.168.1.5", "0.0.0.0", "255.255.255.255", "http://10.0.0.1", "10.0.0.1:8080"}) {
            assertTrue(ip, Common.validateIp(ip));
        }
        for (String ip : new String[]{"256.1.1.1", "1.2.3", "1.2.3.4.5", "abc", "", "https://1.2.3.4", "1.2.3.4:"}) {
            assertFalse(ip, Common.validateIp(ip));
        }
        // Domains may be a single label, may contain inner hyphens, may be an http address, and
        // may carry an http or https scheme with a port.
        for (String d : new String[]{"example.com", "my-home.example.org", "http://192.168.1.5", "https://vlc.example.com:8443", "localhost"}) {
            assertTrue(d, Common.validateDomain(d));
        }
        // Spaces, a leading hyphen, an empty label, a bare scheme, other schemes and a trailing
        // slash are all rejected.
        for (String d : new String[]{"", "exa mple.com", "-bad.com", "a..b", "http://", "ftp://x.com", "x.com/"}) {
            assertFalse(d, Common.validateDomain(d));
        }
    }

    @Test
    public void convertCharFlattensVietnamese() {
        // Flattening trims the ends, collapses runs of spaces to one, lowercases, strips tone
        // marks and maps Đ to d.
        assertEquals("den phong khach", Common.convertChar("  Đèn   Phòng Khách "));
        assertEquals("bat quat tran", Common.convertChar("Bật quạt trần"));
        // Upper and lower case give the same result.
        assertEquals(Common.convertChar("tắt đèn"), Common.convertChar("TẮT ĐÈN"));
    }

    @Test
    public void readsXml() {
        Document doc = Common.getDomElement("<remote><groups><group><name>Hall</name><index>3</index>"
                + "<gitems><gitem><key>O1</key><index>7</index></gitem></gitems></group></groups></remote>");
        Element group = (Element) doc.getElementsByTagName("group").item(0);
        assertEquals("Hall", Common.getValue(group, "name"));
        assertEquals("3", Common.getValue(group, "index"));
        // A missing child tag gives an empty string, not null.
        assertEquals("", Common.getValue(group, "icon"));
        // Malformed XML gives null instead of throwing.
        assertNull(Common.getDomElement("<remote><info>"));
    }

    @Test
    public void sendCommandToDeadPortFailsInTime() throws Exception {
        // Binding port 0 takes a free port; closing the socket right away leaves a port that
        // refuses connections.
        ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = s.getLocalPort();
        s.close();
        long start = System.currentTimeMillis();
        // A failure comes back as a string starting with "error" rather than as an exception.
        String res = Common.sendCommand("127.0.0.1:" + port, ":A23", 2000);
        assertTrue(res, res.startsWith("error"));
        // The 3000 ms bound leaves 1000 ms of slack over the 2000 ms timeout passed in.
        assertTrue(System.currentTimeMillis() - start < 3000);
        assertFalse(Common.portIsOpen("127.0.0.1:" + port));
        // Empty and null addresses give false without throwing.
        assertFalse(Common.portIsOpen(""));
        assertFalse(Common.portIsOpen(null));
    }

    @Test
    public void sendCommandGetsTrimmedBody() throws Exception {
        final ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final AtomicReference<String> request = new AtomicReference<>();
        // The loop keeps accepting until a connection sends a request line, so the empty probe
        // connection is skipped.
        Thread t = new Thread(() -> {
            // the first connection is portIsOpen's bare connect, which sends nothing
            while (request.get() == null) {
                try (Socket c = s.accept()) {
                    request.set(new BufferedReader(new InputStreamReader(c.getInputStream())).readLine());
                    OutputStream out = c.getOutputStream();
                    // The body is padded with spaces and ends in CRLF, so the expected result
                    // shows that sendCommand trims it.
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\n  ER OK:1.0,abc \r\n".getBytes("UTF-8"));
                    out.flush();
                } catch (Exception e) {
                    return;
                }
            }
        });
        t.start();
        assertTrue(Common.portIsOpen("http://127.0.0.1:" + s.getLocalPort()));
        // The command is sent as the request path after "/", with its percent escapes kept as
        // given.
        assertEquals("ER OK:1.0,abc", Common.sendCommand("http://127.0.0.1:" + s.getLocalPort(), "@k:A24%22THR1%22", 2000));
        // Joining first ensures the server thread has finished with the request before it is read;
        // the wait is bounded at 2 s.
        t.join(2000);
        s.close();
        assertEquals("GET /@k:A24%22THR1%22 HTTP/1.1", request.get());
    }
}
