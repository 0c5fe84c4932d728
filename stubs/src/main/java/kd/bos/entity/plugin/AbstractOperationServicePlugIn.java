/*
 * initialize keeps the entity type, operation metadata, option and shared result; each event hook
 * is empty, so subclasses override only the ones they need.
 */
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/* Stand-in of the platform's AbstractOperationServicePlugIn: base of operation plug-ins, events fired by OperationServiceHelper. */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    /** The operation's metadata ("key", "type", "name", "plugins", "validators"). */
    protected Map<String, Object> operateMeta;
    private OperateOption option;
    private OperationResult operationResult;

    /** Called by the operation engine before any event. */
    public void initialize(MainEntityType billEntityType, Map<String, Object> operateMeta, OperateOption option,
        OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateMeta = operateMeta;
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() { return option; }

    public OperationResult getOperationResult() { return operationResult; }

    public void onPreparePropertys(PreparePropertysEventArgs e) {}

    public void onAddValidators(AddValidatorsEventArgs e) {}

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {}

    public void endOperationTransaction(EndOperationTransactionArgs e) {}

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {}
}
