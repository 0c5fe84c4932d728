package kd.bos.form.control.events;

/* Stand-in of the platform's EntryGridBindDataListener: told when an entry grid binds its rows. */
public interface EntryGridBindDataListener {
    void entryGridBindData(EntryGridBindDataEvent e);
}
