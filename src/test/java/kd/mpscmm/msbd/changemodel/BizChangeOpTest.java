package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;

/** Operation bizchange on pm_purorderbill (SrcBillBizChangeOp, its validator, generateXBilll). */
public class BizChangeOpTest {
    static final List<String> CALLS = new ArrayList<>();

    /** Change-model plug-in named on the model's pluginentity in {@link #modelPluginsRun()}. */
    public static class Plugin {
        public Map<String, Map<String, String>> getXBillEntryAndOp() {
            return Map.of("billentry", Map.of("entity", "billentry", "changetype", "entrychangetype", "srcid", "entrysrcid"));
        }
        public void beforeSrcBillChange(DynamicObject bill) { CALLS.add("before " + bill.getDataEntityType().getName()); }
        public void afterSrcBillChange(DynamicObject bill) { CALLS.add("after " + bill.getDataEntityType().getName()); }
        public void afterSrcBillChange4X(DynamicObject xBill) {
            CALLS.add("after4X " + xBill.getDataEntityType().getName());
            xBill.set("location", "plug-in");
        }
    }

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        CALLS.clear();
    }

    static OperationResult bizchange(Object... ids) {
        return OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", ids, null);
    }

    static DynamicObject[] xBills(long srcId, String changeStatus) {
        return BusinessDataServiceHelper.load("pm_xspurorderbill", "id", new QFilter[]{
            new QFilter("sourcebillid", "=", srcId), new QFilter("changestatus", "=", changeStatus)});
    }

    static DynamicObject[] resumes(long srcId) {
        return BusinessDataServiceHelper.load("msbd_changeresume", "id", new QFilter("srcbillid", "=", srcId).toArray());
    }

    static void set(String entity, long id, String field, Object value) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
        o.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    static String errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().filter(i -> "Error".equals(i.getLevel()))
            .map(i -> i.getPkValue() + ":" + i.getMessage()).sorted().collect(Collectors.joining("|"));
    }

    @Test
    void bizChangeGeneratesChangeBill() {
        OperationResult r = bizchange(1L, 2L);
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(List.of(1L, 2L), r.getSuccessPkIds());

        DynamicObject x = xBills(1L, "A")[0];
        assertEquals("PO-2024-0001_1", x.getString("changebillno"));
        assertEquals("A", x.getString("billstatus"));
        assertEquals("A", x.getString("validstatus"));
        assertEquals("pm_purorderbill", x.getString("sourcebillentity"));
        assertEquals(1001L, x.getDynamicObject("creator").getLong("id"));
        assertEquals(1001L, x.getDynamicObject("modifier").getLong("id"));
        assertEquals(711L, x.getDynamicObject("billtype").getLong("id"));      // PO-STD has no row: default type
        assertEquals(712L, xBills(2L, "A")[0].getDynamicObject("billtype").getLong("id")); // PO-CSG -> model row
        assertEquals("分两批送货，送货前一天电话联系仓库。", x.getString("remark_tag"));
        assertEquals(2, x.getDynamicObjectCollection("followers").size());
        assertEquals(3460, x.getBigDecimal("totalamount").intValue());
        DynamicObject row = x.getDynamicObjectCollection("billentry").get(0);
        assertEquals("B", row.getString("entrychangetype"));
        assertEquals(11L, row.getLong("entrysrcid"));
        assertEquals(501L, row.getDynamicObject("material").getLong("id"));
        assertNull(row.get("profitcenter"));
        assertEquals(112L, row.getDynamicObjectCollection("planentry").get(1).getLong("plansrcid"));

        DynamicObject att = x.getDynamicObjectCollection("xsattentry").get(0);
        assertEquals("技术协议.pdf", att.getString("xsattachname"));
        assertEquals("rc-upload-801", att.getString("xsattachmentuid"));
        assertEquals("双方签字版", att.getString("srcattachcomment"));
        assertEquals(1002L, att.getDynamicObject("xsuploader").getLong("id"));
        assertEquals(1709258400000L, att.getDate("xsuploadtime").getTime());
        Object newAttId = att.getDynamicObjectCollection("xsattachment").get(0).getDynamicObject("fbasedataid").getPkValue();
        assertEquals("技术协议.pdf", BusinessDataServiceHelper.loadSingle(newAttId, "bd_attachment").getString("name"));

        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill").getString("changestatus"));
        DynamicObject zero = xBills(1L, "D")[0];
        assertEquals("PO-2024-0001_0", zero.getString("changebillno"));
        DynamicObject resume = resumes(1L)[0];
        assertEquals(0, resume.getInt("currentchangenumber"));
        assertEquals(zero.getPkValue(), resume.getLong("xbillid"));
        assertEquals("PO-2024-0001_0", resume.getString("xbillno"));
        assertEquals("pm_xspurorderbill", resume.getString("xbillentity"));
        assertEquals(900L, resume.getDynamicObject("changemodel").getLong("id"));
    }

    @Test
    void zeroCopyAndResumeOnlyOnFirstChangeAtVersionOneOne() {
        OperateOption noResume = OperateOption.create();                  // as the list plug-in passes it
        noResume.setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "false");
        assertTrue(OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[]{1L}, noResume).isSuccess());
        assertEquals(0, xBills(1L, "D").length + resumes(1L).length);
        set("pm_purorderbill", 1L, "changestatus", "C");                // change made effective
        assertTrue(bizchange(1L).isSuccess());
        set("pm_purorderbill", 1L, "changestatus", "C");
        set("pm_purorderbill", 2L, "version", "2");
        set("plat_changemodel", 900L, "isnotupdateversion", true);
        OperationResult r = bizchange(1L, 2L);
        assertTrue(r.isSuccess(), r.toString());
        assertEquals(3, xBills(1L, "A").length);
        assertEquals(1, xBills(1L, "D").length);
        assertEquals(1, resumes(1L).length);
        assertEquals(0, xBills(2L, "D").length);
        assertEquals(0, resumes(2L).length);
        assertEquals("PO-2024-0002_2_1", xBills(2L, "A")[0].getString("changebillno"));
    }

    @Test
    void refusals() {
        Host.importRecords("{\"pm_purorderbill\": ["
            + "{\"id\": 3, \"billno\": \"PO-3\", \"billstatus\": \"B\", \"changestatus\": \"A\", \"org\": 100, \"billtype\": 701},"
            + "{\"id\": 4, \"billno\": \"PO-4\", \"billstatus\": \"C\", \"changestatus\": \"B\", \"org\": 100, \"billtype\": 701},"
            + "{\"id\": 5, \"billno\": \"PO-5\", \"billstatus\": \"B\", \"changestatus\": \"A\", \"org\": 100, \"billtype\": 701}]}");
        // not audited and already changing: each bill checked, the good one still goes through
        OperationResult r = bizchange(3L, 4L, 5L, 1L);
        assertEquals("3:请选择已审核数据进行变更操作。|4:不能选择正在变更的数据进行变更操作。|5:请选择已审核数据进行变更操作。", errors(r));
        assertEquals(1, xBills(1L, "A").length);
        assertEquals(0, xBills(3L, "A").length + xBills(4L, "A").length + xBills(5L, "A").length);
        assertEquals("B", BusinessDataServiceHelper.loadSingle(3L, "pm_purorderbill").getString("billstatus"));

        // outside the data range: the generic message, then the model's range description
        set("plat_changemodel", 900L, "areaconditionjson_tag",
            "{\"filterRow\": [{\"fieldName\": \"billtype.number\", \"compareType\": \"=\", \"value\": \"PO-STD\"}]}");
        assertEquals("2:不符合变更条件，请检查变更方案的“数据范围”设置。", errors(bizchange(2L)));
        set("plat_changemodel", 900L, "mul_areaconditiondesc", "只有标准采购订单可以变更");
        assertEquals("2:只有标准采购订单可以变更", errors(bizchange(2L)));
        assertEquals(0, xBills(2L, "A").length);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(2L, "pm_purorderbill").getString("changestatus"));

        // no enabled model
        set("plat_changemodel", 900L, "enable", "0");
        r = bizchange(2L);
        assertEquals("2:当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。", errors(r));
        assertEquals(0, xBills(2L, "A").length);
    }

    @Test
    void modelPluginsRun() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel");
        DynamicObject p = model.getDynamicObjectCollection("pluginentity").addNew();
        p.set("pluginenable", true);
        p.set("classname", Plugin.class.getName());
        SaveServiceHelper.save(new DynamicObject[]{model});
        assertTrue(bizchange(1L).isSuccess());
        assertTrue(CALLS.contains("before pm_purorderbill"), CALLS.toString());
        assertTrue(CALLS.contains("after pm_purorderbill"), CALLS.toString());
        assertTrue(CALLS.contains("after4X pm_xspurorderbill"), CALLS.toString());
        DynamicObject x = xBills(1L, "A")[0];
        assertEquals("plug-in", x.getString("location"));
        assertEquals(3, x.getDynamicObjectCollection("billentry").size());
        assertEquals(0, x.getDynamicObjectCollection("billentry").get(0).getDynamicObjectCollection("planentry").size());
    }
}
