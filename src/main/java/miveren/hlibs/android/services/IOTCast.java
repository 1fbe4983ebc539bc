/*
 * Runs a started Android service that keeps one shared relay server, serverBroadcast, listening on
 * BROADCAST_PORT, and offers static helpers for talking to other devices on the local network.
 * onCreate and each refresh start make sure the relay exists and its socket is open, and
 * scheduleUpdate sets a repeating alarm that restarts the service with ACTION_REFRESH so the check
 * keeps happening. scanNearby, scanProto and sendBroadCast create the relay if needed, install the
 * caller's pingback callback on it and send one framed UDP datagram to BROADCAST_ADDRESS. The TCP
 * helpers connect to one target on the same port, or reuse caller-supplied streams, send a framed
 * "action/data" style header, then either stream a file after it or read back a length-prefixed
 * reply, each on a new thread. The remaining helpers hand text, URIs or a picker request to an
 * activity in a separate package through explicit intents.
 */
package miveren.hlibs.android.services;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import miveren.hlibs.android.HCommons;
import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.community.ServerBroadcast;
import miveren.hlibs.android.helper.Indentity;
import miveren.hlibs.android.systems.Systems;
import miveren.hlibs.java.A;
import miveren.hlibs.java.A1;
import miveren.hlibs.java.Net;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class IOTCast extends Service {
    /**
     * One port serves every path here: the relay server, the UDP datagrams and the TCP connections
     * to a target, so changing it moves all of them together.
     */
    public static int BROADCAST_PORT = 2689;
    /**
     * Read once when the class loads, from the system property, falling back to the limited
     * broadcast address; as a public static it can also be reassigned before any send.
     */
    public static String BROADCAST_ADDRESS = System.getProperty("hlibs.broadcast.address", "255.255.255.255");
    /**
     * Suffix appended to the identity given to ServerBroadcast; it stays empty until onCreate
     * fills it, so a relay created first by a static helper gets the bare identity.
     */
    private static String NAME = "";
    /**
     * Alarm delay and repeat interval in milliseconds, used by scheduleUpdate.
     */
    private static final int TIME_OUT = 30000;
    /**
     * Shared across the service and all static helpers; whichever path runs first creates it, and
     * later calls reuse it.
     */
    public static ServerBroadcast serverBroadcast;
    public static String ACTION_REFRESH = "act.refresh";
    /**
     * Time value from Systems.getIntTimeSpan at the last scheduleUpdate; 0 means this service
     * instance has not scheduled yet, which disables the throttle below.
     */
    private int mLastScheduleTime = 0;

    /**
     * Handles both plain starts and alarm refreshes; only a refresh checks the relay, but any
     * start that gets past the throttle re-arms the alarm.
     */
    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if(ACTION_REFRESH.equals(intent.getAction())){
            // A refresh within 30 seconds of the last scheduling is ignored and not rescheduled
            if(Systems.getIntTimeSpan() - mLastScheduleTime<30 && mLastScheduleTime!=0){
                return Service.START_NOT_STICKY;
            }
            // Creates and starts the relay if none exists, otherwise restarts it only when its
            // socket is missing or closed, so an open relay is left untouched.
            if (serverBroadcast == null) {
                serverBroadcast = new ServerBroadcast(this, Indentity.getIndentity(this)+NAME);
                serverBroadcast.startRelayServer(BROADCAST_PORT);
            } else {
                if (serverBroadcast.socketRelay == null || serverBroadcast.socketRelay.isClosed()){
                    serverBroadcast.startRelayServer(BROADCAST_PORT);
                }
            }
        }
        // Reached for every start that was not throttled, so the repeating alarm is replaced with
        // a fresh 30000 ms schedule from now.
        scheduleUpdate();
        // Not sticky: if the process is killed the system does not recreate the service on its
        // own, and the repeating alarm is what brings it back.
        return Service.START_NOT_STICKY;
    }

    private void scheduleUpdate(){
        Intent alarmIntent = new Intent(this, IOTCast.class);
        alarmIntent.setAction(ACTION_REFRESH);
        // Request code 0 and the same explicit intent give the same PendingIntent each time, so
        // setRepeating replaces the earlier alarm instead of adding another.
        PendingIntent pi = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // First fire is TIME_OUT ms after now; for example, scheduling at wall time 1,000,000 ms
        // fires at 1,030,000 and then every 30,000 ms.
        long time = System.currentTimeMillis()+TIME_OUT;
        mLastScheduleTime=Systems.getIntTimeSpan();
        // RTC uses wall-clock time and does not wake the device, so while asleep the refresh is
        // delayed until the device wakes.
        am.setRepeating(AlarmManager.RTC, time, TIME_OUT, pi);
    }

    /**
     * Sends the discovery datagram; replies are not read here, they are expected through the
     * relay, which is why the relay is created first.
     */
    public static void scanNearby(final Context context, final A<String> pingbackCallback){
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(context, Indentity.getIndentity(context)+NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
        // Replaces any callback set by an earlier call, so only the most recent caller of any of
        // these helpers receives pingbacks.
        serverBroadcast.pingbackCallback = pingbackCallback;
        // The send runs on its own thread, keeping network I/O off the caller's thread; failures
        // are only printed and the socket is always closed in finally.
        new Thread(()-> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                // The payload is run through ByteUlts.packagesByte before sending, the same
                // framing used for TCP requests below.
                byte[] data = ByteUlts.packagesByte("iotcast".getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), IOTCast.BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null){
                    socket.close();
                }
            }
        }).start();
    }

    /**
     * Same flow as scanNearby, but the payload is "proto." followed by the given protocol name.
     */
    public static void scanProto(final Context context, final String proto, final A<String> pingbackCallback){
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(context, Indentity.getIndentity(context)+NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
        serverBroadcast.pingbackCallback = pingbackCallback;
        new Thread(()-> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] data = ByteUlts.packagesByte(("proto."+proto).getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), IOTCast.BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null){
                    socket.close();
                }
            }
        }).start();
    }

    /**
     * Same flow as scanNearby with a "broadcast:" prefixed message, installing the callback on the
     * relay.
     */
    public static void sendBroadCast(final Context context, final String message, final A<String> pingbackCallback){
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(context, Indentity.getIndentity(context)+NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
        serverBroadcast.pingbackCallback = pingbackCallback;
        new Thread(()-> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] data = ByteUlts.packagesByte(("broadcast:" + message).getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), IOTCast.BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null)
                    socket.close();
            }
        }).start();
    }

    /**
     * Sends the same "broadcast:" datagram as sendBroadCast but leaves serverBroadcast and its
     * callback untouched, so nothing is set up to receive replies.
     */
    public static void sendStringBroadCast(final Context context, final String message){
        new Thread(()-> {
            DatagramSocket socket = null;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
                byte[] data = ByteUlts.packagesByte(("broadcast:" + message).getBytes("UTF-8"));
                DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(BROADCAST_ADDRESS), IOTCast.BROADCAST_PORT);
                socket.send(packet);
            } catch (Exception e) {
                e.printStackTrace();
            }finally {
                if (socket != null)
                    socket.close();
            }
        }).start();
    }

    /**
     * Sends one request as "action/data/", with a trailing slash, then reads a single framed reply
     * and passes the decoded text to callback; connection failures run errorCallback, and so do
     * failures while reading the reply.
     */
    public static void sendString(final String target, final String action, final String data, final A<String> callback, final Runnable errorCallback){
        new Thread(()-> {
            // Try-with-resources closes the socket once the reply is handled or an exception
            // escapes.
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(target, IOTCast.BROADCAST_PORT));
                socket.setKeepAlive(true);
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                byte[] bytes = ByteUlts.packagesByte((action + "/" + data + "/").getBytes("UTF-8"));
                outputStream.write(bytes);
                outputStream.flush();
                try {
                    // The reply starts with a 5-byte length header; readFully blocks until all 5
                    // bytes arrive or throws EOFException if the peer closes first.
                    byte[] lengthHeader = new byte[5];
                    readFully(inputStream, lengthHeader, 5);
                    int length = ByteUlts.getLenght(lengthHeader);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The header bytes go into the buffer first so unpackageByte receives the
                    // whole frame, header included.
                    stream.write(lengthHeader);
                    if (length > 0) {
                        // Reads the body in pieces of at most 16 KiB; for length 40000 the reads
                        // are 16384, 16384 and 7232, and a length of 0 or less skips reading.
                        for (int i = 0; i < length; ) {

                            int l = length - i;

                            if (l > 16 * 1024)
                                l = 16 * 1024;

                            byte[] bs = new byte[l];

                            readFully(inputStream, bs, l);
                            stream.write(bs);

                            i += l;

                        }
                    }
                    // Decoding happens only after the full body is buffered, so callback runs once
                    // with the complete reply.
                    String d = ByteUlts.getString(ByteUlts.unpackageByte(stream.toByteArray()));
                    if (callback != null) {
                        callback.a(d);
                    }


                }catch (Exception e) {
                    e.printStackTrace();
                    if (errorCallback != null)
                        errorCallback.run();
                }
            }catch (IOException err){
                if (errorCallback != null){
                    errorCallback.run();
                }
            }
        }).start();
    }

    /**
     * Streams inputStream to the target after an "upload/customPath/fileName" header, with no
     * length sent; the end of the upload is signalled by closing the output. Progress goes to
     * callback with false, and completion with the byte total and true.
     */
    public static void socketUpload(final String target, final String fileName, final String customPath, final InputStream inputStream, final A1<Long,Boolean> callback, final Runnable errorCallback){
        new Thread(()-> {
            try (Socket socket = new Socket()) {
                // Set before connect here, unlike the other helpers; the option applies either way
                // once connected.
                socket.setKeepAlive(true);
                socket.connect(new InetSocketAddress(target, IOTCast.BROADCAST_PORT));
                byte[] b = new byte[16 * 1024];
                OutputStream outputStream = socket.getOutputStream();
                // The raw file bytes follow directly after this framed header on the same stream.
                byte[] bytes = ByteUlts.packagesByte(("upload/" + customPath + "/" + fileName).getBytes("UTF-8"));
                outputStream.write(bytes);
                int tP = Systems.getIntTimeSpan();
                long length = 0;
                // Loops until read returns -1; the source stream is never closed here, so the
                // caller keeps ownership of it.
                while (true) {
                    int l = inputStream.read(b, 0, 16 * 1024);
                    if (l == -1) {
                        // Closing a socket's output stream closes the socket, which tells the
                        // receiver the file has ended.
                        outputStream.close();
                        callback.a(length, true);
                        break;
                    } else {
                        int t = Systems.getIntTimeSpan();
                        length += l;
                        // Progress is reported only when the time value has moved on by more than
                        // 1 since the last report; with tP 100, a chunk at 101 is silent and one
                        // at 102 reports and sets tP to 102.
                        if (t - tP > 1) {
                            callback.a(length, false);
                            tP = t;
                        }
                        outputStream.write(b, 0, l);
                    }
                }
            }catch (IOException err){
                if (errorCallback != null)
                    errorCallback.run();
            }
        }).start();
    }
    /**
     * Sends only an "uploadstring/customPath/fileName" header with no body, then reads one framed
     * reply the same way sendString does.
     */
    public static void socketUploadString(final String target, final String fileName, final String customPath, final A<String> callback, final Runnable errorCallback){
        new Thread(()-> {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(target, IOTCast.BROADCAST_PORT));
                socket.setKeepAlive(true);
                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream = socket.getInputStream();
                byte[] bytes = ByteUlts.packagesByte(("uploadstring/" + customPath + "/" + fileName).getBytes("UTF-8"));
                outputStream.write(bytes);
                outputStream.flush();
                try {
                    byte[] lengthHeader = new byte[5];
                    readFully(inputStream, lengthHeader, 5);
                    int length = ByteUlts.getLenght(lengthHeader);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    stream.write(lengthHeader);
                    if (length > 0) {
                        for (int i = 0; i < length; ) {

                            int l = length - i;

                            if (l > 16 * 1024)
                                l = 16 * 1024;
                            // Logs each chunk size through Net.showLog as it is read.
                            Net.showLog(l+"");

                            byte[] bs = new byte[l];

                            readFully(inputStream, bs, l);
                            stream.write(bs, 0, l);

                            i += l;
                        }
                    }
                    String d = ByteUlts.getString(ByteUlts.unpackageByte(stream.toByteArray()));
                    // Streams and socket are closed before the callback runs; the
                    // try-with-resources close afterwards then has nothing left to do.
                    outputStream.close();
                    inputStream.close();
                    socket.close();
                    if (callback != null) {
                        callback.a(d);
                    }

                } catch (Exception e) {
                    if (errorCallback != null)
                        errorCallback.run();
                }
            }catch (IOException err){
                if (errorCallback != null)
                    errorCallback.run();
            }
        }).start();
    }
    /**
     * Does what sendString does over streams supplied by the caller, so the connection comes from
     * elsewhere. Both streams are closed after the reply, so they serve a single request.
     */
    public static void sendStreamString(final InputStream socketIn, final OutputStream socketOut, final String action, final String data, final A<String> callback, final Runnable errorCallback){
        new Thread(()-> {
            try {
                byte[] bytes = ByteUlts.packagesByte((action + "/" + data + "/").getBytes("UTF-8"));
                socketOut.write(bytes);
                socketOut.flush();
                try {
                    byte[] lengthHeader = new byte[5];
                    readFully(socketIn, lengthHeader, 5);
                    int length = ByteUlts.getLenght(lengthHeader);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    stream.write(lengthHeader);
                    if (length > 0) {
                        for (int i = 0; i < length; ) {

                            int l = length - i;

                            if (l > 16 * 1024)
                                l = 16 * 1024;

                            byte[] bs = new byte[l];

                            readFully(socketIn, bs, l);
                            stream.write(bs);

                            i += l;

                        }
                    }
                    String d = ByteUlts.getString(ByteUlts.unpackageByte(stream.toByteArray()));
                    socketOut.close();
                    socketIn.close();
                    if (callback != null) {
                        callback.a(d);
                    }

                } catch (Exception e) {
                    // Failures while reading the reply are only printed; errorCallback runs only
                    // for an IOException while writing the request.
                    e.printStackTrace();
                }
            }catch (IOException err){
                if (errorCallback != null){
                    errorCallback.run();
                }
            }
        }).start();
    }

    /**
     * Upload over a caller-supplied output stream, with the same header, chunking and progress
     * rules as socketUpload.
     */
    public static void StreamUpload(final OutputStream socketOut, final String fileName, final String customPath, final InputStream inputStream, final A1<Long,Boolean> callback, final Runnable errorCallback){
        new Thread(()-> {
            try {
                byte[] b = new byte[16 * 1024];
                byte[] bytes = ByteUlts.packagesByte(("upload/" + customPath + "/" + fileName).getBytes("UTF-8"));
                socketOut.write(bytes);
                int tP = Systems.getIntTimeSpan();
                long length = 0;
                while (true) {
                    int l = inputStream.read(b, 0, 16 * 1024);
                    if (l == -1) {
                        // Closing socketOut marks the end of the file for the receiver, so the
                        // stream cannot be reused afterwards.
                        socketOut.close();
                        callback.a(length, true);
                        break;
                    } else {
                        int t = Systems.getIntTimeSpan();
                        length += l;
                        if (t - tP > 1) {
                            callback.a(length, false);
                            tP = t;
                        }
                        socketOut.write(b, 0, l);
                    }
                }
            }catch (IOException err){
                if (errorCallback != null)
                    errorCallback.run();
            }
        }).start();
    }
    /**
     * Stream-based counterpart of socketUploadString: sends the header, reads one framed reply and
     * closes both streams.
     */
    public static void StreamUploadString(final InputStream socketIn, final OutputStream socketOut, final String fileName, final String customPath, final A<String> callback, final Runnable errorCallback){
        new Thread(()-> {
            try {
                byte[] bytes = ByteUlts.packagesByte(("uploadstring/" + customPath + "/" + fileName).getBytes("UTF-8"));
                socketOut.write(bytes);
                socketOut.flush();
                try {
                    byte[] lengthHeader = new byte[5];
                    readFully(socketIn, lengthHeader, 5);
                    int length = ByteUlts.getLenght(lengthHeader);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    stream.write(lengthHeader);
                    if (length > 0) {
                        for (int i = 0; i < length; ) {

                            int l = length - i;

                            if (l > 16 * 1024)
                                l = 16 * 1024;
                            Net.showLog(l+"");

                            byte[] bs = new byte[l];

                            readFully(socketIn, bs, l);
                            stream.write(bs, 0, l);

                            i += l;
                        }
                    }
                    String d = ByteUlts.getString(ByteUlts.unpackageByte(stream.toByteArray()));
                    // Both streams are closed before the callback, so the caller must not reuse
                    // them.
                    socketIn.close();
                    socketOut.close();
                    if (callback != null) {
                        callback.a(d);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch (IOException err){
                if (errorCallback != null)
                    errorCallback.run();
            }
        }).start();
    }

    /**
     * Loops because a single read may return fewer bytes than asked; for count 5 with reads of 3
     * and then 2, off goes 3, then 5, and the loop ends.
     */
    private static void readFully(InputStream in, byte[] buffer, int count) throws IOException {
        int off = 0;
        while (off < count) {
            int n = in.read(buffer, off, count - off);
            // A negative result means end of stream before count bytes arrived, so a short reply
            // fails instead of leaving stale bytes in the buffer.
            if (n < 0)
                throw new EOFException();
            off += n;
        }
    }

    @Override
    public void onCreate() {
        // NAME is static, so it is computed only while still empty and then kept for later service
        // instances in the same process.
        super.onCreate();
        if(NAME.equals("")){
            // On models with this prefix the name comes from a content provider type query; if the
            // query returns null, string concatenation yields "<null>", and if it throws, NAME
            // stays empty and is tried again on the next onCreate.
            if(Build.MODEL.startsWith("wanda")){
                try{
                    NAME="<"+getContentResolver().getType(Uri.parse("content://vsys.providers.settings?device.name"))+">";
                }catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                NAME="<"+Build.MODEL+">";
            }
        }
        // Creates the relay at service start unless a static helper already did, so the refresh
        // path normally finds it running.
        if (serverBroadcast == null) {
            serverBroadcast = new ServerBroadcast(this,Indentity.getIndentity(this)+NAME);
            serverBroadcast.startRelayServer(BROADCAST_PORT);
        }
    }

    /**
     * Returning null makes the service start-only; clients cannot bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds an explicit intent for the device picker activity in a separate package; the picker's
     * result is not read here.
     */
    public static Intent getDevicesPickerIntent(){
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
        intent.setAction("action_device_picker");
        return intent;
    }

    /**
     * With an empty device id nothing is sent; otherwise the text goes as EXTRA_TEXT with the id
     * under "id", and any failure to start the activity is swallowed.
     */
    public static void sendCast(Context context, String text, String device){
        if(!device.equals("")){
            try{
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
                intent.setAction("action_device_send");
                if(!device.equals(""))
                    intent.putExtra("id",device);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(intent);
            }catch (Exception e){
            }
        }
    }

    /**
     * Same as sendCast but passes a list of URIs as EXTRA_STREAM under the multi-send action.
     */
    public static void sendMutiCast(Context context, ArrayList<Uri> uris, String device){
        if(!device.equals("")){
            try{
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("miveren.hservices2", "miveren.hservices2.Activities.NearbyActivity"));
                intent.setAction("action_device_send_muti");
                if(!device.equals(""))
                    intent.putExtra("id",device);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                context.startActivity(intent);
            }catch (Exception e){
            }
        }
    }

    /**
     * The picker's answer comes back through the activity's onActivityResult with
     * HCommons.CODE_CAST_PICKER; any exception, such as ActivityNotFoundException when the target
     * activity is absent, is swallowed so nothing happens.
     */
    static public void startDevicePicker(Activity activity){
        try{
            activity.startActivityForResult(getDevicesPickerIntent(), HCommons.CODE_CAST_PICKER);
        }catch (Exception e){

        }
    }



}
