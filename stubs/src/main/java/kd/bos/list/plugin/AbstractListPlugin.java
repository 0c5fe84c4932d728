package kd.bos.list.plugin;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/* Stand-in of the platform's AbstractListPlugin: base of list plug-ins; setFilter adds the list's filters. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void setFilter(SetFilterEvent e) {}
}
