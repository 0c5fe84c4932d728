package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;

/* Stand-in of the platform's EntryGrid: the grid of an entry with its selection, data and listeners. */
public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];
    /**
     * Nothing in this stub sets splitPage, so isSplitPage always gives false here, whereas the
     * platform's grid reports whether it is configured to page its rows.
     */
    private boolean splitPage;
    private EntryData entryData;
    private final List<String> subEntryGrids = new ArrayList<>();
    private final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public EntryGrid(String key) { super(key); }

    public int[] getSelectRows() { return selectRows; }

    public void setSelectRows(int... selectRows) { this.selectRows = selectRows; }

    public boolean isSplitPage() { return splitPage; }

    public EntryData getEntryData() { return entryData; }

    public void setEntryData(EntryData entryData) { this.entryData = entryData; }

    public List<String> getSubEntryGrids() { return subEntryGrids; }

    public void addDataBindListener(EntryGridBindDataListener listener) { dataBindListeners.add(listener); }

    public List<EntryGridBindDataListener> getDataBindListeners() { return dataBindListeners; }

    public void addRowClickListener(RowClickEventListener listener) { rowClickListeners.add(listener); }

    public List<RowClickEventListener> getRowClickListeners() { return rowClickListeners; }
}
