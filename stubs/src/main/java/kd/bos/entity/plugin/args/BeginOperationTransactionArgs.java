package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/* Stand-in of the platform's BeginOperationTransactionArgs: handed to plug-ins when the operation's transaction opens. */
public class BeginOperationTransactionArgs extends AfterOperationArgs {
    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
