/*
 * Checks the "bizchange" operation on a source bill before it runs. An enabled change scheme for
 * the entity must exist. Each selected bill is then reread from the database and must be audited
 * ("C"), must not already be changing, and must match the scheme's data-range filter; each failure
 * adds an error to that bill. Then, if the entity has a tax organization field, bills are grouped
 * by organization, and where tax tracing is enabled, any bill whose trading-tax record has an
 * "adv" entry gets a warning that does not block the change.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

public class SrcBillBizChangeOpValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operatekey = getOperateKey();
        switch (operatekey) {
            case "bizchange":
                if (dataEntities == null || dataEntities.length == 0) {
                    return;
                }
                // The scheme is looked up by the source entity key. When none is enabled, one
                // error is attached to the first entity only, and the break skips every per-bill
                // and tax check.
                DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(getEntityKey());
                // 不存在启用的业务变更方案
                if (changeModel == null) {
                    addMessage(dataEntities[0], ResManager
                        .loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。",
                            "SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]),
                        ErrorLevel.Error);
                    break;
                }
                // 变更方案条件过滤校验
                FilterBuilder filterBuilder =
                    ChangeModelHelper.convertStringToQFilter(changeModel.getString("areaconditionjson_tag"), getEntityKey());
                // The checks below run in order and each failure ends with continue, so a bill
                // gets at most one error from the status and range checks.
                for (ExtendedDataEntity data : dataEntities) {
                    DynamicObject bill = data.getDataEntity();
                    // 当前数据是否可执行变更，需要查询数据库最新的状态处理。
                    Long pk = (Long)bill.getPkValue();
                    // Status is reloaded by primary key with only billstatus and changestatus, so
                    // a bill changed since it was opened is judged on its stored state.
                    DynamicObject rBill = BusinessDataServiceHelper.loadSingle(pk, getEntityKey(), "billstatus,changestatus");
                    // 请选择[已审核]数据操作。
                    if (!"C".equals(rBill.getString("billstatus"))) {
                        addMessage(data,
                            ResManager.loadKDString("请选择已审核数据进行变更操作。",
                                "SrcBillBizChangeOpValidator_0", "mpscmm-msbd-changemodel",
                                new Object[0]),
                            ErrorLevel.Error);
                        continue;
                    }
                    // changstatus的值可能为null
                    if (rBill.getString("changestatus") != null
                        && BizChangeStatusEnum.CHANGING.getValue().equals(rBill.getString("changestatus"))) {
                        addMessage(data, ResManager.loadKDString("不能选择正在变更的数据进行变更操作。",
                            "SrcBillBizChangeOpValidator_1", "mpscmm-msbd-changemodel", new Object[0]),
                            ErrorLevel.Error);
                        continue;
                    }
                    // 该数据是否符合变更条件
                    if(filterBuilder != null){
                        // The scheme's range filter is combined with an id equality, so the
                        // existence query answers whether this single bill lies inside the range.
                        // A null builder means the scheme sets no range, and every bill passes.
                        QFilter[] qFilter = new QFilter[]{filterBuilder.getQFilter(), new QFilter("id", "=", pk)};
                        if(!QueryServiceHelper.exists(bill.getDataEntityType().getName(), qFilter)){
                            String errorInfo = ResManager
                                    .loadKDString("不符合变更条件，请检查变更方案的“数据范围”设置。",
                                            "SrcBillBizChangeOpValidator_3", "mpscmm-msbd-changemodel",
                                            new Object[0]);
                            // When the scheme carries a non-empty localized range description, it
                            // replaces the generic message, so the user sees the actual condition.
                            ILocaleString areaContionDesc = changeModel.getLocaleString("mul_areaconditiondesc");
                            String tempAreaContionDesc = areaContionDesc == null ? null : areaContionDesc.toString();
                            if ( areaContionDesc != null && StringUtils.isNotEmpty(tempAreaContionDesc)){
                                errorInfo = tempAreaContionDesc;
                            }
                            addMessage(data,errorInfo, ErrorLevel.Error);
                        }
                    }
                }

                // This part runs for every selected bill, including those that got errors above.
                // Entities without a tax organization field end validation here.
                String orgSign = TradingTaxServiceHelper.getTaxOrgKey(entityKey);
                if (!kd.bos.util.StringUtils.isNotEmpty(orgSign)) {
                    return;
                }
                // Bills are grouped by the id of their organization field, so tracing enablement
                // is checked once per organization. For example, bills from organizations 1, 1 and
                // 2 form two groups.
                Map<Long, List<ExtendedDataEntity>> groupedByOrg = Arrays.stream(dataEntities)
                        .collect(Collectors.groupingBy(t -> t.getDataEntity().getDynamicObject(orgSign).getLong("id")));
                groupedByOrg.forEach((org, dataList) -> {
                    // 未开启溯源 取消后续校验
                    if (!TradingTaxServiceHelper.isEnableTracingTax(org, entityKey, "msbd_tradingtaxrecord")) {
                        return;
                    }
                    Set<Object> billIds = new HashSet<>(dataList.size());
                    for (ExtendedDataEntity data : dataList) {
                        billIds.add(data.getDataEntity().getPkValue());
                    }
                    DynamicObject[] taxRecords =
                            TradingTaxServiceHelper.getTradingTaxRecords(entityKey, billIds, null, "msbd_tradingtaxrecord");
                    Set<Object> billsWithAdv = new HashSet<>();
                    if (taxRecords != null) {
                        for (DynamicObject taxRecord : taxRecords) {
                            DynamicObjectCollection entries = taxRecord.getDynamicObjectCollection("tradingtaxrentry");
                            if (entries == null) {
                                continue;
                            }
                            for (DynamicObject entry : entries) {
                                // One "adv" entry is enough to mark the record's bill, so the
                                // inner loop stops at the first hit.
                                if ("adv".equals(entry.getString("taxcalcype"))) {
                                    billsWithAdv.add(taxRecord.getLong("bizbillid"));
                                    break;
                                }
                            }
                        }
                    }
                    // 当前单据税务明细行已经被预收款拆分，如果再变更，源单的税行会被覆盖，请确认是否变更。
                    for (ExtendedDataEntity data : dataList) {
                        if (billsWithAdv.contains(data.getDataEntity().getPkValue())) {
                            String warnMsg = ResManager.loadKDString(
                                    "当前单据税务明细行已经被预收款拆分，如果再变更，源单的税行会被覆盖，请确认是否变更。", "SM-W-833531",
                                    "mpscmm-msbd-changemodel", new Object[0]);
                            // A warning lets the user confirm and continue, unlike the errors
                            // above.
                            addWarningMessage(data, warnMsg);
                        }
                    }
                });
                break;
            default:
        }
    }
}
