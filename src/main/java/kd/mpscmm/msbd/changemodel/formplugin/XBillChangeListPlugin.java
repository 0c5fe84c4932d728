/*
 * Runs the list of change bills. It hides rows whose changestatus is D. It blocks submit,
 * unsubmit, audit, unaudit and bizvalid when the bill's entity has no change model, and it passes
 * an enable-change-resume flag to those operations through the operation option. After a
 * successful audit with an auto change model, it triggers bizvalid from the view when audit and
 * bizvalid are set not to share one transaction. After bizchangeresume or bizchangelog runs, the
 * keys that succeeded decide whether a resume form, a log list or a log viewer opens, or a tip is
 * shown.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description: 变更单据列表插件<br>实现以下功能：
 *  <p>1.过滤变更是撤销的单据</p>
 *  <p>2.提交、撤销提交、审核、反审核、业务验证功能：</p>
 *  <p>    根据存在设置为审核即“变更方案”来限制用户的变更操作</p>
 */
@SdkDeprecated
public class XBillChangeListPlugin extends AbstractListPlugin {
    
    /**
     * Appends a condition to the list's own filter list, so every query of this list leaves out
     * change bills with changestatus D, such as the zero-th bill that SrcBillBizChangeOp saves on
     * a source bill's first change.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 过滤变更状态为D的单据
        List<QFilter> listFilter = e.getQFilters();
        QFilter f = new QFilter("changestatus", "!=", "D");
        listFilter.add(f);
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to FormOperate to read the operation key, entity id and option, which
        // the checks below use.
        FormOperate operate = (FormOperate) args.getSource();
        ListSelectedRowCollection listSelectRows = args.getListSelectedData();
        // A null or empty selection ends the method here, before both the change-model check and
        // the batch audit check.
        if(isListSelectedDataNull(listSelectRows))
            return;
        if(listSelectRows.size() > 0){
            switch(operate.getOperateKey()){
                case "submit":
                case "unsubmit":
                case "audit":
                case "unaudit":
                case "bizvalid":
                    //检查是否设置“变更方案”，没有设置则不允许操作，提醒用户设置变更方案
                    if(!CommonUtils.isNull(operate.getEntityId())){
                        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
                        if(changeModel == null){
                            // With no change model the operation is cancelled and break leaves the
                            // switch, so no flag is written to the option.
                            getView().showTipNotification(ResManager.loadKDString(
                                    "当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。",
                                    "SrcBillBizChangeOpValidator_2", 
                                    "mpscmm-msbd-changemodel", 
                                    new Object[0]));
                            args.setCancel(true);
                            break;
                        }
                    }
                    FormShowParameter showParameter = getView().getFormShowParameter();
                    // The flag is resolved in order: custom parameter given when the list was
                    // opened, then the page cache, then the default "true", which is put in the
                    // cache so later operations on this page reuse it; e.g. no parameter and an
                    // empty cache yield "true".
                    String enableChangeResume = (String) showParameter.getCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                    if(CommonUtils.isNull(enableChangeResume)) {
                        enableChangeResume = this.getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                        if(CommonUtils.isNull(enableChangeResume)) {
                            enableChangeResume = "true";
                            this.getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                        }
                    }
                    // The resolved value reaches the server-side operation as an option variable
                    // under the same key, where SrcBillBizChangeOp-style plugins read it with a
                    // "true" default.
                    operate.getOption().setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                    break;
                default:break;
            }
        }
        // This check runs after the switch, even when the operation was already cancelled there:
        // with more than one selected key and a change model whose updatetype is auto, audit is
        // cancelled, so such bills must be audited one at a time.
        if(operate.getOperateKey().equals("audit") && !isListSelectedDataNull(listSelectRows) && listSelectRows.getPrimaryKeyValues().length > 1) {
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
            if(changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
                getView().showTipNotification(ResManager.loadKDString(
                        "当前变更单据使用的变更方案设置为“审核即生效”，只能选择一条记录进行审核，请重新选择。",
                        "XBillChangeListPlugin_0", 
                        "mpscmm-msbd-changemodel", 
                        new Object[0]));
                args.setCancel(true);
            }
        }
        
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // When audit and bizvalid may not share one transaction, bizvalid is invoked as a separate
        // operation only after a successful audit whose change model has updatetype auto; with the
        // parameter on, nothing is invoked here.
        if(!MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX)) {
            if ("audit".equalsIgnoreCase(args.getOperateKey())) {
                if (args.getOperationResult().isSuccess()) {
                    DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
                    if(changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
                        getView().invokeOperation("bizvalid");
                    }
                }
            }
        }
        // Only keys that passed the operation count: more than one shows a tip, exactly one opens
        // the resume form, and zero does nothing.
        if (operate.getOperateKey().equals("bizchangeresume")) {
            // 查看变更履历
            List<Object> successBillIds = args.getOperationResult().getSuccessPkIds();
            if (successBillIds.size() > 1) {
                getView().showTipNotification(ResManager.loadKDString(
                        "仅支持单张单据查看变更履历，请选择1张单据。",
                        "SrcBillChangeListPlugin_3",
                        "mpscmm-msbd-changemodel",
                        new Object[0]));
            }
            else if (successBillIds.size() == 1){
                long xBillID = (long)successBillIds.get(0);
                QFilter qFilter = new QFilter("xbillid","=",xBillID);
                QFilter qFilter2 = new QFilter("currentchangenumber","!=",0);//只查询变更次数不为0的履历记录
                // Records with change number 0 are excluded, so the initial record saved on a
                // source bill's first change never opens the form; no match shows a tip instead.
                DynamicObject changeRecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume", new QFilter[]{qFilter,qFilter2});
                if (changeRecord != null) {
                    FormShowParameter changeResume = new FormShowParameter();
                    changeResume.setFormId("msbd_changeresumeform");
                    changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    changeResume.setStatus(OperationStatus.VIEW);
                    // The resume form is opened read-only in a new main tab and receives the
                    // source bill id and number from the record plus the change bill id.
                    changeResume.setCustomParam("srcbillid",changeRecord.get("srcbillid"));
                    changeResume.setCustomParam("srcbillno",changeRecord.get("srcbillno"));
                    changeResume.setCustomParam("xbillid",xBillID);
                    getView().showForm(changeResume);
                }else {
                    getView().showTipNotification(ResManager.loadKDString(
                            "没有实际录入变更数据，暂未记录变更履历信息。",
                            "XBillChangeListPlugin_2",
                            "mpscmm-msbd-changemodel",
                            new Object[0]));
                }
            }
        }else if (operate.getOperateKey().equals("bizchangelog")) {
            List<Object> successBillIds = args.getOperationResult().getSuccessPkIds();
            if (successBillIds.size() >0) {
                // The log entity defaults to plat_xbilllog and is replaced by the primary key of
                // the change model's xbilllog when the model of the list's bill form names one.
                String xBillLogKey = "plat_xbilllog";
                String xBillEntity = ((IListView)this.getView()).getBillFormId();
                DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
                if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null){
                    xBillLogKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
                }
                if (successBillIds.size() > 1) {
                    // Several keys are joined with commas and the trailing comma is cut off, e.g.
                    // keys 11 and 12 give "11,12", passed as the xbillid parameter of a log list.
                    StringBuilder billid = new StringBuilder();
                    for(Object listSelectedRow : successBillIds){
                        billid.append(listSelectedRow).append(',');
                    }
                    ListShowParameter fsp = new ListShowParameter();
                    fsp.setBillFormId(xBillLogKey);
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    fsp.setCustomParam("xbillid",billid.substring(0,billid.length()-1));
                    this.getView().showForm(fsp);
                } else if (successBillIds.size() == 1) {
                    long xBillID = (long) successBillIds.get(0);
                    QFilter qf = new QFilter("xbillid", "=", xBillID);
                    // For a single key, the log record's xmdjson_tag content is shown in the log
                    // viewer; a record with empty content opens nothing and shows no tip, while a
                    // missing record shows the tip.
                    DynamicObject xBillLog = BusinessDataServiceHelper.loadSingleFromCache(xBillLogKey, new QFilter[]{qf});
                    if (!CommonUtils.isNull(xBillLog)) {
                        String mdJson = xBillLog.getString("xmdjson_tag");
                        if (!CommonUtils.isNull(mdJson)) {
                            FormShowParameter fsp = new FormShowParameter();
                            fsp.setFormId("plat_xbilllogshow");
                            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            fsp.setCaption("");
                            fsp.setCustomParam("mdlog", mdJson);
                            this.getView().showForm(fsp);
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString(
                                "没有实际录入变更数据，暂未记录日志。",
                                "XBillChangeListPlugin_1",
                                "mpscmm-msbd-changemodel",
                                new Object[0]));
                    }
                }
            }
        }
    }
    
    /**
     * Returns true when the selection is null or has no rows, which callers treat as nothing to
     * check or act on.
     */
    private boolean isListSelectedDataNull(ListSelectedRowCollection listSelectRows){
        if(listSelectRows != null && listSelectRows.size() >= 1)
            return false;
        return true;
    }
    

}
