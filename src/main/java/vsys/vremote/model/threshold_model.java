/*
 * Holds three strings, name, value and position, set once by the constructor and read back by
 * getters.
 */
package vsys.vremote.model;

public class threshold_model {
    String name, value, position;

    public threshold_model(String name, String value, String position) {
        this.name = name;
        this.value = value;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getPosition() {
        return position;
    }
}
