package kd.bos.openapi.api.result;

import java.util.Set;

/* Stand-in of the platform's ApiSaveRowErrorData: the messages of one entity (and row) of a bill in a save API response. */
public class ApiSaveRowErrorData {
    private final String entityKey;
    private final Integer rowIndex;
    private final Set<String> rowMsg;
    private final String fieldKey;
    private final Object fieldValue;

    public ApiSaveRowErrorData(String entityKey, Integer rowIndex, Set<String> rowMsg, String fieldKey, Object fieldValue) {
        this.entityKey = entityKey;
        this.rowIndex = rowIndex;
        this.rowMsg = rowMsg;
        this.fieldKey = fieldKey;
        this.fieldValue = fieldValue;
    }

    public String getEntityKey() { return entityKey; }

    public Integer getRowIndex() { return rowIndex; }

    public Set<String> getRowMsg() { return rowMsg; }

    public String getFieldKey() { return fieldKey; }

    public Object getFieldValue() { return fieldValue; }
}
