package kd.bos.form.control.events;

import java.util.EventObject;

/* Stand-in of the platform's BeforeItemClickEvent: a toolbar item is about to be clicked; a plug-in may cancel. */
public class BeforeItemClickEvent extends EventObject {
    private final String itemKey;
    private boolean cancel;

    public BeforeItemClickEvent(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() { return itemKey; }

    public boolean isCancel() { return cancel; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }
}
