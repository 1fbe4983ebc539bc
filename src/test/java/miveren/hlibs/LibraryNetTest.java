/*
 * Runs the library's HTTP client, map links, reverse geocoding, LAN messaging, speech and location
 * helpers under Robolectric, against real servers bound to loopback addresses. The HTTP tests
 * start an in-process server through startHttp; its handler serves the byte pattern DATA and
 * records each Range header in ranges. Callbacks on other threads push strings into the queue q,
 * and take() reads them with a 10 s limit, so a lost callback fails the test instead of hanging
 * it. Tests change static fields on Net and IOTCast, and tearDown puts the ones it names back to
 * fixed values after every test. waitFor polls a condition while running queued main-looper work.
 */
package miveren.hlibs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import miveren.geocode.GeocodeServer;
import miveren.hlibs.android.HServices;
import miveren.hlibs.android.inet.Helper;
import miveren.hlibs.android.location.LocationServices;
import miveren.hlibs.android.location.Maps;
import miveren.hlibs.android.services.IOTCast;
import miveren.hlibs.android.voice.Voice;
import miveren.hlibs.java.A;
import miveren.hlibs.java.Net;
import miveren.hservices.HServicesProvider;
import miveren.iot.IotPeer;

/** The library's non-screen jobs: HTTP client, maps and geocoding, LAN messaging, speech and location. */
@RunWith(RobolectricTestRunner.class)
public class LibraryNetTest {
    static final String PEER_IP = "127.0.0.2";
    /**
     * 100000 is not a multiple of the 8192-byte chunk size. 12 full chunks cover 98304 bytes, and
     * the last chunk is 1696 bytes.
     */
    static final byte[] DATA = new byte[100000];

    static {
        // The values repeat only every 256 bytes, because 31 is odd. A download that writes at the
        // wrong offset, other than a multiple of 256, then fails the byte comparison.
        for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 31);
    }

    /** On one host every sender is this host: the stand-in peer's address counts as another device. */
    @Implements(Helper.class)
    public static class PeerIsRemote {
        /**
         * Returns false for PEER_IP. The && short-circuits, so the real Helper.isLocalIp runs only
         * for other addresses, and they keep their real answer.
         */
        @Implementation
        protected static boolean isLocalIp(String a) {
            return !PEER_IP.equals(a) && Shadow.<Boolean, Helper>directlyOn(Helper.class, "isLocalIp", ClassParameter.from(String.class, a));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds results from callbacks that run on HTTP, socket or main threads.
     */
    private final BlockingQueue<String> q = new LinkedBlockingQueue<>();
    /**
     * Holds one entry per file request, with "null" when no Range header was sent. It is
     * synchronized because handler threads from the cached pool add to it at the same time.
     */
    private final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;

    /**
     * Stops the server at once and restores the Net request flags. It closes and clears the shared
     * broadcast server, so the next IOTCast service builds a new one, then restores the broadcast
     * port and address.
     */
    @After
    public void tearDown() {
        if (http != null) http.stop(0);
        Net.enable_cookies = false;
        Net.force_X = false;
        Net.REFERER = "";
        Net.COOKIES = "";
        if (IOTCast.serverBroadcast != null) IOTCast.serverBroadcast.close();
        IOTCast.serverBroadcast = null;
        IOTCast.BROADCAST_PORT = 2689;
        IOTCast.BROADCAST_ADDRESS = "255.255.255.255";
    }

    private String take() throws InterruptedException {
        // A null result means nothing arrived within 10 s, and the assertion then fails with "no
        // callback".
        String s = q.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback", s);
        return s;
    }

    private static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Polls at most 250 times, 20 ms apart, which is about 5 s of sleep. Idling the main
        // looper lets posted work run, because that work may be what makes the condition true.
        for (int i = 0; i < 250 && !ok.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ok.getAsBoolean());
    }

    private static int freePort() throws IOException {
        // Port 0 gets a free TCP port, and binding UDP on the same number checks that it is free
        // for datagrams too. Both sockets close on return, so nothing listens there, and a
        // connection to it is refused.
        try (ServerSocket s = new ServerSocket(0); DatagramSocket d = new DatagramSocket(s.getLocalPort())) {
            return s.getLocalPort();
        }
    }

    /** /echo tells what it got and sets a cookie; /file and /slow serve DATA (with Range), /whole all of it; /late is a late 404; else 404. */
    private String startHttp() throws IOException {
        // Port 0 picks any free port, and a backlog of 0 leaves the queue size to the system
        // default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool serves each exchange on its own thread, so a /slow transfer does not hold
        // up other requests.
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            Headers h = ex.getRequestHeaders();
            try (OutputStream os = ex.getResponseBody()) {
                if (p.equals("/file") || p.equals("/slow") || p.equals("/whole")) {
                    // /whole ignores any Range header, which is recorded as "null", so it always
                    // answers 200 with the full file.
                    String range = p.equals("/whole") ? null : h.getFirst("Range");
                    ranges.add(String.valueOf(range));
                    // Keeps only the digits, so "bytes=40000-" gives 40000. Only the open-ended
                    // "bytes=N-" form is read this way.
                    int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
                    // With from = 40000, the server sends 206 and a length of 60000.
                    ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
                    // Each chunk is flushed so the client sees data arrive in steps. On /slow, the
                    // 100 ms pause after each of the 13 chunks stretches the transfer to about 1.3
                    // s, leaving time for a cancel.
                    for (int i = from; i < DATA.length; i += 8192) {
                        os.write(DATA, i, Math.min(8192, DATA.length - i));
                        os.flush();
                        if (p.equals("/slow")) Thread.sleep(100);
                    }
                    return;
                }
                // The /echo body joins the method, Content-Type, Cookie, Referer, X-Requested-With
                // and request body with "|". A missing header prints as "null".
                byte[] out = p.equals("/echo") ? (ex.getRequestMethod() + "|" + h.getFirst("Content-Type") + "|"
                        + h.getFirst("Cookie") + "|" + h.getFirst("Referer") + "|" + h.getFirst("X-Requested-With")
                        + "|" + new String(readAll(ex.getRequestBody()), "UTF-8")).getBytes("UTF-8") : "nope".getBytes();
                // The cookie value is the request method, so a later request shows which
                // response's cookie the client stored.
                if (p.equals("/echo")) ex.getResponseHeaders().add("Set-Cookie", "sid=" + ex.getRequestMethod());
                // Delays the headers by 1.5 s to test the client's time-out.
                if (p.equals("/late")) Thread.sleep(1500);
                ex.sendResponseHeaders(p.equals("/echo") ? 200 : 404, out.length);
                os.write(out);
            } catch (IOException | InterruptedException ignored) {
            }
        });
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] b = new byte[8192];
        // Stops when read returns 0 or -1.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    private static Location loc(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        return l;
    }

    @Test
    public void httpClientRequestsAndDownloads() throws Exception {
        String base = startHttp();
        // These globals make the first request carry a Referer, an X-Requested-With header and the
        // stored cookie "old=1".
        Net.REFERER = "http://ref.local/";
        Net.force_X = true;
        Net.enable_cookies = true;
        Net.COOKIES = "old=1";
        Net.getStringGET(base + "/echo", (code, body) -> q.add(code + " " + body), () -> q.add("fail"));
        // A GET sends no Content-Type and an empty body. The callback receives the status code and
        // the body.
        assertEquals("200 GET|null|old=1|http://ref.local/|XMLHttpRequest|", take());
        // Passing name/value pairs turns the request into a form-encoded POST, with the space sent
        // as "+". The Cookie header is now "sid=GET", so the first response's Set-Cookie replaced
        // "old=1".
        Net.getString(base + "/echo", new String[][]{{"a", "1"}, {"b", "x y"}}, (A<String>) q::add);
        assertEquals("POST|application/x-www-form-urlencoded|sid=GET|http://ref.local/|XMLHttpRequest|a=1&b=x+y", take());
        assertEquals("sid=POST", Net.COOKIES);
        // JPOST sends JSON with no cookie, Referer or X-Requested-With header, even though the
        // flags are still on.
        Net.JPOST(base + "/echo", "{\"k\":1}", q::add, () -> q.add("fail"));
        assertEquals("POST|application/json|null|null|null|{\"k\":1}", take());
        Net.JPUT(base + "/echo", "{\"k\":2}", q::add);
        assertEquals("PUT|application/json|null|null|null|{\"k\":2}", take());

        File f = new File(app.getCacheDir(), "dl.bin");
        List<Integer> percents = Collections.synchronizedList(new ArrayList<>());
        // The callback receives the percent done, the bytes so far and whether the length was
        // known. Only the 100% report is queued.
        Net.getFile(base + "/file", f.getPath(), (p, bytes, known) -> {
            percents.add(p);
            if (p == 100) q.add("done " + bytes + " " + known);
        }, () -> q.add("fail"));
        assertEquals("done 100000 true", take());
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        List<Integer> sorted = new ArrayList<>(percents);
        Collections.sort(sorted);
        // Progress must arrive in more than three steps and never go down.
        assertTrue(percents.size() > 3 && percents.equals(sorted));

        // resume: the part on disk is asked from its end and appended
        try (FileOutputStream o = new FileOutputStream(f)) {
            // Leaves a 40000-byte partial file, so the next download should resume.
            o.write(DATA, 0, 40000);
        }
        percents.clear();
        Net.getFile(base + "/file", f.getPath(), (p, bytes, known) -> {
            percents.add(p);
            if (p == 100) q.add("done " + bytes);
        }, () -> q.add("fail"));
        assertEquals("done 100000", take());
        assertEquals("bytes=40000-", ranges.get(ranges.size() - 1));
        // 40000 of 100000 bytes is 40%, so from the second report on, progress counts the bytes
        // already on disk.
        assertTrue(percents.get(1) >= 40);
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));
        // a server that ignores the Range sends the whole file, which replaces the part
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(DATA, 0, 40000);
        }
        // A 200 reply to a resume replaces the file. Its final size is 100000 bytes, not 40000
        // plus 100000.
        Net.getFile(base + "/whole", f.getPath(), (p, bytes, known) -> {
            if (p == 100) q.add("done " + bytes);
        }, () -> q.add("fail"));
        assertEquals("done 100000", take());
        assertArrayEquals(DATA, Files.readAllBytes(f.toPath()));

        // cancel: the running download stops and its file is removed
        assertTrue(f.delete());
        Net.getFile(base + "/slow", f.getPath(), (p, bytes, known) -> {
            // The global cancel flag is set at the first data, and the cancellation reaches the
            // error callback.
            if (bytes > 0) Net.iscancel_getfile = true;
        }, () -> q.add("cancelled"));
        assertEquals("cancelled", take());
        assertFalse(f.exists());
        // into the caller's stream (no file path)
        Net.getFile(new FileOutputStream(f), base + "/slow", (p, known) -> Net.iscancel_getfile = true, () -> q.add("cancelled"));
        assertEquals("cancelled", take());
    }

    @Test
    public void httpErrorsReachTheErrorCallbacks() throws Exception {
        String base = startHttp();
        // A port that was free a moment ago, so connecting to it is refused.
        String refused = "http://127.0.0.1:" + freePort() + "/x";
        // With the two-argument success callback, a 404 counts as an answer and keeps its code and
        // body.
        Net.getStringGET(base + "/missing", (code, body) -> q.add(code + " " + body), () -> q.add("fail"));
        assertEquals("404 nope", take());
        Net.getString(base + "/missing", new String[][]{{"a", "1"}}, (code, body) -> q.add(code + " " + body), () -> q.add("fail"));
        assertEquals("404 nope", take());
        // With the single-value callback plus an error callback, a 404 goes to the error callback.
        Net.getString(base + "/missing", null, (A<String>) q::add, () -> q.add("fail"));
        assertEquals("fail", take());
        Net.JPOST(base + "/missing", "{}", q::add, () -> q.add("fail"));
        assertEquals("fail", take());
        // A failed download calls only the error callback and leaves no file behind.
        Net.getFile(base + "/missing", new File(app.getCacheDir(), "m.bin").getPath(), (p, b, k) -> q.add("progress"), () -> q.add("fail"));
        assertEquals("fail", take());
        assertFalse(new File(app.getCacheDir(), "m.bin").exists());
        // refused connections: "" for the one-callback forms, the error callback otherwise
        Net.getStringGET(refused, body -> q.add("[" + body + "]"));
        assertEquals("[]", take());
        Net.getString(refused, null, body -> q.add("[" + body + "]"));
        assertEquals("[]", take());
        Net.getStringGET(refused, (code, body) -> q.add("got"), () -> q.add("fail"));
        assertEquals("fail", take());
        Net.testLink(refused, ok -> q.add("link " + ok));
        assertEquals("link false", take());
        // The synchronous forms return "" both for a refused connection and for a string that is
        // not a URL.
        assertEquals("", Net.getStringGET(refused));
        assertEquals("", Net.getString("no url", null));
        // the default time-out waits for a server that answers after 1.5 s
        Net.resetTIMEOUT();
        assertEquals("nope", Net.getStringGET(base + "/late"));
    }

    @Test
    public void mapsLinksAndReverseGeocoding() throws Exception {
        // Longitude is the first argument and latitude the second, but the link lists latitude
        // first.
        assertEquals("https://www.google.com/maps/search/10.8,106.7", Maps.getShareGoogleMapLink("106.7", "10.8", "Ben Thanh"));
        // With empty coordinates, the place name is searched instead.
        assertEquals("https://www.google.com/maps/search/Ben Thanh", Maps.getShareGoogleMapLink("", "", "Ben Thanh"));
        Intent geo = Maps.getShareGeoIntent("106.7", "10.8", "");
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:10.8,106.7", geo.getDataString());
        // The name-only form uses a 0,0 geo URI with the name as the query.
        assertEquals("geo:0,0?q=Hanoi", Maps.getShareGeoIntent("Hanoi").getDataString());
        assertEquals("https://www.google.com/maps/search/10.8,106.7", Maps.getMapIntent("106.7", "10.8").getDataString());

        // A local geocoder on a free port. The static GEOCODE_URL points Maps at it.
        GeocodeServer geocoder = GeocodeServer.start("127.0.0.1", 0);
        Maps.GEOCODE_URL = geocoder.url();
        try {
            Maps maps = new Maps(loc(21.0285, 105.8542), "test-key");
            maps.getFormatedAddress(q::add);
            assertEquals("2 Le Thai To, Hang Trong, Hoan Kiem, Ha Noi, Vietnam", take());
            // woeodAddress has the form "district,province/country", and fullAddress holds the
            // street part.
            maps.getSimpleWOEID(loc(21.0285, 105.8542), w -> q.add(w.woeodAddress + "|" + w.fullAddress));
            assertEquals("Hoan Kiem,Ha Noi/Vietnam|2, Le Thai To, Hang Trong", take());
            // An empty province part yields "".
            assertEquals("", Maps.getAddressCityFromWOEID("Hai Chau,/Vietnam"));
            // no province: the locality stands in; "Unnamed Road" is left out
            Maps.WOEIDAddress danang = maps.getSimpleWOEID(loc(16.0544, 108.2022));
            assertEquals("Hai Chau,Da Nang/Vietnam|Hai Chau 1", danang.woeodAddress + "|" + danang.fullAddress);
            Maps.WOEIDAddress hcm = maps.getFullWOEID(loc(10.7769, 106.7009));
            assertEquals("District 1,Ho Chi Minh City/Vietnam", hcm.woeodAddress);
            assertEquals("135 Nam Ky Khoi Nghia, Ben Thanh, District 1, Ho Chi Minh City, Vietnam", hcm.fullAddress);
            assertEquals("District 1,Ho Chi Minh City/Vietnam", maps.getFullWOEIDAddress(loc(10.7769, 106.7009)));
            // nowhere known
            assertEquals("", maps.getFullWOEIDAddress(loc(0, 0)));
            maps.getFormatedAddress(loc(0, 0), q::add);
            assertEquals("", take());
            maps.getSimpleWOEID(loc(0, 0), w -> q.add(String.valueOf(w)));
            assertEquals("null", take());
        } finally {
            geocoder.stop();
        }
    }

    /**
     * The shadow replaces a static method in the library's inet package, so that package must be
     * instrumented.
     */
    @Test
    @Config(shadows = PeerIsRemote.class, instrumentedPackages = "miveren.hlibs.android.inet")
    public void lanDiscoveryBroadcastsAndFrames() throws Exception {
        int relayPort = freePort();
        // The service's relay socket binds this port when the service is created.
        IOTCast.BROADCAST_PORT = relayPort;
        Robolectric.buildService(IOTCast.class).create();
        // The relay socket appears some time after creation, so the test waits for it.
        waitFor(() -> IOTCast.serverBroadcast.socketRelay != null);
        // the peer listens on its own port and answers to the app's relay port
        IotPeer peer = IotPeer.start(PEER_IP, 0, relayPort, "peer.1.0");
        try {
            // Redirects the broadcast target to the peer, so scans reach only it. This is done
            // after the relay is bound, so the relay keeps relayPort.
            IOTCast.BROADCAST_ADDRESS = PEER_IP;
            IOTCast.BROADCAST_PORT = peer.port();
            IOTCast.scanNearby(app, q::add);
            // Each answer arrives as payload plus "|" plus the sender address, and PeerIsRemote
            // makes that address count as another device.
            assertEquals("ping:peer.1.0|" + PEER_IP, take());
            peer.setProto("tv", "tv:channel=7");
            IOTCast.scanProto(app, "tv", q::add);
            assertEquals("tv:channel=7|" + PEER_IP, take());
            IOTCast.sendBroadCast(app, "hello", q::add);
            IOTCast.sendStringBroadCast(app, "bye");
            // The peer logs each message kind it received. containsAll checks that all four
            // arrived but not their order.
            waitFor(() -> peer.messages().containsAll(Arrays.asList("iotcast", "proto.tv", "broadcast:hello", "broadcast:bye")));

            IOTCast.sendString(PEER_IP, "play", "song1", q::add, () -> q.add("error"));
            assertEquals("play:song1", take());
            byte[] text = "line one\nline two".getBytes("UTF-8");
            // The 17-byte text (8 + 1 + 8) is sent into the "docs" folder. The callback reports
            // the length and whether the upload finished.
            IOTCast.socketUpload(PEER_IP, "notes.txt", "docs", new ByteArrayInputStream(text),
                    (len, done) -> q.add(len + " " + done), () -> q.add("error"));
            assertEquals("17 true", take());
            // The peer stores the file after the upload callback may already have fired, so the
            // test waits for it.
            waitFor(() -> peer.file("docs/notes.txt") != null);
            assertArrayEquals(text, peer.file("docs/notes.txt"));
            // The callback receives the stored file's text.
            IOTCast.socketUploadString(PEER_IP, "notes.txt", "docs", q::add, () -> q.add("error"));
            assertEquals("line one\nline two", take());
        } finally {
            peer.stop();
        }
        // With the peer stopped and the port set to an unused one, sendString must report through
        // its error callback.
        IOTCast.BROADCAST_PORT = freePort();
        IOTCast.sendString(PEER_IP, "play", "song1", q::add, () -> q.add("error"));
        assertEquals("error", take());
    }

    @Test
    public void refreshRearmsEvery30SecondsButNotSooner() throws Exception {
        IOTCast.BROADCAST_PORT = freePort();
        Intent refresh = new Intent(app, IOTCast.class).setAction(IOTCast.ACTION_REFRESH);
        // A start command with the refresh action schedules the repeating alarm.
        ServiceController<IOTCast> service = Robolectric.buildService(IOTCast.class, refresh).create().startCommand(0, 1);
        waitFor(() -> IOTCast.serverBroadcast.socketRelay != null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // A wall-clock alarm that repeats every 30000 ms and fires the same refresh action.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(30000, alarm.getIntervalMs());
        assertEquals(IOTCast.ACTION_REFRESH, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertNull(alarms.peekNextScheduledAlarm());
        // A second refresh right after the first adds no new alarm.
        service.startCommand(0, 2);
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void companionAppIntentsAndSettings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The companion app's activity, which every intent below targets.
        ComponentName nearby = new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity");
        IOTCast.startDevicePicker(activity);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(nearby, picker.intent.getComponent());
        assertEquals("action_device_picker", picker.intent.getAction());
        assertEquals(1000, picker.requestCode);
        // Clears the recorded starts, so the checks below see only the following starts.
        shadowOf(activity).clearNextStartedActivities();
        IOTCast.sendCast(activity, "hello", "dev1");
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(nearby, send.getComponent());
        // The device id goes in the "id" extra and the text in EXTRA_TEXT.
        assertEquals("action_device_send|dev1|hello", send.getAction() + "|" + send.getStringExtra("id") + "|" + send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> files = new ArrayList<>(Arrays.asList(Uri.parse("file:///a.txt"), Uri.parse("file:///b.txt")));
        IOTCast.sendMutiCast(activity, files, "dev1");
        Intent multi = shadowOf(activity).getNextStartedActivity();
        assertEquals("action_device_send_muti", multi.getAction());
        assertEquals(files, multi.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        // An empty device id starts no activity.
        IOTCast.sendCast(activity, "hello", "");
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Before the provider is registered, a lookup gives "".
        assertEquals("", HServices.getHConfig("device.name", activity));
        // Registers the provider under the authority that HServices queries.
        Robolectric.buildContentProvider(HServicesProvider.class).create("miveren.hservices2.Protocols.GlobalRegister");
        HServices.setHConfig("device.name", "Living room", activity);
        assertEquals("Living room", HServices.getHConfig("device.name", activity));
        assertEquals("", HServices.getHConfig("other", activity));
    }

    @Test
    public void speechAndOneLocationFix() throws Exception {
        List<String> got = new ArrayList<>();
        // The callbacks take the final results, the partial results and errors, in that order.
        Voice voice = new Voice(app, r -> got.add("final " + r), r -> got.add("partial " + r), e -> got.add("error " + e));
        voice.start();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Intent asked = shadowOf(first).getLastRecognizerIntent();
        // With no language given, start asks for "vi" and requests partial results.
        assertEquals("vi", asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertTrue(asked.getBooleanExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false));
        shadowOf(first).triggerOnPartialResults(results("bat den"));
        // Stopping destroys the recognizer, so init must run before the next start.
        voice.stopListen();
        assertTrue(shadowOf(first).isDestroyed());
        voice.init();
        voice.start("en");
        SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("en", shadowOf(second).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        shadowOf(second).triggerOnPartialResults(results("turn"));
        shadowOf(second).triggerOnResults(results("turn on"));
        // Results arrive as the list's string form. The partial result from before the stop is
        // kept, and there is no error.
        assertEquals(Arrays.asList("partial [bat den]", "partial [turn]", "final [turn on]"), got);
        // The recognizer is destroyed once the final result is delivered.
        assertTrue(shadowOf(second).isDestroyed());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationServices.requestGPSPermisson(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(LocationServices.MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // Both location permissions are granted and GPS is enabled before any LocationServices is
        // built.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // no fix: the 15 s time-out answers null
        List<Location> fixes = new ArrayList<>();
        // One-shot mode. Idling 16 s runs past the 15 s time-out, which answers exactly one null.
        new LocationServices(app, false, fixes::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(Collections.singletonList((Location) null), fixes);
        fixes.clear();
        new LocationServices(app, false, fixes::add);
        // The simulated fix is delivered once the main looper runs.
        shadowOf(lm).simulateLocation(loc(21.0285, 105.8542));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(21.0285, fixes.get(0).getLatitude(), 1e-9);
        // real-time mode: the fix stays the last answer
        fixes.clear();
        // In real-time mode, the fix is still the last answer after 16 s.
        new LocationServices(app, true, fixes::add);
        shadowOf(lm).simulateLocation(loc(16.0544, 108.2022));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(16.0544, fixes.get(fixes.size() - 1).getLatitude(), 1e-9);
    }

    /** A device where the app may not ask for location updates. */
    @Implements(LocationManager.class)
    public static class UpdatesRefused extends ShadowLocationManager {
        /**
         * Every call to this form of requestLocationUpdates throws, as on a device without
         * permission.
         */
        @Implementation
        protected void requestLocationUpdates(String provider, long time, float distance, android.location.LocationListener l, Looper looper) {
            throw new SecurityException("no location permission");
        }
    }

    @Test
    @Config(shadows = UpdatesRefused.class)
    public void refusedLocationUpdatesAnswerNull() {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        List<Location> fixes = new ArrayList<>();
        // The refusal is answered with a single null, with no looper idling in between.
        new LocationServices(app, true, fixes::add);
        assertEquals(Collections.singletonList((Location) null), fixes);
    }

    /**
     * Builds a results bundle with a single recognition string, in the shape the recognizer
     * callbacks expect.
     */
    private static Bundle results(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
        return b;
    }
}
