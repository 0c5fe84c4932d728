package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

/* Stand-in of the platform's FormOperate: an operation started from a form or list (key, entity, option). */
public class FormOperate {
    private final String operateKey;
    private final String entityId;
    private final OperateOption option;

    public FormOperate(String operateKey, String entityId, OperateOption option) {
        this.operateKey = operateKey;
        this.entityId = entityId;
        this.option = option;
    }

    public String getOperateKey() { return operateKey; }

    public String getEntityId() { return entityId; }

    public OperateOption getOption() { return option; }
}
