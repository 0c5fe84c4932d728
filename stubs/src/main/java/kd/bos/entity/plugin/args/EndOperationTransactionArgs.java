package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/* Stand-in of the platform's EndOperationTransactionArgs: handed to plug-ins after the built-in action, inside the transaction. */
public class EndOperationTransactionArgs extends AfterOperationArgs {
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
