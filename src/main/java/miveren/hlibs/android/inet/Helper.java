package miveren.hlibs.android.inet;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Helper {
    /**
     * True when the address is loopback or one of this device's own interface addresses.
     */
    public static boolean isLocalIp(String hostAddress) {
        try {
            if (InetAddress.getByName(hostAddress).isLoopbackAddress())
                return true;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address.getHostAddress().split("%")[0].equalsIgnoreCase(hostAddress.split("%")[0]))
                        return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }
}
