package kd.bos.entity.report;

/* Stand-in of the platform's CellStyle: the style a plug-in gives one grid cell (field, row, font size). */
public class CellStyle {
    private String fieldKey;
    private int row;
    private Integer fontSize;

    public String getFieldKey() { return fieldKey; }

    public void setFieldKey(String fieldKey) { this.fieldKey = fieldKey; }

    public int getRow() { return row; }

    public void setRow(int row) { this.row = row; }

    public Integer getFontSize() { return fontSize; }

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
}
