package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

/* Stand-in of the platform's AbstractValidator: checks the bills of an operation and collects errors and warnings per bill. */
public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private String operateKey;
    private OperateOption option;
    private final List<OperateErrorInfo> messages = new ArrayList<>();
    private final Set<Object> failed = Collections.newSetFromMap(new IdentityHashMap<>());

    public abstract void validate();

    public Set<String> preparePropertys() { return new HashSet<>(); }

    /** Called by the operation engine before validate(). */
    public void initialize(String entityKey, String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() { return entityKey; }

    public String getOperateKey() { return operateKey; }

    public OperateOption getOption() { return option; }

    public List<OperateErrorInfo> getMessages() { return messages; }

    /** The bills (DynamicObject, by identity) that got an error. */
    public Set<Object> getFailedEntities() { return failed; }

    public void addMessage(ExtendedDataEntity data, String message, ErrorLevel level) {
        if (level == ErrorLevel.Error) {
            failed.add(data.getDataEntity());
        }
        messages.add(new OperateErrorInfo(data.getDataEntity().getPkValue(), level.name(), message));
    }

    public void addErrorMessage(ExtendedDataEntity data, String message) { addMessage(data, message, ErrorLevel.Error); }

    public void addWarningMessage(ExtendedDataEntity data, String message) { addMessage(data, message, ErrorLevel.Warning); }
}
