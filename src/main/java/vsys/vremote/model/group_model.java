/*
 * Holds six strings set once by the constructor: id, vid, name, type, icon and index.
 */
package vsys.vremote.model;

public class group_model {
    /**
     * vid has no getter, so only code in this package can read it.
     */
    String id, vid, name, type, icon, index;

    public group_model(String id, String vid, String name, String type, String icon, String index) {
        this.id = id;
        this.vid = vid;
        this.name = name;
        this.type = type;
        this.icon = icon;
        this.index = index;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getIcon() {
        return icon;
    }

    public String getIndex() {
        return index;
    }
}
