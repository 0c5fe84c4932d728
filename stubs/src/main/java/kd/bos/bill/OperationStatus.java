package kd.bos.bill;

/* Stand-in of the platform's OperationStatus: the state a form opens in. */
public enum OperationStatus {
    ADDNEW(0), EDIT(1), VIEW(2);

    private final int value;

    OperationStatus(int value) { this.value = value; }

    public int getValue() { return value; }
}
