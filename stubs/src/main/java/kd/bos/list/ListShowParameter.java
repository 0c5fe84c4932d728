package kd.bos.list;

import kd.bos.form.FormShowParameter;

/* Stand-in of the platform's ListShowParameter: opens the list of an entity. */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;

    public String getBillFormId() { return billFormId; }

    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
}
