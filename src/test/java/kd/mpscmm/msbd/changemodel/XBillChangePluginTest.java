/*
 * Drives the change bill pm_xspurorderbill through a form view opened with Host.openBill. It
 * checks how the bill's plug-in sets which fields are enabled by change type, how it marks
 * deleted, modified and added rows, and how it handles attachment rows. It also checks how save,
 * submit, audit and the history and log views are routed. Each test loads the demo records as user
 * 1001, then runs bizchange on a purchase order to create the change bill it opens. ModelPlugin
 * reads the static unenable and noEntries fields, and addModelPlugin registers it on change model
 * 900. setModel saves model 900 at once, and the tests rely on later openBill and clickItem calls
 * seeing that change.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.operate.FormOperate;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/** Editing the demo change bill in its form (XBillChangePlugin) through the stand-in's bill view. */
public class XBillChangePluginTest {
    /**
     * Field keys that ModelPlugin returns under "unenable". A test sets them before opening the
     * bill, and boot clears them.
     */
    static Set<String> unenable = Set.of();
    /**
     * When true, ModelPlugin reports an empty entry map instead of the one built from the model's
     * custom parameter.
     */
    static boolean noEntries;

    /** Change-model plug-in named on the model's pluginentity: the custom parameter's entries (or none). */
    public static class ModelPlugin {
        /**
         * Loads model 900 again on each call, so it sees any change saved through setModel.
         */
        public Map<String, Map<String, String>> getXBillEntryAndOp() {
            return noEntries ? new HashMap<>() : ChangeModelHelper.getXBillEntryAndOpFromCustpama(model());
        }

        /**
         * Ignores the bill and returns only the "unenable" key. That is why
         * openCheckAndEnableStatesByChangeType expects qty to be disabled on its B row.
         */
        public Map<String, Set<String>> getXBillEnablePropertyList(DynamicObject xBill) { return Map.of("unenable", unenable); }
    }

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        // The statics are reset here because static fields outlive each test instance. Without
        // this, a set unenable or noEntries would carry into later tests.
        unenable = Set.of();
        noEntries = false;
    }

    /**
     * Runs bizchange on purchase order srcId, then finds the new change bill by sourcebillid and
     * changestatus "A". The [0] throws if nothing matches; if several match, the first one
     * returned is used.
     */
    static long bizchange(long srcId) {
        assertTrue(OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[]{srcId}, null).isSuccess());
        return (Long) BusinessDataServiceHelper.load("pm_xspurorderbill", "id", new QFilter[]{
            new QFilter("sourcebillid", "=", srcId), new QFilter("changestatus", "=", "A")})[0].getPkValue();
    }

    /**
     * Model 900 from the demo data is the change model the tests configure. Each call loads it
     * again, so edits are seen only after save.
     */
    static DynamicObject model() { return BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel"); }

    static void save(DynamicObject o) { SaveServiceHelper.save(new DynamicObject[]{o}); }

    static void setModel(String field, Object value) {
        DynamicObject m = model();
        m.set(field, value);
        save(m);
    }

    static void addModelPlugin() {
        DynamicObject m = model();
        // get(0) is the row just added only if pluginentity was empty before addNew.
        m.getDynamicObjectCollection("pluginentity").addNew().set("classname", ModelPlugin.class.getName());
        m.getDynamicObjectCollection("pluginentity").get(0).set("pluginenable", true);
        save(m);
    }

    static String types(DynamicObjectCollection rows, String field) {
        // Joins one string field of every row with commas. For example, rows typed C, B, B, A give
        // "C,B,B,A", and an empty collection gives "".
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.joining(","));
    }

    /** The last operation run: its key and enablechangeresume option. */
    static String last(BillView v) {
        // reduce((a, b) -> b) keeps the last key, which is the last operation run only if
        // getOperations keeps insertion order. orElseThrow fails the test when no operation ran.
        FormOperate op = v.getOperations().keySet().stream().reduce((a, b) -> b).orElseThrow();
        return op.getOperateKey() + " " + op.getOption().getVariableValue("enablechangeresume");
    }

    static boolean cancelShown(BillView v, int row) {
        // A null font size on the cancel-delete cell counts as shown; any set font size counts as
        // hidden.
        return ((EntryGrid) v.getControl("xsattentry")).getCellStyle("cancel_xsattrowdelete", row).getFontSize() == null;
    }

    @Test
    void editChangeBillInItsForm() {
        long xId = bizchange(1L);
        BillView v = Host.openBill("pm_xspurorderbill", xId);
        // The change bill's number is the source order's number with "_1" appended.
        assertEquals("PO-2024-0001_1", v.getBillNo());
        v.selectRows("billentry", 0);
        v.clickItem("deleterow");
        v.clickItem("addrow");
        // Index 3 is the added row, because the deleted row 0 stays in the entry as a C row
        // instead of being removed.
        v.getModel().setValue("material", 503L, 3);
        assertTrue(v.clickItem("bar_save").isSuccess());
        // Reloaded from storage so the check covers what save wrote, not just the view's model.
        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(xId, "pm_xspurorderbill").getDynamicObjectCollection("billentry");
        assertEquals("C,B,B,A", types(rows, "entrychangetype"));
        assertEquals(503L, rows.get(3).getDynamicObject("material").getPkValue());
    }

    @Test
    void openCheckAndEnableStatesByChangeType() {
        long xId = bizchange(1L);
        DynamicObject x = BusinessDataServiceHelper.loadSingle(xId, "pm_xspurorderbill");
        DynamicObjectCollection rows = x.getDynamicObjectCollection("billentry");
        // Rows are retyped and saved before opening, so the plug-in sees these types at open: row
        // 0 stays B, row 1 becomes C, and row 2 becomes A with its first plan row C.
        rows.get(1).set("entrychangetype", "C");
        rows.get(2).set("entrychangetype", "A");
        rows.get(2).getDynamicObjectCollection("planentry").get(0).set("planchangetype", "C");
        save(x);
        addModelPlugin();
        // The plug-in must be registered and unenable set before openBill, since qty is expected
        // to be disabled on the B row as the bill opens.
        unenable = Set.of("qty");
        BillView v = Host.openBill("pm_xspurorderbill", xId);
        // header: canenable mappings enabled, other mapped fields disabled; the range follows its enabled start
        assertTrue(v.isEnable("deliverytype") && v.isEnable("startdate") && v.isEnable("periodrange"));
        assertFalse(v.isEnable("billno") || v.isEnable("enddate") || v.isEnable("org"));
        // B: unenable off, enable on, the model plug-in's set off; C: all off; A: untouched
        assertTrue(v.isEnable("price", 0) && v.isEnable("entryperiod", 0));
        assertFalse(v.isEnable("material", 0) || v.isEnable("qty", 0));
        assertFalse(v.isEnable("price", 1) || v.isEnable("material", 1));
        assertTrue(v.isEnable("material", 2) && v.isEnable("qty", 2));
        // row click: the clicked row and the sub-entry rows it shows
        v.getModel().setValue("entrychangetype", "B", 2);
        assertTrue(v.isEnable("planqty", 0));
        v.clickRow("billentry", 2);
        assertFalse(v.isEnable("material", 2));
        assertFalse(v.isEnable("planqty", 0));
        // a change bill without an enabled model is refused; a new one opens
        setModel("enable", "0");
        assertEquals("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。",
            assertThrows(KDBizException.class, () -> Host.openBill("pm_xspurorderbill", xId)).getMessage());
        Host.openBill("pm_xspurorderbill", null);
    }

    @Test
    void modifyAddAndDeleteRows() {
        BillView v = Host.openBill("pm_xspurorderbill", bizchange(1L));
        // The later asserts rely on this collection reflecting each click without a reload.
        DynamicObjectCollection rows = v.getModel().getEntryEntity("billentry");
        // With nothing selected, modifyrow returns null and adds the no-selection tip.
        assertNull(v.clickItem("modifyrow"));
        assertEquals(List.of("请选择分录行。"), v.getTips());
        v.selectRows("billentry", 0, 1);
        v.clickItem("deleterow");
        // Deleting two of the three source rows marks them C instead of removing them.
        assertEquals("C,C,B", types(rows, "entrychangetype"));
        assertFalse(v.isEnable("qty", 0) || v.isEnable("entrychangetype", 1));
        v.selectRows("billentry", 0);
        v.clickItem("modifyrow");
        // modifyrow turns the C row back to B, enabling qty again while material stays locked as
        // on any B row.
        assertEquals("B,C,B", types(rows, "entrychangetype"));
        assertTrue(v.isEnable("qty", 0));
        assertFalse(v.isEnable("material", 0));
        // Row 0 is now B, so a second modifyrow is refused with a tip, which is the second tip
        // collected.
        v.clickItem("modifyrow");
        assertEquals("请选择变更方式为“取消”状态的分录行进行修改操作。", v.getTips().get(1));
        // material on row 2 is enabled by hand so the check after addrow shows the add locked it
        // again.
        v.setEnable(true, 2, "material");
        v.clickItem("addrow");
        assertEquals("B,C,B,A", types(rows, "entrychangetype"));
        // An added row's entrysrcid is its own primary key.
        assertEquals(rows.get(3).getPkValue(), rows.get(3).get("entrysrcid"));
        assertFalse(v.isEnable("material", 2));
        v.selectRows("billentry", 2, 3);
        v.clickItem("deleterow");
        // Rows 2 (B) and 3 (A) have different types, so the delete is refused.
        assertEquals("请选择变更方式相同的分录行。", v.getTips().get(2));
        // With deleteRowNotShowMsg set, the same mixed delete adds no tip and still removes
        // nothing, so there are 3 tips and 4 rows.
        v.getPageCache().put("deleteRowNotShowMsg", "true");
        v.clickItem("deleterow");
        assertEquals(3, v.getTips().size());
        assertEquals(4, rows.size());
        v.selectRows("billentry", 3);
        v.clickItem("deleterow");
        // An A row is removed outright instead of being marked C.
        assertEquals("B,C,B", types(rows, "entrychangetype"));
    }

    @Test
    void attachmentRows() {
        BillView v = Host.openBill("pm_xspurorderbill", bizchange(1L));
        // row 0: the source's attachment copied by bizchange (type "")
        assertFalse(v.isEnable("xsattachment", 0));
        assertFalse(cancelShown(v, 0));
        // A new attachment row is typed A and is editable.
        v.clickItem("newentry_xsattentry");
        assertEquals("A", v.getModel().getValue("xsattchangetype", 1));
        assertTrue(v.isEnable("xsattachment", 1));
        v.getModel().setValue("xsattachment", List.of(801L), 1);
        assertEquals("技术协议.pdf", v.getModel().getValue("xsattachname", 1));
        // The uploader is filled with the current user, who was set to 1001 in boot.
        assertEquals(1001L, ((DynamicObject) v.getModel().getValue("xsuploader", 1)).getPkValue());
        v.getModel().setValue("xsattachment", null, 1);
        assertNull(v.getModel().getValue("xsattachname", 1));
        assertNull(v.getModel().getValue("xsuploadtime", 1));
        v.selectRows("xsattentry", 0, 1);
        v.clickItem("deleteentry_xsattentry");
        // Row 1 (type A) is removed, and row 0 (copied, type "") is kept as C with its cancel
        // button shown.
        assertEquals("C", types(v.getModel().getEntryEntity("xsattentry"), "xsattchangetype"));
        assertTrue(cancelShown(v, 0));
        // Both values of AUDIT_BIZVALID_SAME_TX are tried. Each round retypes row 0 to C and
        // clicks it so that the cancel button acts on a C row. Cancelling restores the row to ""
        // and hides the button.
        for (String sameTx : new String[]{"false", "true"}) {
            MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX, sameTx, null);
            v.getModel().setValue("xsattchangetype", "C", 0);
            v.clickRow("xsattentry", 0);
            assertTrue(v.clickItem("cancel_xsattrowdelete").isSuccess());
            assertEquals("", v.getModel().getValue("xsattchangetype", 0), sameTx);
            assertFalse(cancelShown(v, 0));
        }
        // With enabledelatt false, the delete is refused with a tip and row 0 keeps type "".
        setModel("enabledelatt", false);
        v.selectRows("xsattentry", 0);
        v.clickItem("deleteentry_xsattentry");
        assertEquals(List.of("变更方案中设置不允许删除附件，请检查。"), v.getTips());
        assertEquals("", v.getModel().getValue("xsattchangetype", 0));
    }

    @Test
    void operationsAndViews() {
        long xId = bizchange(1L);
        BillView v = Host.openBill("pm_xspurorderbill", xId);
        assertTrue(v.clickItem("bar_save").isSuccess());
        assertEquals("save true", last(v));
        // Save records enablechangeresume as "true" in the page cache.
        assertEquals("true", v.getPageCache().get("enablechangeresume"));
        v.getPageCache().put("enablechangeresume", "false");
        assertTrue(v.clickItem("bar_submit").isSuccess());
        // After the cache is set to "false", submit carries false.
        assertEquals("submit false", last(v));
        v.getFormShowParameter().setCustomParam("enablechangeresume", "true");
        setModel("updatetype", "auto");
        // The form's custom param is set to "true" and the model is switched to update type auto
        // before audit. The audit's last operation then carries true although the cache was last
        // set to "false".
        assertTrue(v.clickItem("bar_audit").isSuccess());
        // audit under an "auto" model runs bizvalid (with the form's flag)
        assertEquals("bizvalid true", last(v));
        assertTrue(v.getOperations().values().stream().allMatch(r -> r.isSuccess()));
        // same transaction: audit alone
        MsbdDbParamServiceHelper.updateParam(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX, "true", null);
        BillView v2 = Host.openBill("pm_xspurorderbill", bizchange(2L));
        v2.clickItem("bar_submit");
        assertTrue(v2.clickItem("bar_audit").isSuccess());
        assertEquals("audit true", last(v2));
        // history and log views
        assertNull(v2.clickItem("bar_bizchangeresume"));
        assertNull(v2.clickItem("bar_bizchangelog"));
        assertEquals(List.of("没有实际录入变更数据，暂未记录变更履历信息。", "没有实际录入变更数据，暂未记录日志。"), v2.getTips());
        // A history record and a log record are imported for bill v (xId), so its two views open.
        Host.importRecords("{\"msbd_changeresume\": [{\"xbillid\": " + xId + ", \"srcbillid\": 1, \"srcbillno\": \"PO-2024-0001\", \"currentchangenumber\": 1}],"
            + "\"plat_xbilllog\": [{\"xbillid\": " + xId + ", \"xmdjson_tag\": \"[1]\"}]}");
        assertTrue(v.clickItem("bar_bizchangeresume").isSuccess());
        assertTrue(v.clickItem("bar_bizchangelog").isSuccess());
        for (FormShowParameter f : v.getShownForms()) {
            assertEquals(ShowType.MainNewTabPage, f.getOpenStyle().getShowType());
        }
        // Shown forms are listed in click order: the history view first, then the log.
        FormShowParameter resume = v.getShownForms().get(0), log = v.getShownForms().get(1);
        assertEquals("msbd_changeresumeform VIEW", resume.getFormId() + " " + resume.getStatus());
        assertEquals(Map.of("srcbillid", 1L, "srcbillno", "PO-2024-0001", "xbillid", xId), resume.getCustomParams());
        // The log form gets the record's xmdjson_tag as its mdlog parameter.
        assertEquals("plat_xbilllogshow [1]", log.getFormId() + " " + log.getCustomParam("mdlog"));
        // no enabled model: bill operations are cancelled with the tip
        setModel("enable", "0");
        // Once the model is disabled, save is cancelled and returns null, and its tip is the first
        // one collected.
        assertNull(v.clickItem("bar_save"));
        assertEquals("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。", v.getTips().get(0));
    }

    @Test
    void defaultEntryMapWhenModelPluginGivesNoEntries() {
        // With the plug-in's map empty, a new bill still gets one row-click listener on billentry,
        // and modifyrow still asks for a selection.
        addModelPlugin();
        noEntries = true;
        BillView v = Host.openBill("pm_xspurorderbill", null);
        assertEquals(1, ((EntryGrid) v.getControl("billentry")).getRowClickListeners().size());
        assertNull(v.clickItem("modifyrow"));
        assertEquals(List.of("请选择分录行。"), v.getTips());
    }
}
