/*
 * Drives the change-bill list of pm_xspurorderbill through a ListView opened after bizchange on
 * purchase orders 1 and 2. x1 and x2 are the first two rows shown. run() selects rows, clears tips
 * and invokes an operation, reporting "cancelled" when the call returns null. ops() and the
 * shown-form list record what the list actually ran or opened. Change model 900 is edited through
 * its save operation to switch enable and updatetype between scenarios.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/** The change bill list (XBillChangeListPlugin) through the stand-in's list view. */
public class XBillChangeListPluginTest {
    ListView list;
    Object x1, x2;

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        assertTrue(OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[]{1L, 2L}, null).isSuccess());
        list = Host.openList("pm_xspurorderbill");
        x1 = list.getRows().get(0).getPkValue();
        // The two listed rows are the change bills made by bizchange.
        x2 = list.getRows().get(1).getPkValue();
    }

    static void model(String field, Object value) {
        DynamicObject m = BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel");
        m.set(field, value);
        // Saves through the save operation rather than a direct data save.
        OperationServiceHelper.executeOperate("save", "plat_changemodel", new DynamicObject[]{m}, null);
    }

    List<String> ops() {
        List<String> keys = new ArrayList<>();
        // Collects the key of each recorded operation, in the order the map's key set yields them.
        list.getOperations().keySet().forEach(o -> keys.add(o.getOperateKey()));
        return keys;
    }

    String run(String key, Object... pks) {
        list.selectRows(pks);
        list.getTips().clear();
        // A null result means the operation was cancelled before running, with any reason left in
        // the tips.
        return list.invokeOperation(key) == null ? "cancelled" : "ran";
    }

    String status(Object pk, String entity, String field) {
        return BusinessDataServiceHelper.loadSingle(pk, entity).getString(field);
    }

    @Test
    void auditUnderAutoModelMakesTheChangeEffective() {
        // Four change bills are stored but the list shows two, and neither listed row has status
        // D.
        assertEquals(4, BusinessDataServiceHelper.load("pm_xspurorderbill", "id", null).length);
        assertEquals(2, list.getRows().size());
        assertTrue(list.getRows().stream().noneMatch(r -> "D".equals(r.getString("changestatus"))));
        model("updatetype", "auto");
        DynamicObject x = BusinessDataServiceHelper.loadSingle(x1, "pm_xspurorderbill");
        x.set("deliverytype", "2");
        assertTrue(OperationServiceHelper.executeOperate("save", "pm_xspurorderbill", new DynamicObject[]{x}, null).isSuccess());
        run("submit", x1);
        run("audit", x1);
        // Under updatetype auto, the audit is followed by a bizvalid the list runs itself, so
        // three operations are recorded.
        assertEquals(List.of("submit", "audit", "bizvalid"), ops());
        assertEquals("C", status(x1, "pm_xspurorderbill", "billstatus"));
        // bizvalid copied the edited deliverytype back to source bill 1.
        assertEquals("2", status(1L, "pm_purorderbill", "deliverytype"));
    }

    @Test
    void operationsNeedAnEnabledModelAndCarryTheResumeFlag() {
        model("enable", "0");
        // With the model disabled, submit is cancelled with a tip, and x1 keeps billstatus A.
        assertEquals("cancelled", run("submit", x1, x2));
        assertEquals(List.of("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。"), list.getTips());
        assertEquals("A", status(x1, "pm_xspurorderbill", "billstatus"));
        model("enable", "1");
        run("submit", x1);
        run("bizchangeresume", x1);
        list.getPageCache().put("enablechangeresume", "false");
        run("unsubmit", x1);
        list.getFormShowParameter().setCustomParam("enablechangeresume", "custom");
        run("submit", x1);
        List<String> flags = new ArrayList<>();
        for (FormOperate o : list.getOperations().keySet()) flags.add(o.getOption().getVariableValue("enablechangeresume"));
        assertEquals(List.of("submit", "bizchangeresume", "unsubmit", "submit"), ops());
        // submit carries "true" by default and bizchangeresume carries no value. After the page
        // cache is set to "false", unsubmit carries it. The custom parameter then wins over that
        // page cache value on the last submit.
        assertEquals(java.util.Arrays.asList("true", null, "false", "custom"), flags);
    }

    @Test
    void autoModelAuditsOneRowAndRunsBizvalidOnlyOutsideTheAuditTx() {
        run("submit", x1, x2);
        model("updatetype", "auto");
        // Under updatetype auto, auditing two rows is cancelled with a tip and x2 stays submitted
        // (B).
        assertEquals("cancelled", run("audit", x1, x2));
        assertEquals(List.of("当前变更单据使用的变更方案设置为“审核即生效”，只能选择一条记录进行审核，请重新选择。"), list.getTips());
        assertEquals("B", status(x2, "pm_xspurorderbill", "billstatus"));
        MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX, "true", null);
        // With AUDIT_BIZVALID_SAME_TX true, the list runs no separate bizvalid after this audit,
        // so only submit and two audits are recorded.
        run("audit", x1);
        MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX, "false", null);
        model("updatetype", "manual");
        run("audit", x2);
        assertEquals(List.of("submit", "audit", "audit"), ops());
        // Source bill 1 keeps changestatus B after both audits.
        assertEquals("B", status(1L, "pm_purorderbill", "changestatus"));
        assertEquals("C", status(x2, "pm_xspurorderbill", "billstatus"));
    }

    @Test
    void resumeAndLogOpenOneBillOrTip() {
        // Without stored resume or log records, each operation only leaves a tip.
        assertEquals("没有实际录入变更数据，暂未记录变更履历信息。", tipOf("bizchangeresume", x1));
        assertEquals("没有实际录入变更数据，暂未记录日志。", tipOf("bizchangelog", x1));
        Host.importRecords("{\"msbd_changeresume\": [{\"xbillid\": " + x1 + ", \"srcbillid\": 1, \"srcbillno\": \"PO-2024-0001\", \"currentchangenumber\": 1}]}");
        run("bizchangeresume", x1);
        FormShowParameter resume = list.getShownForms().get(0);
        assertEquals("msbd_changeresumeform", resume.getFormId());
        assertEquals(OperationStatus.VIEW, resume.getStatus());
        assertEquals(ShowType.MainNewTabPage, resume.getOpenStyle().getShowType());
        // The resume form receives the source bill id, the source bill number and the change bill
        // id, in that order.
        assertEquals(List.of(1L, "PO-2024-0001", x1), new ArrayList<>(resume.getCustomParams().values()));
        run("bizchangeresume", x1, x2);
        // Resume is limited to one selected bill, so a two-row selection only gives a tip.
        assertEquals(List.of("仅支持单张单据查看变更履历，请选择1张单据。"), list.getTips());
        Host.importRecords("{\"plat_xbilllog\": [{\"xbillid\": " + x1 + ", \"xmdjson_tag\": \"[{}]\"}]}");
        run("bizchangelog", x1);
        assertEquals("plat_xbilllogshow", list.getShownForms().get(1).getFormId());
        // A single selected bill opens the log viewer with that bill's stored xmdjson as mdlog.
        assertEquals("[{}]", list.getShownForms().get(1).getCustomParam("mdlog"));
        run("bizchangelog", x1, x2);
        ListShowParameter logs = (ListShowParameter) list.getShownForms().get(2);
        assertEquals("plat_xbilllog", logs.getBillFormId());
        // Several selected bills open the plat_xbilllog list, passing their ids joined by commas.
        assertEquals(x1 + "," + x2, logs.getCustomParam("xbillid"));
    }

    String tipOf(String key, Object pk) {
        run(key, pk);
        return list.getTips().get(0);
    }
}
