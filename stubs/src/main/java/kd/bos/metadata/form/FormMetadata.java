package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's FormMetadata: a form's design metadata (its entity, controls and plug-ins). */
public class FormMetadata {
    private final String key;
    private final List<ControlAp<?>> items = new ArrayList<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();

    public FormMetadata(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public String getEntityId() {
        return key;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** Class names of the form plug-ins. */
    public List<String> getPlugins() {
        return plugins;
    }

    /** Class names of the list plug-ins. */
    public List<String> getListPlugins() {
        return listPlugins;
    }
}
