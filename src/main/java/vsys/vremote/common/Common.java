/*
 * Static helpers with no shared state. sendCommand and portIsOpen both pass the host through base,
 * so a host typed with or without a scheme reaches the same server. The other helpers read and
 * write default shared preferences and show toasts and dialogs. They also split step strings into
 * steps and name them, normalise text, and parse XML. The last group resolves a content Uri to a
 * readable file path and validates host input.
 */
package vsys.vremote.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import vsys.vremote.R;
import vsys.vremote.database.remote;

public class Common {

    // "1.2.3.4", "http://1.2.3.4:8080" or "https://host" -> a URL base with a scheme
    private static String base(String host) {
        return host.startsWith("http://") || host.startsWith("https://") ? host : "http://" + host;
    }

    // HTTP GET of http://<host>/<message>; the trimmed body, or "error:..." on any failure
    public static String sendCommand(String host, String message, int timeoutMs) {
        HttpURLConnection con = null;
        try {
            // The message is appended after "/" as given, with no encoding.
            con = (HttpURLConnection) new URL(base(host) + "/" + message).openConnection();
            // Both timeouts are needed, because a connect timeout alone would let a server that
            // accepts but never answers block readLine forever.
            con.setConnectTimeout(timeoutMs);
            con.setReadTimeout(timeoutMs);
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) {
                sb.append(line).append("\n");
            }
            in.close();
            // Lines are rejoined with "\n", and trim drops the last newline, so a body of "OK"
            // plus a line break returns "OK".
            return sb.toString().trim();
        } catch (Exception e) {
            // Any failure, including an HTTP error status that makes getInputStream throw, comes
            // back as a string starting with "error:" instead of an exception.
            return "error:" + e.toString();
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /**
     * Checks with a plain TCP connect, waiting at most 1000 ms, and returns false for null or
     * empty input and for any exception.
     */
    public static boolean portIsOpen(String host) {
        if (host == null || host.equals("")) return false;
        Socket socket = new Socket();
        try {
            URL url = new URL(base(host));
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            socket.connect(new InetSocketAddress(url.getHost(), port), 1000);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                // The socket is closed whether the connect worked or not, so no check leaves a
                // connection open.
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static String getConfig(Context ctx, String key) {
        // A missing key reads as "", never null.
        return PreferenceManager.getDefaultSharedPreferences(ctx).getString(key, "");
    }

    public static void saveConfig(Context ctx, String key, String value) {
        // commit writes synchronously, so a getConfig right after sees the new value.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit();
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void TOAST(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showAlert(Context ctx, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.alert_dialog, null);
        TextView tvmessage = (TextView) view.findViewById(R.id.tvmessage);
        tvmessage.setText(msg);
        builder.setView(view);
        // With a null listener the button only closes the dialog.
        builder.setNegativeButton("OK", null);
        builder.show();
    }

    // inverse of CustomProgram.compile(): "D1O2W10I3-2O4[h,k]" -> [D1, O2, W10, I3-2, O4[h,k]]
    public static ArrayList<String> decompile(String data) {
        ArrayList<String> steps = new ArrayList<String>();
        if (data == null) return steps;
        // Each match is one uppercase letter, then everything up to the next uppercase letter or
        // "[", then an optional bracketed part that may itself hold uppercase letters. Text before
        // the first uppercase letter is dropped, and null or empty input gives an empty list.
        Matcher m = Pattern.compile("[A-Z][^A-Z\\[]*(\\[[^\\]]*\\])?").matcher(data);
        while (m.find()) {
            steps.add(m.group());
        }
        return steps;
    }

    /**
     * The checks run in order. A step holding "[" is shown as is, and D1, D2 and D3 get fixed
     * strings. "W10" becomes the wait string filled with "10". Any other step is looked up by vid
     * in db, or returned raw when db or vid is null.
     */
    public static String getName(Context ctx, String step, String vid, remote db) {
        if (step.contains("[")) return step;
        if (step.equals("D1")) return ctx.getString(R.string.step_turn_on);
        if (step.equals("D2")) return ctx.getString(R.string.step_turn_off);
        if (step.equals("D3")) return ctx.getString(R.string.step_switch);
        if (step.startsWith("W")) return ctx.getString(R.string.step_wait, step.substring(1));
        if (db != null && vid != null) return db.getVLCItemNameByKey(vid, step);
        return step;
    }

    public static String convertChar(String s) {
        // "đ" is replaced by hand because it has no NFD decomposition, so stripping combining
        // marks would leave it unchanged.
        String r = s.toLowerCase().replace("đ", "d");
        r = Normalizer.normalize(r, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // Runs of whitespace collapse to one space, so "  Đèn   Phòng " becomes "den phong".
        return r.replaceAll("\\s+", " ").trim();
    }

    public static String getValue(Element e, String tag) {
        NodeList n = e.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants, so this returns the text of the first
        // matching element at any depth, or "" if there is none.
        return n.getLength() == 0 ? "" : n.item(0).getTextContent();
    }

    public static Document getDomElement(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            log("xml", e.toString());
            // A parse failure is logged under "xml" and gives null, which callers must check.
            return null;
        }
    }

    public static String getPath(Context ctx, Uri uri) {
        try {
            // A file Uri already carries the path.
            if ("file".equals(uri.getScheme())) return uri.getPath();
            Cursor c = ctx.getContentResolver().query(uri, new String[]{"_data"}, null, null, null);
            if (c != null) {
                String path = c.moveToFirst() ? c.getString(0) : null;
                c.close();
                // A _data path is used only if the file can be read, otherwise the Uri is copied
                // below.
                if (path != null && new File(path).canRead()) return path;
            }
        } catch (Exception e) {
            log("get path", e.toString());
        }
        try {
            // The fallback copies the Uri's content into the app's files folder as "img-" plus the
            // current millisecond count, and returns that copy's path.
            File file = new File(ctx.getFilesDir(), "img-" + System.currentTimeMillis());
            InputStream in = ctx.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            out.close();
            return file.getPath();
        } catch (Exception e) {
            log("get path", e.toString());
            // "" means neither the lookup nor the copy worked.
            return "";
        }
    }

    public static boolean isSimExists(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a READY SIM counts, so an absent, locked or not-yet-loaded SIM gives false.
        return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static String randomNameWithDate() {
        // Locale.US keeps the digits ASCII, giving "VLC-" followed by eight date digits, a dash
        // and six time digits.
        return "VLC-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    public static boolean validateIp(String ip) {
        // One octet, 0 to 255 with no leading zero, so "0" and "255" pass and "01" and "256" fail.
        String part = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
        return ip.matches("(http://)?(" + part + "\\.){3}" + part + "(:\\d{1,5})?");
    }

    public static boolean validateDomain(String domain) {
        // One label made of letters and digits, with hyphens allowed only inside it.
        String label = "[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?";
        // Zero or more dotted labels come before the last one, so a single label such as
        // "localhost" passes. An optional http or https prefix and port are also accepted.
        return domain.matches("(https?://)?(" + label + "\\.)*" + label + "(:\\d{1,5})?");
    }
}
