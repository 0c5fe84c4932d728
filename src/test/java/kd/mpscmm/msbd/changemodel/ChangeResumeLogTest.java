/*
 * Checks the change-history JSON that ChangeResumeLogHelper builds by comparing purchase order 1
 * with the change bill that bizchange made from it. Setup adds a logged isintax mapping to change
 * model 900 before bizchange runs, so that field is compared too. getBilljson covers header
 * fields. entries() saves and reloads the change bill, then passes the entry map from
 * ChangeModelHelper to getBillEntryjson. Each field is read back as "isequals oldvalue >
 * newvalue", where the flag "*" means changed, "=" unchanged, "-" cancelled and "+" added.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeResumeLogHelper;

/** Change-history JSON of a purchase order and its change bill made by bizchange. */
public class ChangeResumeLogTest {
    /**
     * Source purchase order, reloaded after bizchange so it reflects any status the operation
     * wrote.
     */
    private DynamicObject src;
    /**
     * Change bill under test; entries() replaces it with its saved and reloaded copy.
     */
    private DynamicObject x;

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        // a logged boolean header field
        DynamicObject model = BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel");
        // The mapping is saved on the change model before bizchange, so the change bill is built
        // with isintax as a displayed, logged field.
        DynamicObject mapping = model.getDynamicObjectCollection("mappingentity").addNew();
        for (String f : new String[]{"sourcefield", "targetfield"}) mapping.set(f, "isintax");
        for (String f : new String[]{"sourcefieldname", "targetfieldname"}) mapping.set(f, "单据头.录入含税价");
        mapping.set("candisplay", true);
        mapping.set("canlog", true);
        SaveServiceHelper.save(new DynamicObject[]{model});
        assertTrue(OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[]{1L}, null).isSuccess());
        src = BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill");
        // The change bill made by bizchange is found by its source id, excluding rows whose
        // changestatus is D.
        x = BusinessDataServiceHelper.load("pm_xspurorderbill", "id", new QFilter[]{new QFilter("sourcebillid", "=", 1L),
                new QFilter("changestatus", "!=", "D")})[0];
    }

    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text);
    }

    private JsonNode entries() throws Exception {
        // Saving first gives newly added rows their ids. Reloading then makes the comparison run
        // on stored values rather than on the in-memory edits.
        SaveServiceHelper.save(new DynamicObject[]{x});
        x = BusinessDataServiceHelper.loadSingle(x.getPkValue(), "pm_xspurorderbill");
        Map<String, Map<String, String>> entryMap = ChangeModelHelper.getXBillEntryAndOp(ChangeModelHelper.getChangeModel4XBill("pm_xspurorderbill"));
        return json(ChangeResumeLogHelper.getBillEntryjson(src, x, entryMap));
    }

    private static String field(JsonNode row, String field) {
        JsonNode f = row.get("fields").get(field);
        // Returns null when the field is missing from the row's "fields" object, which is how
        // fields left out of the JSON are asserted.
        return f == null ? null : f.get("isequals").asText() + " " + f.get("oldvalue").asText() + " > " + f.get("newvalue").asText();
    }

    @Test
    void historyOfAnEditedChangeBill() throws Exception {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(1001L, "bos_user");
        // The user's date format decides how biztime is rendered in the history.
        user.set("dateformat", "yyyy/MM/dd");
        SaveServiceHelper.save(new DynamicObject[]{user});
        x.set("deliverytype", "2");
        // Calendar months count from zero, so month 3 appears as 04 in the yyyy/MM/dd output.
        x.set("biztime", new GregorianCalendar(2024, 3, 2).getTime());
        x.set("totalamount", new BigDecimal("3000"));
        DynamicObjectCollection rows = x.getDynamicObjectCollection("billentry");
        rows.get(0).set("qty", new BigDecimal("120.4"));
        // Change type C cancels row 2 and A marks the new row, giving the flags "-" and "+" below.
        rows.get(2).set("entrychangetype", "C");
        DynamicObject added = rows.addNew();
        added.set("entrychangetype", "A");
        added.set("unit", BusinessDataServiceHelper.loadSingle(202L, "bd_measureunits"));
        added.set("qty", new BigDecimal("3.456"));
        x.getDynamicObjectCollection("xsattentry").get(0).set("xsattchangetype", "C");

        JsonNode head = json(ChangeResumeLogHelper.getBilljson(src, x));
        assertEquals("*", head.get("keyflag").asText());
        assertEquals("* 送货 > 自提", field(head, "deliverytype"));
        assertEquals("* 2024/03/01 > 2024/04/02", field(head, "biztime"));
        // The arrow gives the direction of a numeric change: 3000.00 is below 3460.00, so "↓".
        assertEquals("* 3460.00 > 3000.00↓", field(head, "totalamount"));
        // Multi-value followers are joined with commas, and an unchanged set is flagged "=".
        assertEquals("= 张三,李四 > 张三,李四", field(head, "followers"));

        JsonNode all = entries();
        JsonNode bill = all.get("billentry");
        // Row 0 is edited, row 1 untouched, row 2 cancelled and row 3 added, giving "*", "=", "-"
        // and "+" in order.
        assertEquals("*=-+", bill.get(0).get("keyflag").asText() + bill.get(1).get("keyflag").asText()
                + bill.get(2).get("keyflag").asText() + bill.get(3).get("keyflag").asText());
        // The quantity is shown at its unit's precision, so 120.4 appears as 120.
        assertEquals("* 100 > 120↑", field(bill.get(0), "qty"));
        // A cancelled row shows its old value against null.
        assertEquals("- 15.0000 > null", field(bill.get(2), "price"));
        // The added row uses unit 202, so 3.456 is rounded to 3.46. In the last test, where that
        // row has no unit, it stays 3.456.
        assertEquals("+ null > 3.46↑", field(bill.get(3), "qty"));
        JsonNode att = all.get("xsattentry").get(0);
        assertEquals("- 技术协议.pdf > null", field(att, "xsattachname"));
    }

    @Test
    void headerFlagBooleansTextsAndMissingBills() throws Exception {
        // a field without canlog changed: still "="
        x.set("location", "北京");
        // location has no canlog mapping, so its change is left out of "fields" and the header
        // flag stays "=".
        JsonNode head = json(ChangeResumeLogHelper.getBilljson(src, x));
        assertEquals("=", head.get("keyflag").asText());
        assertNull(head.get("fields").get("location"));
        assertEquals("= 是 > 是", field(head, "isintax"));

        x.set("isintax", false);
        x.set("remark", "say \"hi\" \\ ok");
        x.getDynamicObjectCollection("followers").remove(0);
        head = json(ChangeResumeLogHelper.getBilljson(src, x));
        assertEquals("*", head.get("keyflag").asText());
        assertEquals("* 是 > 否", field(head, "isintax"));
        // The expected text shows double quotes replaced by &#124; and the backslash by &#123;.
        assertEquals("say &#124;hi&#124; &#123; ok", head.get("fields").get("remark").get("newvalue").asText());
        assertEquals("* 张三,李四 > 李四", field(head, "followers"));

        // A null source bill yields null, while a null change bill yields an empty string.
        assertNull(ChangeResumeLogHelper.getBilljson(null, x));
        assertEquals("", ChangeResumeLogHelper.getBillEntryjson(src, null, Map.of()));
    }

    @Test
    void entryRowsSubRowsPrecisionAndAttachments() throws Exception {
        DynamicObjectCollection rows = x.getDynamicObjectCollection("billentry");
        rows.get(1).set("price", new BigDecimal("99.123456"));
        rows.get(0).getDynamicObjectCollection("planentry").get(1).set("planchangetype", "C");
        // kg rounds down (precisionaccount "2"); a sub row takes its precision from its row's unit
        DynamicObject kg = BusinessDataServiceHelper.loadSingle(202L, "bd_measureunits");
        kg.set("precisionaccount", "2");
        SaveServiceHelper.save(new DynamicObject[]{kg});
        // Sub row 0 of row 1 takes kg's precision from row 1's unit: 20.459 rounds down to 20.45.
        rows.get(1).getDynamicObjectCollection("planentry").get(0).set("planqty", new BigDecimal("20.459"));
        DynamicObject added = rows.addNew();
        added.set("entrychangetype", "A");
        added.set("qty", new BigDecimal("3.456"));
        // A zero amount on the added row is expected to be absent from the JSON.
        added.set("amount", BigDecimal.ZERO);
        DynamicObject plan = added.getDynamicObjectCollection("planentry").addNew();
        plan.set("planchangetype", "A");
        plan.set("planqty", new BigDecimal("2"));
        DynamicObjectCollection atts = x.getDynamicObjectCollection("xsattentry");
        atts.get(0).set("xsattchangetype", "B");
        DynamicObject att = atts.addNew();
        att.set("xsattchangetype", "A");
        att.set("xsattachname", "补充协议.pdf");
        att.set("xsattachcomment", "备\"注");

        JsonNode all = entries();
        JsonNode bill = all.get("billentry");
        // Row 2 has no edits in this test, so its flag is "=".
        assertEquals("=", bill.get(2).get("keyflag").asText());
        // Row 1's unit has two decimals, so its unchanged quantity reads 20.50 on both sides.
        assertEquals("= 20.50 > 20.50", field(bill.get(1), "qty"));
        // Prices show four decimals: 99.123456 becomes 99.1235, below 120.0000, so "↓".
        assertEquals("* 120.0000 > 99.1235↓", field(bill.get(1), "price"));
        assertEquals("_钢板Q235", bill.get(1).get("keydisplayfieldname").asText());
        JsonNode plans = bill.get(0).get("planentry");
        // Sub rows carry their own flags: the first is unchanged and the second, set to C, is
        // cancelled.
        assertEquals("=-", plans.get(0).get("keyflag").asText() + plans.get(1).get("keyflag").asText());
        assertEquals("- 40 > null", field(plans.get(1), "planqty"));
        assertEquals("* 20.50 > 20.45↓", field(bill.get(1).get("planentry").get(0), "planqty"));
        // an added row without unit: no precision; zero and empty values left out
        assertEquals("+ null > 3.456↑", field(bill.get(3), "qty"));
        assertNull(field(bill.get(3), "amount"));
        assertNull(field(bill.get(3), "deliverydate"));
        assertEquals("+ null > 2↑", field(bill.get(3).get("planentry").get(0), "planqty"));
        // only added or cancelled attachment rows
        JsonNode attRows = all.get("xsattentry");
        assertEquals(1, attRows.size());
        assertEquals("+", attRows.get(0).get("keyflag").asText());
        assertEquals("+ null > 备\"注", field(attRows.get(0), "xsattachcomment"));

        // entries the entry map does not name are left out
        JsonNode none = json(ChangeResumeLogHelper.getBillEntryjson(src, x, Map.of()));
        assertNull(none.get("billentry"));
        assertEquals(1, none.get("xsattentry").size());
    }
}
