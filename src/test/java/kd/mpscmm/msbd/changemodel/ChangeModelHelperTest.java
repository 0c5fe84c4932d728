/*
 * Checks ChangeModelHelper's lookups and field lists, plus AttachmentsHelper and XApiHelper,
 * against demo change model 900, which maps pm_purorderbill to pm_xspurorderbill. Tests change
 * model 900 through model, set and addRow, which load it fresh and save at once, then call the
 * helpers, so each assertion sees the state after the saves before it. The nested Plugin takes
 * part once a pluginentity row names its class. Its getXBillEnablePropertyList reads the static
 * unenable set, which a test assigns before each call to steer the result.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.AttachmentsHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XApiHelper;

import static kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper.*;

/** The change-model lookups and field lists other code calls. */
public class ChangeModelHelperTest {
    /**
     * Static so Plugin can read it without any reference to the test; empty by default, so the
     * plug-in removes no field.
     */
    static Set<String> unenable = Set.of();

    /** Change-model plug-in a test names on the model's pluginentity. */
    public static class Plugin {
        public Map<String, Map<String, String>> getXBillEntryAndOp() {
            Map<String, String> v = new HashMap<>(Map.of("entity", "billentry", "changetype", "xchangetype", "srcid", "entrysrcid"));
            return new HashMap<>(Map.of("billentry", v));
        }
        public Map<String, Set<String>> getXBillEnablePropertyList(DynamicObject xBill) {
            return Map.of("unenable", unenable);
        }
    }

    /**
     * Metadata of the change bill, passed to every field-list lookup.
     */
    EntityType xDt;

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        xDt = MetadataServiceHelper.getDataEntityType("pm_xspurorderbill");
    }

    static DynamicObject model() { return BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel"); }

    static void save(DynamicObject o) { SaveServiceHelper.save(new DynamicObject[]{o}); }

    static void set(String field, Object value) { DynamicObject m = model(); m.set(field, value); save(m); }

    /**
     * kv must alternate field names and values; an odd count makes kv[i + 1] run past the array.
     */
    static void addRow(String entry, Object... kv) {
        DynamicObject m = model();
        DynamicObject row = m.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < kv.length; i += 2) row.set((String) kv[i], kv[i + 1]);
        save(m);
    }

    /**
     * Maps a missing model to 0, so a failed lookup shows as an id mismatch instead of a
     * NullPointerException.
     */
    static long id(DynamicObject o) { return o == null ? 0L : (Long) o.getPkValue(); }

    /**
     * Arrays become lists so assertEquals compares contents in order; null stays null for
     * assertNull.
     */
    static List<String> list(String[] a) { return a == null ? null : Arrays.asList(a); }

    @Test
    void modelLookupsByType() {
        // Adds a log entity and two more models for the same source: 910 with a batch change bill
        // and type B, and 920 with type C.
        Host.importRecords("{\"bos_entityobject\": [{\"id\": \"pm_xbilllog\", \"number\": \"pm_xbilllog\", \"name\": \"log\"}],"
            + "\"plat_changemodel\": [{\"id\": 910, \"srcbill\": \"pm_purorderbill\", \"batchxbill\": \"pm_xspurorderbill\", \"changetype\": \"B\", \"enable\": \"1\"},"
            + "{\"id\": 920, \"srcbill\": \"pm_purorderbill\", \"changetype\": \"C\", \"enable\": \"1\"}]}");
        assertEquals(900L, id(getChangeModel4SrcBill("pm_purorderbill")));
        assertEquals(900L, id(getChangeModel4XBill("pm_xspurorderbill")));
        assertEquals(910L, id(getChangeModel4BatchXBill("pm_xspurorderbill")));
        assertEquals(910L, id(getChangeModel4BatchSrcBill("pm_purorderbill")));
        // Model 920, the one with type C, is the revise model.
        assertEquals(920L, id(getChangeModel4Revise("pm_purorderbill")));
        assertEquals("plat_xbilllog", getXlogEntityId(getChangeModel4SrcBill("pm_purorderbill")));
        assertFalse(isRowCancel("pm_xspurorderbill"));

        DynamicObject m = model();
        m.set("xbilllog", "pm_xbilllog");
        m.set("rowcancel", true);
        save(m);
        assertEquals("pm_xbilllog", getXlogEntityId(getChangeModel4SrcBill("pm_purorderbill")));
        assertEquals("pm_xbilllog", getXlogEntityId4XBill("pm_xspurorderbill"));
        assertTrue(isRowCancel("pm_xspurorderbill"));

        set("enable", "0");
        assertNull(getChangeModel4SrcBill("pm_purorderbill"));
        assertNull(getChangeModel4XBill("pm_xspurorderbill"));
        assertFalse(isRowCancel("pm_xspurorderbill"));
        assertEquals("plat_xbilllog", getXlogEntityId4XBill("pm_xspurorderbill"));
        // Either remaining model is accepted; the test does not depend on which one getChangeModel
        // picks.
        assertTrue(Set.of(910L, 920L).contains(id(getChangeModel("pm_purorderbill"))));
    }

    @Test
    void fieldListsFromMappings() {
        // a three-part name counts only for date fields
        addRow("mappingentity", "sourcefield", "cprofitcenter", "targetfield", "cprofitcenter",
            "sourcefieldname", "物料明细.服务期间.对方利润中心", "targetfieldname", "物料明细.服务期间.对方利润中心",
            "canenable", true, "canlog", true, "canwriteback", true);
        // header: a date range follows its start or end, so periodrange is in both lists
        assertEquals(List.of("deliverytype", "biztime", "startdate", "remark", "followers", "periodrange"), list(getEnableProperty(xDt)));
        assertEquals(List.of("billno", "version", "subversion", "org", "currency", "_extid", "enddate", "totalamount", "periodrange"),
            list(getUnEnableProperty(xDt)));
        // totalamount is writeback-only: it appears here while also being in the unenable list, so
        // writeback does not follow enablement.
        assertEquals(List.of("deliverytype", "biztime", "startdate", "remark", "totalamount", "followers"), list(getCanWritebackProperty(xDt)));
        assertEquals(List.of("qty", "price", "deliverydate", "entrystartdate", "entryperiod"), list(getEnableProperty(xDt, "billentry")));
        assertEquals(List.of("material", "unit", "amount", "linetype", "entry_extid", "entryenddate", "entryperiod"),
            list(getUnEnableProperty(xDt, "billentry")));
        // material and amount can be logged though they are not enabled, matching the material
        // change that BizValidOpTest finds logged but not written back.
        assertEquals(List.of("material", "qty", "price", "amount", "deliverydate", "entrystartdate"), list(getCanLogProperty(xDt, "billentry")));
        assertEquals(List.of("qty", "price", "amount", "deliverydate", "entrystartdate"), list(getCanWritebackProperty(xDt, "billentry")));
        assertEquals(List.of("plandate", "planqty"), list(getEnableProperty(xDt, "planentry")));
        set("enable", "0");
        // With the model disabled, the lookup returns null rather than an empty array.
        assertNull(getEnableProperty(xDt));
    }

    @Test
    void enableIntersectionTakesPluginUnenableSet() {
        addRow("pluginentity", "pluginenable", true, "classname", Plugin.class.getName());
        Map<String, List<String>> ranges = getAllDateRangeItemsMap("pm_xspurorderbill", "billentry");
        DynamicObject xBill = BusinessDataServiceHelper.newDynamicObject("pm_xspurorderbill");
        unenable = Set.of();
        // With an empty unenable set, the intersection equals the model's own enable list.
        Map<String, String[]> r = calculateEnableFieldIntersection(xDt, "billentry", ranges, xBill);
        assertEquals(list(getEnableProperty(xDt, "billentry")), list(r.get("enable")));
        unenable = Set.of("qty");
        r = calculateEnableFieldIntersection(xDt, "billentry", ranges, xBill);
        assertEquals(List.of("price", "deliverydate", "entrystartdate", "entryperiod"), list(r.get("enable")));
        assertEquals(List.of("material", "unit", "amount", "linetype", "entry_extid", "entryenddate", "entryperiod", "qty"), list(r.get("unenable")));
        // no enabled change model: nothing to intersect
        set("enable", "0");
        r = calculateEnableFieldIntersection(xDt, "billentry", ranges, xBill);
        assertNull(r.get("enable"));
        assertNull(r.get("unenable"));
    }

    @Test
    void entryAndOpSourcesInOrder() {
        // custom parameter (no plug-in)
        Map<String, Map<String, String>> r = getXBillEntryAndOp(model());
        // Without a plug-in, both entries come from the custom parameter.
        assertEquals(Set.of("billentry", "planentry"), r.keySet());
        assertEquals("plansrcid", r.get("planentry").get("srcid"));
        // plug-in wins; custom parameter only fills what the plug-in left out
        addRow("pluginentity", "pluginenable", true, "classname", Plugin.class.getName());
        r = getXBillEntryAndOp(model());
        // Once the plug-in is on, its keys replace the custom parameter's, so planentry drops out.
        assertEquals(Set.of("billentry"), r.keySet());
        assertNull(r.get("billentry").get("displayfields"));
        // getAllXBillInfoMapping merges the two sources: xchangetype from the plug-in,
        // displayfields material from the custom parameter.
        r = getAllXBillInfoMapping(model());
        assertEquals("xchangetype", r.get("billentry").get("changetype"));
        assertEquals("material", r.get("billentry").get("displayfields"));
        DynamicObject m = model();
        // A class name that cannot be loaded must raise the plug-in configuration error.
        m.getDynamicObjectCollection("pluginentity").get(0).set("classname", "no.such.Plugin");
        save(m);
        assertEquals("变更方案“插件”配置不正确，请检查。", assertThrows(KDBizException.class, () -> getXBillEntryAndOp(model())).getMessage());
        // default: plug-in off, custom parameter keeps only "entity"
        m = model();
        m.getDynamicObjectCollection("pluginentity").get(0).set("pluginenable", false);
        m.set("customparameter_tag", "[{\"name\": \"billentry\", \"val\": \"{\\\"entity\\\": \\\"billentry\\\", \\\"changetype\\\": \\\"\\\"}\"}]");
        save(m);
        r = getXBillEntryAndOp(model());
        assertEquals("entrychangetype", r.get("billentry").get("changetype"));
        assertEquals("tbmainentry", r.get("billentry").get("entry_toolbar"));
        set("customparameter_tag", "[{\"name\": ");
        assertEquals("变更方案“自定义参数”配置不正确，请检查。", assertThrows(KDBizException.class, () -> getXBillEntryAndOp(model())).getMessage());
    }

    @Test
    void areaAndValidConditions() {
        // Model 999 does not exist, so the result is null; model 900 has no area condition, so it
        // maps to a null value.
        assertNull(getAreaConditionArray(999L, "pm_purorderbill"));
        assertEquals(Collections.singletonMap(900L, null), getAreaConditionArray(900L, "pm_purorderbill"));
        DynamicObject m = model();
        m.set("areaconditionjson", "{\"filterRow\": [{\"fieldName\": \"billtype.number\", \"compareType\": \"=\", \"value\": \"PO-CSG\"}]}");
        m.set("mul_areaconditiondesc", "D1");
        save(m);
        // The value list holds the filter builder first and the area description second.
        List<Object> area = getAreaConditionArray(900L, "pm_purorderbill").get(900L);
        assertEquals("D1", area.get(1));
        QFilter f = ((FilterBuilder) area.get(0)).getQFilter();
        // The area filter excludes order 1 and admits order 2.
        assertFalse(QueryServiceHelper.exists("pm_purorderbill", new QFilter[]{f, new QFilter("id", "=", 1L)}));
        assertTrue(QueryServiceHelper.exists("pm_purorderbill", new QFilter[]{f, new QFilter("id", "=", 2L)}));

        // Template with placeholders for Enabled and Message; the condition only needs a bill
        // number.
        String cond = "{\"Enabled\": %s, \"Message\": \"%s\", \"Level\": \"Error\", \"Condition\": {\"filterRow\": [{\"fieldName\": \"billno\", \"compareType\": \"is not null\"}]}}";
        addRow("validentity", "isenable", true, "validconditionjson_tag", String.format(cond, "true", "M1"));
        addRow("validentity", "isenable", true, "validconditionjson_tag", String.format(cond, "false", "M2"));
        // The row with Enabled false is dropped, leaving one condition.
        assertEquals(1, getValidConditionList("pm_xspurorderbill").size());
        assertEquals("M1", getValidConditionList("pm_xspurorderbill", "bizvalid").get(0).getMessage().toString());
        // For the audit operation the result is null, not an empty list.
        assertNull(getValidConditionList("pm_xspurorderbill", "audit"));
    }

    @Test
    void attachmentCopyRemoveAndApiFormId() {
        // Puts content at the source attachment's path so the copy has a file to read.
        FileServiceFactory.getAttachmentFileService().upload("/pm_purorderbill/1/技术协议.pdf", new ByteArrayInputStream("PDF".getBytes()));
        // Copies the source panel to change bill 5 with the description prefix "X：".
        AttachmentsHelper.copyAttachments("pm_purorderbill", 1L, "attachmentpanel", "pm_xspurorderbill", 5L, "attachmentpanel", "X：");
        Map<String, Object> copied = AttachmentServiceHelper.getAttachments("pm_xspurorderbill", 5L, "attachmentpanel").get(0);
        assertEquals("技术协议.pdf|X：双方签字版", copied.get("name") + "|" + copied.get("description"));
        // The copy gets a new uid instead of reusing the source's rc-upload-801.
        assertFalse("rc-upload-801".equals(copied.get("uid")));
        AttachmentsHelper.removeAttachments("pm_xspurorderbill", 5L, "attachmentpanel");
        assertTrue(AttachmentServiceHelper.getAttachments("pm_xspurorderbill", 5L, "attachmentpanel").isEmpty());
        // Removing the target's attachments leaves the source's attachment in place.
        assertEquals(1, AttachmentServiceHelper.getAttachments("pm_purorderbill", 1L, "attachmentpanel").size());

        // A /kapi/v2/app/formId/ url yields its form id; an unknown form id throws, and a url
        // without the v2 segment yields null.
        Host.setUrl("https://host/kapi/v2/pm/pm_xspurorderbill/save");
        assertEquals("pm_xspurorderbill", XApiHelper.getFormIdByUrl());
        Host.setUrl("https://host/kapi/v2/pm/pm_other/save");
        assertThrows(KDBizException.class, XApiHelper::getFormIdByUrl);
        Host.setUrl("https://host/kapi/pm_xspurorderbill/save");
        assertNull(XApiHelper.getFormIdByUrl());
    }
}
