/*
 * Holds ten strings for one record, given to the constructor in the order id, name, phone, ip,
 * domain, mode, key, version, cover, index, and returned unchanged by getters.
 */
package vsys.vremote.model;

public class vlc_model {
    /**
     * Every field is a string as given, index and version included, so nothing here is parsed or
     * checked.
     */
    String id, name, phone, ip, domain, mode, key, version, cover, index;

    public vlc_model(String id, String name, String phone, String ip, String domain, String mode, String key, String version, String cover, String index) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.ip = ip;
        this.domain = domain;
        this.mode = mode;
        this.key = key;
        this.version = version;
        this.cover = cover;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getIp() {
        return ip;
    }

    public String getDomain() {
        return domain;
    }

    public String getMode() {
        return mode;
    }

    public String getKey() {
        return key;
    }

    public String getVersion() {
        return version;
    }

    public String getCover() {
        return cover;
    }

    public String getIndex() {
        return index;
    }
}
