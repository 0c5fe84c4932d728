package kd.bos.form.control.events;

import java.util.EventObject;

/* Stand-in of the platform's RowClickEvent: a row of a grid (the source) was clicked; -1 = no row. */
public class RowClickEvent extends EventObject {
    private final int row;

    public RowClickEvent(Object source, int row) {
        super(source);
        this.row = row;
    }

    public int getRow() { return row; }
}
