package kd.bos.metadata.form;

import java.util.Map;

/* Stand-in of the platform's ControlAp: a control of a form's design metadata (key, name, visibility). */
public class ControlAp<T> {
    private String key;
    private String name;
    private String visible;
    private Map<String, Object> settings;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Comma list of the states the control is visible in (new, edit, view, submit, audit). */
    public String getVisible() {
        return visible;
    }

    public void setVisible(String visible) {
        this.visible = visible;
    }

    /** All settings of the item as written in the metadata JSON. */
    public Map<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(Map<String, Object> settings) {
        this.settings = settings;
    }
}
