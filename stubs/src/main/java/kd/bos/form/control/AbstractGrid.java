package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;

/* Stand-in of the platform's AbstractGrid: a grid that keeps the cell styles plug-ins set on it. */
public class AbstractGrid extends Control {
    private final List<CellStyle> cellStyles = new ArrayList<>();

    public AbstractGrid(String key) { super(key); }

    public void setCellStyle(List<CellStyle> styles) { cellStyles.addAll(styles); }

    /** The style last set on a cell, or null. */
    public CellStyle getCellStyle(String fieldKey, int row) {
        CellStyle last = null;
        for (CellStyle s : cellStyles) {
            if (s.getFieldKey().equals(fieldKey) && s.getRow() == row) last = s;
        }
        return last;
    }
}
