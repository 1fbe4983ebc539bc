/*
 * Holds an ip and a version string, set once by the constructor and read back unchanged.
 */
package vsys.vremote.model;

public class find_vlc_model {
    String ip, version;

    public find_vlc_model(String ip, String version) {
        this.ip = ip;
        this.version = version;
    }

    public String getIp() {
        return ip;
    }

    public String getVersion() {
        return version;
    }
}
