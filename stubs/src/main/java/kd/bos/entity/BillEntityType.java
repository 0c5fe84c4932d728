package kd.bos.entity;

/* Stand-in of the platform's BillEntityType: a bill entity type, with its bill number and status fields. */
public class BillEntityType extends MainEntityType {
    private String billNo;
    private String billStatus;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
