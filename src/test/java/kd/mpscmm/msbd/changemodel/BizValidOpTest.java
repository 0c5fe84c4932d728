/*
 * Runs the bizvalid operation end to end against the demo records. Each test first runs bizchange
 * on a purchase order to get a change bill in status A, then may edit and save that bill or change
 * model 900. It then runs bizvalid and reads back the source order, its panel attachments, the
 * change resume and the change log. The change model is shared state: setModel and
 * setCustomAttachKeys load it fresh, change it and save at once, so later bizchange and bizvalid
 * calls in the same test see the new setting. bizvalid is given only the primary key, so edits to
 * a change bill must be saved before it runs.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Operation bizvalid on pm_xspurorderbill makes a change bill (made by bizchange, then edited) effective. */
public class BizValidOpTest {

    @BeforeEach
    void boot() {
        Host.boot();
        // Demo data holds source orders 1 and 2, change model 900 and the users, materials and
        // attachments the tests load by id.
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        FileServiceFactory.getAttachmentFileService().upload("/x/报价单.xlsx", new ByteArrayInputStream("xlsx".getBytes()));
    }

    @Test
    void bizvalidWritesChangeBackToSource() {
        DynamicObject x = bizchange(1L);
        Host.importRecords("{\"msbd_changeresume\":[{\"srcbillid\":1,\"xbillid\":" + x.getPkValue() + ",\"xvalidstatus\":\"A\",\"currentchangenumber\":1}],"
            + "\"bd_attachment\":[{\"id\":802,\"uid\":\"rc-upload-802\",\"name\":\"报价单.xlsx\",\"size\":4,\"url\":\"/x/报价单.xlsx\"}]}");
        x.set("remark", "一次送货");
        x.set("remark_tag", "一次送货，送货前电话联系。");
        // Drops the first follower; afterwards the source must keep only user 1003.
        x.getDynamicObjectCollection("followers").remove(0);
        DynamicObjectCollection rows = x.getDynamicObjectCollection("billentry");
        rows.get(0).set("qty", 120);
        rows.get(0).getDynamicObjectCollection("planentry").get(0).set("planqty", 80);
        rows.get(0).getDynamicObjectCollection("planentry").get(1).set("planchangetype", "C");
        rows.get(1).set("entrychangetype", "C");
        DynamicObject added = addRow(x);
        DynamicObjectCollection atts = x.getDynamicObjectCollection("xsattentry");
        atts.get(0).set("xsattchangetype", "C");
        DynamicObject att = atts.addNew();
        att.set("xsattchangetype", "A");
        att.set("xsattachname", "报价单.xlsx");
        att.set("xsuploader", BusinessDataServiceHelper.loadSingle(1003L, "bos_user"));
        att.set("xsuploadtime", new Date(1700000000000L));
        att.getDynamicObjectCollection("xsattachment").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(802L, "bd_attachment"));
        SaveServiceHelper.save(new DynamicObject[]{x});
        Host.setCurrentUser(1002L);

        assertTrue(bizvalid(x).isSuccess());
        DynamicObject po = BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill");
        // Version goes from 1 to 2, subversion restarts at 1, changestatus becomes C, and the
        // changer is 1001, not the 1002 who ran bizvalid.
        assertEquals("2/1/C/1001", po.getString("version") + "/" + po.getString("subversion") + "/" + po.getString("changestatus") + "/" + po.getLong("changer_id"));
        assertNotNull(po.getDate("changedate"));
        assertEquals("一次送货，送货前电话联系。", po.getString("remark_tag"));
        assertEquals(List.of(1003L), po.getDynamicObjectCollection("followers").stream().map(f -> f.getLong("fbasedataid_id")).toList());
        // rows: id/material/qty/sub-rows' planqty
        List<String> srcRows = po.getDynamicObjectCollection("billentry").stream().map(r -> r.getLong("id") + "/" + r.getLong("material_id") + "/"
            + r.getBigDecimal("qty").intValue() + r.getDynamicObjectCollection("planentry").stream().map(p -> "/" + p.getBigDecimal("planqty").intValue()).toList()).toList();
        // Each entry reads id/material/qty then plan quantities: row 11 keeps material 501 with
        // qty 120 and one plan row of 80, row 13 is unchanged, and the added row takes the
        // change-bill row's primary key as its source id, with material 503, qty 7 and no plan
        // rows.
        assertEquals(List.of("11/501/120[/80]", "13/503/50[/50]", added.getPkValue() + "/503/7[]"), srcRows);
        assertEquals("B", BusinessDataServiceHelper.loadSingle("msbd_changeresume", "xvalidstatus",
            new QFilter[]{new QFilter("xbillid", "=", x.getPkValue())}).getString("xvalidstatus"));
        // The attachment row marked C is gone from the source panel, leaving only the newly added
        // file.
        List<Map<String, Object>> srcAtts = AttachmentServiceHelper.getAttachments("pm_purorderbill", 1L, "attachmentpanel");
        assertEquals(1, srcAtts.size());
        assertEquals("报价单.xlsx", srcAtts.get(0).get("name"));
        // Looks the source attachment up by its uid, stored as fnumber, to read the creator and
        // creation time written back.
        assertArrayEquals(new Object[]{1003L, 1700000000000L}, DB.query(DBRoute.of("sys"), "select FCREATEMEN, FCREATETIME from T_BAS_ATTACHMENT where fnumber = ?",
            new Object[]{srcAtts.get(0).get("uid")}, rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getTimestamp(2).getTime()} : null));
    }

    @Test
    void versionRules() {
        // With isnotupdateversion true, only the subversion moves: version stays 1 and subversion
        // becomes 2.
        setModel("isnotupdateversion", true);
        DynamicObject x = bizchange(1L);
        assertTrue(bizvalid(x).isSuccess());
        DynamicObject po = BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill");
        assertEquals("1/2", po.getString("version") + "/" + po.getString("subversion"));

        // main version up by one, subversion restarts at "1"
        setModel("isnotupdateversion", false);
        DynamicObject po2 = BusinessDataServiceHelper.loadSingle(2L, "pm_purorderbill");
        // Starting from 5/3 shows both rules at once: the main version rises by one and the
        // subversion restarts.
        po2.set("version", "5");
        po2.set("subversion", "3");
        SaveServiceHelper.save(new DynamicObject[]{po2});
        assertTrue(bizvalid(bizchange(2L)).isSuccess());
        po2 = BusinessDataServiceHelper.loadSingle(2L, "pm_purorderbill");
        assertEquals("6/1", po2.getString("version") + "/" + po2.getString("subversion"));
    }

    @Test
    void rowCancelFalseKeepsCancelledRow() {
        // Adds rowcancel "false" to the custom-parameter entry whose srcid is entrysrcid; the
        // quotes are backslash-escaped because that entry's value is itself a JSON string.
        setModel("customparameter_tag", model().getString("customparameter_tag").replace("\\\"srcid\\\": \\\"entrysrcid\\\"",
            "\\\"srcid\\\": \\\"entrysrcid\\\", \\\"rowcancel\\\": \\\"false\\\""));
        DynamicObject x = bizchange(1L);
        x.getDynamicObjectCollection("billentry").get(1).set("entrychangetype", "C");
        SaveServiceHelper.save(new DynamicObject[]{x});
        assertTrue(bizvalid(x).isSuccess());
        // Source order 1 has three rows; with row cancel off, the row marked C stays, so the count
        // is still 3.
        assertEquals(3, BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill").getDynamicObjectCollection("billentry").size());
    }

    @Test
    @SuppressWarnings("unchecked")
    void changeLogHoldsEachDifference() {
        DynamicObject x = bizchange(1L);
        x.set("remark", "一次送货");
        DynamicObjectCollection rows = x.getDynamicObjectCollection("billentry");
        rows.get(0).set("qty", 120);
        // material: logged, but not written back
        rows.get(0).set("material", BusinessDataServiceHelper.loadSingle(502L, "bd_material"));
        rows.get(0).getDynamicObjectCollection("planentry").get(0).set("planqty", 80);
        rows.get(1).set("entrychangetype", "C");
        DynamicObject added = addRow(x);
        x.getDynamicObjectCollection("xsattentry").get(0).set("xsattchangetype", "C");
        SaveServiceHelper.save(new DynamicObject[]{x});
        assertTrue(bizvalid(x).isSuccess());
        // The source row keeps material 501 although the change bill switched it to 502.
        assertEquals(501L, BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill").getDynamicObjectCollection("billentry").get(0).getLong("material_id"));

        List<String> log = new ArrayList<>();
        // xmdjson_tag is a JSON list of maps; joining each map's values in iteration order gives
        // the pipe form checked below.
        for (Map<String, String> e : (List<Map<String, String>>) SerializationUtils.fromJsonString(log(x).getString("xmdjson_tag"), List.class)) {
            log.add(String.join("|", e.values())); // rowid|parentid|entrykey|field|oldvalue|newvalue|changetype
        }
        // Header fields carry an empty row id and parent 0; deleted rows and attachments log null
        // as the new value, and the added row logs null as the old one.
        assertTrue(log.containsAll(List.of("|0||remark|分两批送货，送货前一天电话联系仓库。|一次送货|B", "11|1|billentry|qty|100|120|B",
            "11|1|billentry|material|螺栓M8|钢板Q235|B", "111|11|planentry|planqty|60|80|B", "12|1|billentry|qty|20.50|null|C",
            added.getPkValue() + "|1|billentry|qty|null|7|A", x.getDynamicObjectCollection("xsattentry").get(0).getPkValue() + "|0|xsattentry|xsattachname|技术协议.pdf|null|C")), log.toString());
        // addRow sets no delivery date, so the new row gets no entry for it; only fields that
        // differ are logged.
        assertFalse(log.stream().anyMatch(e -> e.startsWith(added.getPkValue() + "|1|billentry|deliverydate")), log.toString());

        // nothing differs: no log; a change bill whose source is gone is skipped
        DynamicObject x2 = bizchange(2L);
        DynamicObject gone = bizchange(1L);
        gone.set("sourcebillid", 999L);
        SaveServiceHelper.save(new DynamicObject[]{gone});
        // Both bills go in one call and the call still succeeds, so the bill pointing at source
        // 999 does not fail the batch.
        assertTrue(OperationServiceHelper.executeOperate("bizvalid", "pm_xspurorderbill", new Object[]{gone.getPkValue(), x2.getPkValue()}, null).isSuccess());
        // x2 was never edited, so no log record exists for it.
        assertNull(log(x2));
    }

    @Test
    void customParameterCopiesPanelAttachments() {
        DynamicObject x = bizchange(1L);
        // Uploads a file with description 补充 to the change bill's own panel; only the custom
        // attachment keys make bizvalid copy it back.
        AttachmentServiceHelper.upload("pm_xspurorderbill", x.getPkValue(), "attachmentpanel",
            List.of(new HashMap<>(Map.of("name", "补充协议.xlsx", "url", "/x/报价单.xlsx", "size", 4L, "description", "补充"))));
        setCustomAttachKeys("attachmentpanel");
        assertTrue(bizvalid(x).isSuccess());
        List<Map<String, Object>> srcAtts = AttachmentServiceHelper.getAttachments("pm_purorderbill", 1L, "attachmentpanel");
        // The source's existing attachment plus the copy from the change bill.
        assertEquals(2, srcAtts.size());
        assertEquals("补充协议.xlsx", srcAtts.get(1).get("name"));
        // The copied description is a prefix naming the change bill number, followed by the
        // original description.
        assertEquals("由变更单" + x.getString("changebillno") + "反写生成。补充", srcAtts.get(1).get("description"));

        // a panel missing on its form: error, nothing written back
        setCustomAttachKeys("nopanel");
        OperationResult r = bizvalid(bizchange(2L));
        assertFalse(r.isSuccess());
        assertEquals("变更方案“自定义参数”配置的附件面板在单据中不存在，请检查。", r.getMessage());
        // Version still 1 shows that the failed run wrote nothing back.
        assertEquals("1", BusinessDataServiceHelper.loadSingle(2L, "pm_purorderbill").getString("version"));
    }

    @Test
    void modelValidationsRefuseBills() {
        DynamicObject cm = model();
        // Adds a validation row that passes only when deliverytype equals 1, reporting the given
        // message otherwise.
        cm.getDynamicObjectCollection("validentity").addNew().set("validconditionjson_tag",
            "{\"Enabled\":true,\"Message\":\"交货方式必须为1。\",\"Condition\":{\"filterRow\":[{\"fieldName\":\"deliverytype\",\"compareType\":\"=\",\"value\":\"1\"}]}}");
        SaveServiceHelper.save(new DynamicObject[]{cm});
        DynamicObject x = bizchange(1L);
        x.set("deliverytype", "2");
        SaveServiceHelper.save(new DynamicObject[]{x});
        OperationResult r = bizvalid(x);
        assertFalse(r.isSuccess());
        assertEquals("交货方式必须为1。", r.getAllErrorOrValidateInfo().get(0).getMessage());
        // The source stays at B rather than the C that a successful bizvalid sets.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill").getString("changestatus"));

        // op key not in validoptype: no validator
        setModel("validoptype", "audit");
        assertTrue(bizvalid(x).isSuccess());
    }

    /**
     * Asserts that bizchange succeeded, then takes the first change bill for that source in status
     * A; indexing [0] throws if none is found.
     */
    private static DynamicObject bizchange(long srcId) {
        assertTrue(OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[]{srcId}, null).isSuccess());
        return BusinessDataServiceHelper.load("pm_xspurorderbill", "id",
            new QFilter[]{new QFilter("sourcebillid", "=", srcId), new QFilter("changestatus", "=", "A")})[0];
    }

    private static OperationResult bizvalid(DynamicObject x) {
        return OperationServiceHelper.executeOperate("bizvalid", "pm_xspurorderbill", new Object[]{x.getPkValue()}, null);
    }

    private static DynamicObject addRow(DynamicObject x) {
        DynamicObject row = x.getDynamicObjectCollection("billentry").addNew();
        row.set("entrychangetype", "A");
        row.set("material", BusinessDataServiceHelper.loadSingle(503L, "bd_material"));
        row.set("qty", 7);
        return row;
    }

    private static DynamicObject log(DynamicObject x) {
        return BusinessDataServiceHelper.loadSingle("plat_xbilllog", "xmdjson_tag", new QFilter[]{new QFilter("xbillid", "=", x.getPkValue())});
    }

    private static DynamicObject model() {
        return BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel");
    }

    /**
     * Loads a fresh copy of model 900 each time, so earlier saves are not overwritten by a stale
     * object.
     */
    private static void setModel(String field, Object value) {
        DynamicObject cm = model();
        cm.set(field, value);
        SaveServiceHelper.save(new DynamicObject[]{cm});
    }

    /**
     * Strips any earlier srcattachkey1 pair and everything after it, closing the array with "]".
     * The substring then drops that final "]" so the two new pairs can be appended and the array
     * closed again. With no earlier pair, replaceAll changes nothing and the substring drops the
     * original closing bracket.
     */
    private static void setCustomAttachKeys(String changePanel) {
        String cp = model().getString("customparameter_tag").replaceAll(",\\{\"name\":\"srcattachkey1.*$", "]");
        setModel("customparameter_tag", cp.substring(0, cp.length() - 1)
            + ",{\"name\":\"srcattachkey1\",\"val\":\"attachmentpanel\"},{\"name\":\"changeattachkey1\",\"val\":\"" + changePanel + "\"}]");
    }
}
