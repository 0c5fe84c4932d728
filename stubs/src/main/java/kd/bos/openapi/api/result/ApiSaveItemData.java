/*
 * A mutable holder for one bill's save outcome, whose errors list starts empty.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's ApiSaveItemData: the outcome of one bill of a save API call. */
public class ApiSaveItemData {
    private int billIndex;
    private String id;
    private String number;
    private boolean billStatus;
    private List<ApiSaveRowErrorData> errors = new ArrayList<>();

    public int getBillIndex() { return billIndex; }

    public void setBillIndex(int billIndex) { this.billIndex = billIndex; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public boolean isBillStatus() { return billStatus; }

    public void setBillStatus(boolean billStatus) { this.billStatus = billStatus; }

    public List<ApiSaveRowErrorData> getErrors() { return errors; }

    public void setErrors(List<ApiSaveRowErrorData> errors) { this.errors = errors; }
}
