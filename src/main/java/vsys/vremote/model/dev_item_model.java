/*
 * Holds two strings, data and name, set once by the constructor and read back by getters.
 */
package vsys.vremote.model;

public class dev_item_model {
    String data, name;

    public dev_item_model(String data, String name) {
        this.data = data;
        this.name = name;
    }

    public String getData() {
        return data;
    }

    public String getName() {
        return name;
    }
}
