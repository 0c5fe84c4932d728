package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/* Stand-in of the platform's AfterOperationArgs: the operation key and the bills that passed validation. */
public class AfterOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public AfterOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() { return operationKey; }

    public DynamicObject[] getDataEntities() { return dataEntities; }
}
