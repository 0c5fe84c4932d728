package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

/* Stand-in of the platform's BarItemAp: a toolbar item bound to an operation. */
public class BarItemAp extends ControlAp<BarItemAp> {
    private String operationKey;

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }
}
