package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeModelConst;

/**
 * 变更生效时保存反写后的源单
 */
public class UpBillEnableWBSaveHelper {
    private static final Log logger = LogFactory.getLog(UpBillEnableWBSaveHelper.class);

    /**
     * Saves the written-back source bills through the source entity's save operation, with the
     * option frombizvalid = "true" so that SrcBillSaveChangeStatusValidator lets them through. A
     * failed save throws KDBizException with the operation's messages, which fails bizvalid.
     */
    public static void saveSrcBills(DynamicObject changeModel, String srcEntity, DynamicObject[] srcBills) {
        if (srcBills == null || srcBills.length == 0) {
            return;
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("frombizvalid", "true");
        OperationResult result = OperationServiceHelper.executeOperate(ChangeModelConst.OP_SAVE, srcEntity, srcBills, option);
        logger.info("saveSrcBills changemodel:" + (changeModel != null ? changeModel.getPkValue() : null) + "--srcEntity:" + srcEntity
                + "--success:" + result.isSuccess());
        if (!result.isSuccess()) {
            Set<String> msgs = new LinkedHashSet<>(8);
            if (StringUtils.isNotBlank(result.getMessage())) {
                msgs.add(result.getMessage());
            }
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                msgs.add(info.getMessage());
            }
            throw new KDBizException(String.join("\n", msgs));
        }
    }
}
