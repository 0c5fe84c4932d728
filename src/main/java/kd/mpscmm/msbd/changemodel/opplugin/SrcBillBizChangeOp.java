/*
 * Handles the bizchange operation on the server for source bills. It registers
 * SrcBillBizChangeOpValidator and requests the status, version, number and tax-organization
 * fields. After the transaction it builds the change bills, marks the source bills as changing and
 * saves both. The change model of the first bill's entity supplies a hook run on each source bill
 * before the change and on each change bill after it. On a source bill's first change, a zero-th
 * change bill with status D and a resume record numbered 0 are also saved. Timing is reported as a
 * metric, and the change model id and change-bill entity are returned through the operation
 * option.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.ext.bd.metrics.BizMetricsServiceHelper;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 *<p>动态源单-业务变更 操作服务插件</p>
 * <ol>
 * <li>1.根据源单类型对应的变更方案生成变更单据并保存，源单的变更状态改为变更中</li>
 * <li>2.根据变更方案中插件的配置，执行变更前和变更后的插件逻辑</li>
 * <li>3.源单首次变更时，生成第0次变更单据（变更状态D）及变更履历记录</li>
 * </ol>
 */
@SdkDeprecated
public class SrcBillBizChangeOp extends AbstractOperationServicePlugIn {
    
    public static Log logger = LogFactory.getLog(SrcBillBizChangeOp.class);
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SrcBillBizChangeOpValidator());
    }
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only listed fields are loaded into the operation's bills; changestatus must be among
        // them since it is written and saved back on each bill after the transaction.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("changestatus");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("subversion");
        e.getFieldKeys().add("id");
        // The tax organization field key depends on the entity name and is added only when the
        // helper returns a non-empty key.
        String orgSign = TradingTaxServiceHelper.getTaxOrgKey(billEntityType.getName());
        if (StringUtils.isNotEmpty(orgSign)) {
            e.getFieldKeys().add(orgSign);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Only the bizchange key is handled; any other operation bound to this plugin passes
        // through untouched.
        if("bizchange".equals(e.getOperationKey())){
            if(!CommonUtils.isNull(e.getDataEntities())){
                DynamicObject[] bills = e.getDataEntities();
                if(CommonUtils.isNull(bills))
                    return;
    
                logger.info("bills.length : " + bills.length);
                long beginTime = System.currentTimeMillis();
                logger.info("bizchange begin :" + new Date(beginTime));
                //通过变更方案提供的自定义bizchange操作处理，提供专业化的扩展服务。
                DynamicObject changeModel = ChangeModelHelper
                    .getChangeModel4SrcBill(bills[0].getDataEntityType().getName());
                
                for (DynamicObject bill : bills) {
                    ChangeModelHelper.excutePluginMethod(changeModel, "beforeSrcBillChange", bill);
                }
                
                //生成变更单据
                DynamicObject[] xBills = ChangeModelHelper.generateXBilll(bills);
                

                String xBillEntityID = "";
                if(!CommonUtils.isNull(xBills)){
                    xBillEntityID = xBills[0].getDataEntityType().getName();
                    //将源单的变更状态设置为变更中,并保存变更单据和源单的变更状态
                    for (DynamicObject bill : bills) {
                        bill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
                    }
                    // The change bills are saved first and then the source bills with their new
                    // changestatus, both within the end-of-transaction step.
                    SaveServiceHelper.save(xBills);
                    SaveServiceHelper.update(bills);

                    // The flag falls back to "true" when the option lacks it, and is forced to
                    // "false" when the source entity's DB route key is not scm, so resume data is
                    // recorded only for scm-routed bills.
                    String enableChangeResume = this.getOption().getVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");

                    // 源单路由不是scm时，不生成变更履历
                    String dbRouteKey = bills[0].getDataEntityType().getDBRouteKey();
                    if(!"scm".equals(dbRouteKey)) {
                        enableChangeResume = "false";
                    }
                    
                    //变更后插件，更新关联数据
                    for (DynamicObject xBill : xBills) {
                        ChangeModelHelper.excutePluginMethod(changeModel, "afterSrcBillChange", xBill);
                        // Resume handling needs both a change model and the flag; without a model
                        // only the after-change hook runs.
                        if(changeModel != null && "true".equalsIgnoreCase(enableChangeResume)) {
                            long sourceBillId;
                            // sourcebillid may be held as text or as a number; text is parsed with
                            // Long.parseLong, which throws NumberFormatException on non-numeric
                            // text.
                            if(xBill.get("sourcebillid") instanceof String){
                                sourceBillId = Long.parseLong(xBill.getString("sourcebillid"));
                            }else{
                                sourceBillId = xBill.getLong("sourcebillid");
                            }
                            // The source bill is reloaded by id to read its billno, version and
                            // subversion; a missing bill skips the resume step.
                            DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(sourceBillId,bills[0].getDataEntityType().getName());
                            // 单据-业务变更的第一次变更操作，在变更履历表生成一条记录，并将生成第0次变更单据（变更状态D）
                            if (srcBill != null) {
                                // 检索变更次数
                                // 1.是否存在初始变更记录(currentchangenumber是0)
                                QFilter qFilter1 = new QFilter("srcbillid","=",sourceBillId);
                                QFilter qFilter2 = new QFilter("currentchangenumber","=",0);
                                boolean isExistsZero = QueryServiceHelper.exists("msbd_changeresume",new QFilter[]{qFilter1,qFilter2});
                                // An initial record is written only if none with number 0 exists
                                // for this source id and both version and subversion are "1"; e.g.
                                // version 1.1 with no record proceeds, version 2.1 skips.
                                if(!isExistsZero && "1".equals(srcBill.getString("version")) && "1".equals(srcBill.getString("subversion"))) {
                                    //只有没有生成过初始变更记录且当前版本号为1.1 的才录入初始记录
                                    DynamicObject zeroXBill = (DynamicObject) new CloneUtils(false, true).clone(xBill.getDataEntityType(), xBill);
                                    // Status D hides this bill from the change list, and its
                                    // number is the source billno plus _0, e.g. SO001 becomes
                                    // SO001_0.
                                    zeroXBill.set("changestatus", "D");
                                    zeroXBill.set("changebillno", srcBill.getString("billno") + "_0");
                                    Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[]{zeroXBill});
                                    // The resume record takes the primary key and number from the
                                    // saved zero-th bill, and the business time and creator from
                                    // the current change bill.
                                    if(inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null) {
                                        DynamicObject zeroXBillDO = (DynamicObject) inDBZeroXBill[0];
                                        EntityType changeResumeET = MetadataServiceHelper.getDataEntityType("msbd_changeresume");
                                        DynamicObject changeResumeDO = new DynamicObject(changeResumeET);
                                        changeResumeDO.set("xbillid", zeroXBillDO.getPkValue());
                                        changeResumeDO.set("xbillno", zeroXBillDO.getString("changebillno"));
                                        changeResumeDO.set("xvalidstatus", zeroXBillDO.getString("validstatus"));
                                        changeResumeDO.set("xbillentity", xBill.getDataEntityType().getName());
                                        changeResumeDO.set("xbiztime", xBill.getDate("changebizdate"));
                                        changeResumeDO.set("xcreator", xBill.getDynamicObject("creator"));
                                        changeResumeDO.set("srcbillid", sourceBillId);
                                        changeResumeDO.set("srcbillentity", srcBill.getDataEntityType().getName());
                                        changeResumeDO.set("srcbillno", srcBill.getString("billno"));
                                        changeResumeDO.set("srcbillversion", srcBill.getString("version"));
                                        changeResumeDO.set("srcbillsubversion", srcBill.getString("subversion"));
                                        changeResumeDO.set("changemodel", changeModel.getPkValue());
                                        // Number 0 marks the initial record; the list plugin's
                                        // resume lookup excludes it by requiring a non-zero
                                        // number.
                                        changeResumeDO.set("currentchangenumber", 0);
                                        SaveServiceHelper.save(new DynamicObject[]{changeResumeDO});
                                    }
                                }
                            }
                        }
                    }
                    getOperationResult().setSuccess(true);
                    long endTime = System.currentTimeMillis();
                    long cost = endTime-beginTime;
                    // Metric reporting errors are logged and not rethrown, so they do not fail a
                    // change that has already been saved.
                    try {
                        Map<String, String> labels = new HashMap<>(4);
                        labels.put("entityNumber", bills[0].getDataEntityType().getName());
                        labels.put("dataCount", String.valueOf(bills.length));
                        labels.put("cost", String.valueOf(cost));
                        BizMetricsServiceHelper.bizMetrics("msbd_changemodel_bizchange", TimeServiceHelper.now(), labels,
                            cost);
                    } catch (Exception exception) {
                        logger.error("变更业务可观测指标上报异常", exception);
                    }
                    logger.info("bizchange end :{}, usetime(ms):{}", new Date(endTime), cost);
                    // Later steps receive the change model id, or an empty string when there is
                    // none, and the change-bill entity name through the option.
                    this.getOption().setVariableValue("changemodel", changeModel != null ? changeModel.getPkValue().toString() : "");
                    this.getOption().setVariableValue("xBillEntityID", xBillEntityID);
                }
            }
        }
    }



}
