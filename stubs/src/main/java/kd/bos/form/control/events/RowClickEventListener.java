package kd.bos.form.control.events;

/* Stand-in of the platform's RowClickEventListener: told when a grid row is clicked. */
public interface RowClickEventListener {
    default void entryRowClick(RowClickEvent evt) {}
}
