/*
 * Runs an operation from the entity's raw metadata, merged by getOperation. The pk overload drops
 * pks that load nothing. The array overload creates plug-ins and validators by class name, then
 * checks billstatus against STATUS. It runs validators only on bills still passing, then calls the
 * plug-in hooks around doAction in one transaction; doAction deletes the bills, or sets their
 * status and saves them.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/* Stand-in of the platform's OperationServiceHelper: the operation engine; runs an operation of an entity as its metadata declares it. */
public class OperationServiceHelper {
    private static final Log log = LogFactory.getLog(OperationServiceHelper.class);
    /** Operation type -> the billstatus the built-in action sets, and the billstatus it needs before. */
    private static final Map<String, String[]> STATUS = Map.of("submit", new String[]{"B", "A"},
        "unsubmit", new String[]{"A", "B"}, "audit", new String[]{"C", "B"}, "unaudit", new String[]{"A", "C"},
        "delete", new String[]{null, "A"});

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pkIds, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>(pkIds.length);
        for (Object pk : pkIds) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return executeOperate(operationKey, entityNumber, bills.toArray(new DynamicObject[0]), option);
    }

    /**
     * Plug-ins and validators named for the operation run on the bills: onPreparePropertys, onAddValidators, the
     * validators (a bill with an error is dropped), then in one transaction beginOperationTransaction, the built-in
     * action of the operation type, endOperationTransaction, and after the commit afterExecuteOperationTransaction.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, Object> opMeta = getOperation(entityNumber, operationKey);
        String opType = (String) opMeta.get("type");
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        for (Object name : (List<?>) opMeta.getOrDefault("plugins", Collections.emptyList())) {
            AbstractOperationServicePlugIn plugin = newInstance((String) name);
            plugin.initialize(type, opMeta, opt, result);
            plugins.add(plugin);
        }
        for (Object name : (List<?>) opMeta.getOrDefault("validators", Collections.emptyList())) {
            validators.addValidator(newInstance((String) name));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        plugins.forEach(p -> p.onAddValidators(validators));

        // Bills are matched by reference, so two loaded copies of one pk are tracked separately.
        Set<Object> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        String[] status = STATUS.get(opType);
        String statusKey = type.getAllFields().containsKey("billstatus") ? "billstatus" : null;
        // For example, audit needs "B" and sets "C", so a bill in "A" is dropped with an error
        // unless the ignoreValidation variable is "true".
        if (status != null && statusKey != null && !"true".equals(opt.getVariableValue("ignoreValidation", "false"))) {
            for (DynamicObject bill : bills) {
                if (!status[1].equals(bill.getString(statusKey))) {
                    failed.add(bill);
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getPkValue(), "Error",
                        ResManager.loadKDString("单据“{0}”当前状态不允许执行“{1}”操作。", "OperationServiceHelper_0",
                            "bos-entity-operate", billNo(type, bill), opMeta.getOrDefault("name", operationKey))));
                }
            }
        }
        for (AbstractValidator validator : validators.getValidators()) {
            List<ExtendedDataEntity> data = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (!failed.contains(bill)) {
                    data.add(new ExtendedDataEntity(bill, data.size(), billNo(type, bill)));
                }
            }
            if (data.isEmpty()) {
                break;
            }
            validator.preparePropertys();
            validator.initialize(entityNumber, operationKey, opt, data.toArray(new ExtendedDataEntity[0]));
            validator.validate();
            result.getAllErrorOrValidateInfo().addAll(validator.getMessages());
            failed.addAll(validator.getFailedEntities());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (!failed.contains(bill)) {
                passed.add(bill);
            }
        }
        if (passed.isEmpty()) {
            return result;
        }
        DynamicObject[] dataEntities = passed.toArray(new DynamicObject[0]);
        try (TXHandle tx = TX.required(OperationServiceHelper.class.getName() + "/" + operationKey)) {
            try {
                plugins.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, dataEntities)));
                doAction(opType, status, statusKey, type, dataEntities);
                plugins.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(operationKey, dataEntities)));
            } catch (KDBizException e) {
                tx.markRollback();
                log.error(e);
                result.setMessage(e.getMessage());
                for (DynamicObject bill : dataEntities) {
                    result.getAllErrorOrValidateInfo().add(new OperateErrorInfo(bill.getPkValue(), "Error", e.getMessage()));
                }
                result.setSuccess(false);
                return result;
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        plugins.forEach(p -> p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities)));
        // The result is false if any bill was dropped, even though the passed bills were committed
        // and are listed in successPkIds.
        result.setSuccess(failed.isEmpty());
        return result;
    }

    private static void doAction(String opType, String[] status, String statusKey, MainEntityType type, DynamicObject[] bills) {
        if ("delete".equals(opType)) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject bill : bills) {
                pks.add(bill.getPkValue());
            }
            ORM.delete(type, pks);
            return;
        }
        if (status != null && statusKey != null) {
            for (DynamicObject bill : bills) {
                bill.set(statusKey, status[0]);
            }
        }
        if (status != null || "save".equals(opType)) {
            SaveServiceHelper.save(bills);
        }
    }

    private static String billNo(MainEntityType type, DynamicObject bill) {
        return type.getAllFields().containsKey("billno") ? bill.getString("billno") : String.valueOf(bill.getPkValue());
    }

    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    /** The operation as the entity's metadata declares it, with its "key"; an undeclared key runs as a custom one. */
    public static Map<String, Object> getOperation(String entityNumber, String operationKey) {
        Map<?, ?> ops = (Map<?, ?>) EntityMetadataCache.getRaw(entityNumber).getOrDefault("operations", Collections.emptyMap());
        Map<String, Object> op = new LinkedHashMap<>();
        Object declared = ops.get(operationKey);
        if (declared != null) {
            op.putAll((Map<String, Object>) declared);
        }
        op.put("key", operationKey);
        op.putIfAbsent("type", operationKey);
        return op;
    }
}
