/*
 * Holds ten strings for one item, given to the constructor in the order id, gid, itemid, vid,
 * name, key, status, data, icon, index, and returned unchanged by the getters.
 */
package vsys.vremote.model;

public class g_item_model {
    String id, gid, itemid, vid, name, key, status, data, icon, index;

    public g_item_model(String id, String gid, String itemid, String vid, String name, String key, String status, String data, String icon, String index) {
        this.id = id;
        this.gid = gid;
        this.itemid = itemid;
        this.vid = vid;
        this.name = name;
        this.key = key;
        this.status = status;
        this.data = data;
        this.icon = icon;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getGid() {
        return gid;
    }

    public String getItemid() {
        return itemid;
    }

    public String getVid() {
        return vid;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public String getStatus() {
        return status;
    }

    public String getData() {
        return data;
    }

    public String getIcon() {
        return icon;
    }

    public String getIndex() {
        return index;
    }

    /**
     * id is the only value that can change after construction, and all other fields keep their
     * constructor values.
     */
    public void setId(String id) {
        this.id = id;
    }
}
