/*
 * Sends one string per call over a new TCP connection on a background thread, appending the marker
 * "<!--//-->" to the text. It reports true after the socket closes, or false on any exception.
 */
package miveren.hlibs.android.community;

import android.content.Context;

import miveren.hlibs.java.Callback;

import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketCommunity {

    private Context context;
    private String ip;
    private int port;
    private Socket clientSocket;

    public SocketCommunity(Context _context, String _ip, int _port){
        context = _context;
        ip = _ip;
        port = _port;
    }

    public void sendData(String data, Callback<Boolean> callback){
        data = data + "<!--//-->";
        final String d = data;
        new Thread(() -> {
            try {
                clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(ip, port));
                clientSocket.getOutputStream().write(d.getBytes("UTF-8"));
                clientSocket.close();
                // The callback runs on the worker thread, not on the caller's thread.
                callback.call(true);
            } catch (Exception e) {
                e.printStackTrace();
                callback.call(false);
            }
        }).start();
    }
}
