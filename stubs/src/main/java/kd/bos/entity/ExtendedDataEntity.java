package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/* Stand-in of the platform's ExtendedDataEntity: a bill handed to validators, with its index and bill number. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final String billNo;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, String billNo) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.billNo = billNo;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public String getBillNo() {
        return billNo;
    }
}
