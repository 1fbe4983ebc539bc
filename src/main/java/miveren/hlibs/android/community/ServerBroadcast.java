/*
 * Runs a UDP responder: startRelayServer starts a thread that binds the given port on all
 * interfaces and loops on receive. Each datagram is unwrapped with the ByteUlts header format.
 * "iotcast" is answered with the relay string, "proto.<name>" is answered with a stored preference
 * value, and "broadcast:<text>" becomes an Android broadcast intent. Every non-empty message is
 * also passed to pingbackCallback as "message|senderIp". The loop ends only through an exception,
 * for example the one close() causes.
 */
package miveren.hlibs.android.community;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import miveren.hlibs.android.HCommons;
import miveren.hlibs.android.arrays.ByteUlts;
import miveren.hlibs.android.inet.Helper;
import miveren.hlibs.java.Callback;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ServerBroadcast {
    /**
     * Reply payload for "iotcast". If it is still null when a reply is due, it is set to a fixed
     * default.
     */
    protected String _relay_data;
    private Context context;
    private DatagramSocket socket;
    public DatagramSocket socketRelay;
    private Boolean _listened;



    public ServerBroadcast(Context applicationContext ){
        context = applicationContext;
    }
    public ServerBroadcast(Context applicationContext , String relay_data){
        context = applicationContext;
        if(_relay_data == null){
            // _relay_data is still unset at this point, so the stored value is always the argument
            // with "ping:" in front; for example, "abc" becomes "ping:abc".
            _relay_data = "ping:" + relay_data;
        }
    }

    /**
     * Called on the relay thread, not on the caller's thread.
     */
    public Callback<String> pingbackCallback;

    public void startRelayServer(int port_listen){
        // receive blocks, so the loop needs its own thread. The Thread object is not kept, so
        // stopping the loop depends on close().
        new Thread(() -> relayBroadcast(port_listen)).start();
    }

    private void relayBroadcast(int port_listen){
        try{
            socketRelay = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("0.0.0.0"), port_listen));
            socketRelay.setBroadcast(true);
            while (true) {
                byte[] recvBuf = new byte[15000];
                DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                socketRelay.receive(packet);
                if(!Helper.isLocalIp(packet.getAddress().getHostAddress())){
                    // A packet without the expected header makes unpackageByte return null.
                    // getString then catches the failure and returns "", which matches no branch
                    // and also skips the callback.
                    String message = ByteUlts.getString(ByteUlts.unpackageByte(packet.getData()));
                    if(message.equals("iotcast")){
                        if(_relay_data == null){
                            _relay_data = "ping:h_server.1.0.43";
                        }
                        byte[] sendData = ByteUlts.packagesByte(_relay_data.getBytes("UTF-8"));
                        // The reply goes to the sender's address but to the listening port, not to
                        // the packet's source port.
                        DatagramPacket reply = new DatagramPacket(sendData, sendData.length,packet.getAddress(), port_listen);
                        socketRelay.send(reply);
                        Thread.sleep(200);
                    }else if(message.startsWith("proto.")){
                        //get chanel data
                        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
                        // The text after the six-character "proto." prefix names the key, so
                        // "proto.lamp" reads preference "proto_lamp". An unset key yields "" and
                        // no reply is sent.
                        String channelData = sh.getString("proto_" + message.substring(6),"");
                        if(!channelData.equals("")){
                            byte[] sendData = ByteUlts.packagesByte(channelData.getBytes("UTF-8"));
                            DatagramPacket reply = new DatagramPacket(sendData, sendData.length,packet.getAddress(), port_listen);
                            socketRelay.send(reply);
                            Thread.sleep(200);
                        }

                    }else if(message.startsWith("broadcast:")){
                        Intent i = new Intent();
                        i.setAction(HCommons.ACTION_IOT_BROADCAST);
                        i.putExtra(Intent.EXTRA_TEXT, message.substring(10));
                        i.putExtra(HCommons.EXTRA_IP, packet.getAddress().getHostAddress());
                        i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        context.sendBroadcast(i);
                    }
                    if(pingbackCallback != null && !message.equals("")){
                        pingbackCallback.call(message + "|" + packet.getAddress().getHostAddress());
                    }

                }
            }
        }catch (Exception e) {
            // Any error ends the thread silently. This includes the SocketException that a blocked
            // receive throws when close() closes the socket.
            return;
        }
    }
    public void close(){
        try{
            if(socketRelay != null){
                socketRelay.close();
            }
            if(socket != null){
                socket.close();
            }
        }catch (Exception e){ }
    }
}
