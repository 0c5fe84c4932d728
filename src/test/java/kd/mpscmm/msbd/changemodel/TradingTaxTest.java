/*
 * Checks how tax-tracing records of msbd_tradingtaxrecord follow a change bill to its source when
 * bizvalid runs, and the warning bizchange returns when a source's tax rows were split. change()
 * runs bizchange and edits the change bill into a fixed pattern of rows. tax() attaches one record
 * per chosen row, with rate 13 plus the row index. seqs() reads back the source's records as entry
 * id to entry seq, so each scenario asserts which rows kept a record and at what position.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Tax tracing records follow bizvalid to the source bill; the "adv" warning on bizchange. */
class TradingTaxTest {
    private static final String REC = "msbd_tradingtaxrecord";
    /**
     * The expected warning text that bizchange returns for bill 2.
     */
    private static final String ADV = "当前单据税务明细行已经被预收款拆分，如果再变更，源单的税行会被覆盖，请确认是否变更。";

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
    }

    @AfterEach
    void reset() {
        // Org 100's tax-tracing setting is reset to null after each test, undoing the false set by
        // some tests.
        TradingTaxServiceHelper.setEnableTracingTax(100L, null);
    }

    /** bizchange on the source, then on the change bill: row 1 B, row 2 C, row 3 B untouched, a new A row. */
    private DynamicObject change(long srcId) {
        OperationResult r = OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[] {srcId}, null);
        assertTrue(r.isSuccess(), String.valueOf(r.getAllErrorOrValidateInfo()));
        // Of the change bills with this source id and a status other than D, the last one returned
        // is used.
        DynamicObject x = Arrays.stream(BusinessDataServiceHelper.load("pm_xspurorderbill", "id",
            new QFilter("sourcebillid", "=", srcId).and("changestatus", "!=", "D").toArray())).reduce((a, b) -> b).get();
        DynamicObjectCollection rows = x.getDynamicObjectCollection("billentry");
        // Row 0 is edited, row 1 cancelled (C), row 2 left as is and row 3 added (A), so the
        // change bill ends with four rows.
        rows.get(0).set("qty", 120);
        rows.get(1).set("entrychangetype", "C");
        DynamicObject a = rows.addNew();
        long id = DB.genGlobalLongId(); // as the form's afterAddRow: fresh id, srcid = that id
        a.set("id", id);
        a.set("entrysrcid", id);
        a.set("entrychangetype", "A");
        a.set("material", BusinessDataServiceHelper.loadSingle(503L, "bd_material"));
        a.set("qty", 7);
        SaveServiceHelper.save(new DynamicObject[] {x});
        return x;
    }

    /** One record (one tax row) on each given row of the change bill, saved through the stand-in. */
    private void tax(DynamicObject x, int... rowIdx) {
        for (int i : rowIdx) {
            DynamicObject rec = BusinessDataServiceHelper.newDynamicObject(REC);
            rec.set("bizbillentity", BusinessDataServiceHelper.loadSingle("pm_xspurorderbill", "bos_entityobject"));
            rec.set("bizbillid", x.getPkValue());
            rec.set("bizbillentry", "billentry");
            rec.set("bizbillentryid", x.getDynamicObjectCollection("billentry").get(i).getPkValue());
            DynamicObject t = rec.getDynamicObjectCollection("tradingtaxrentry").addNew();
            t.set("taxcalcype", "normal");
            // With rate 13 plus the row index, rows 0, 1 and 3 carry rates 13, 14 and 16, which
            // identifies a record's origin after cloning.
            t.set("taxrate", 13 + i);
            // One record is inserted per row index, each with a single tax row.
            TradingTaxServiceHelper.insertTaxcRecordsAndPointer(REC, List.of(rec));
        }
    }

    private void bizvalid(DynamicObject x) {
        OperationResult r = OperationServiceHelper.executeOperate("bizvalid", "pm_xspurorderbill", new Object[] {x.getPkValue()}, null);
        // On failure the assertion message includes both the operation message and the detailed
        // errors.
        assertTrue(r.isSuccess(), r.getMessage() + r.getAllErrorOrValidateInfo());
    }

    private static DynamicObject[] records(String entity, Object billId) {
        return TradingTaxServiceHelper.getTradingTaxRecords(entity, Set.of(billId), null, REC);
    }

    /** The source's records as bizbillentryid -> bizbillentryseq. */
    private static Map<Long, Integer> seqs(long srcId) {
        Map<Long, Integer> m = new TreeMap<>();
        // The TreeMap orders results by entry id, but equality with Map.of does not depend on
        // order.
        for (DynamicObject r : records("pm_purorderbill", srcId)) m.put(r.getLong("bizbillentryid"), r.getInt("bizbillentryseq"));
        return m;
    }

    @Test
    void bizvalidReplacesSourceRecordsWithClones() {
        DynamicObject x = change(1L);
        tax(x, 0, 1, 3); // B, C and A rows; the unchanged B row 13 has none
        long newRow = x.getDynamicObjectCollection("billentry").get(3).getLong("id");
        // One second of slack lets a taxcalcdate stamped within the same second still pass the
        // check below.
        long start = System.currentTimeMillis() - 1000;
        bizvalid(x);

        DynamicObject[] recs = records("pm_purorderbill", 1L);
        // Rows 0, 2 and 3 keep positions 1, 2 and 3, and only rows 0 and 3 have records.
        assertEquals(Map.of(11L, 1, newRow, 3), seqs(1L)); // rowcancel off: the C row takes no position
        Set<Object> xRecIds = new HashSet<>();
        Set<Object> xRowIds = new HashSet<>();
        for (DynamicObject r : records("pm_xspurorderbill", x.getPkValue())) {
            xRecIds.add(r.getPkValue());
            xRowIds.add(r.getDynamicObjectCollection("tradingtaxrentry").get(0).getPkValue());
        }
        assertEquals(3, xRecIds.size()); // the change bill's own records stay
        for (DynamicObject r : recs) {
            // Each source record is new: it is neither one of the change bill's records nor one of
            // the demo records 1101 and 1102 that bizvalid replaced.
            assertFalse(xRecIds.contains(r.getPkValue()) || r.getLong("id") == 1101L || r.getLong("id") == 1102L);
            assertEquals("pm_purorderbill", r.getString("bizbillentity.id"));
            assertEquals("billentry", r.getString("bizbillentry"));
            // Each cloned record is stamped with a tax calculation time at or after bizvalid
            // started.
            assertTrue(r.getDate("taxcalcdate").getTime() >= start);
            DynamicObject t = r.getDynamicObjectCollection("tradingtaxrentry").get(0);
            assertFalse(xRowIds.contains(t.getPkValue()));
            // Entry 11 (row 0) keeps rate 13 and the added row keeps 16, while the cancelled row's
            // rate 14 is gone.
            assertEquals(r.getLong("bizbillentryid") == 11L ? 13 : 16, t.getBigDecimal("taxrate").intValue());
        }
        assertEquals(1, records("pm_purorderbill", 2L).length); // the other bill's record is not touched
    }

    @Test
    void seqRuleWithRowcancelOnAndOwnTransactionOnOtherRoute() {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel");
        // With rowcancel on, the cancelled row keeps its place in the numbering.
        model.set("rowcancel", true);
        SaveServiceHelper.save(new DynamicObject[] {model});
        DynamicObject x = change(1L);
        tax(x, 0, 1, 3);
        bizvalid(x);
        long newRow = x.getDynamicObjectCollection("billentry").get(3).getLong("id");
        // Positions are now 1 to 4, so the added row is seq 4.
        assertEquals(Map.of(11L, 1, newRow, 4), seqs(1L)); // the C row keeps its position, gets no record

        // records on another route than the bill: removal and insert in their own transaction, same result
        EntityMetadataCache.getDataEntityType(REC).setDBRouteKey("taxc");
        DynamicObject x2 = change(2L);
        tax(x2, 0);
        bizvalid(x2);
        assertEquals(Map.of(21L, 1), seqs(2L));
        // The cloned tax row keeps its taxcalcype when the records live on another route.
        assertEquals("normal", records("pm_purorderbill", 2L)[0].getDynamicObjectCollection("tradingtaxrentry").get(0).getString("taxcalcype"));
    }

    @Test
    void recordsLeftAloneWithoutTracingOrMapping() {
        // With tracing off for org 100, bizvalid leaves the source's demo records (entries 11 and
        // 12) unchanged.
        TradingTaxServiceHelper.setEnableTracingTax(100L, false);
        DynamicObject x = change(1L);
        tax(x, 0, 3);
        bizvalid(x);
        assertEquals(Map.of(11L, 1, 12L, 2), seqs(1L));

        TradingTaxServiceHelper.setEnableTracingTax(100L, null);
        DynamicObject x2 = change(2L);
        tax(x2, 0);
        DynamicObject model = BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel");
        // The change model's customparameter_tag is set to a JSON list naming planentry with
        // planchangetype and plansrcid. After bizvalid, bill 2 still holds only its existing
        // record 1103.
        model.set("customparameter_tag", "[{\"name\": \"planentry\", \"val\": \"{\\\"entity\\\": \\\"planentry\\\", "
            + "\\\"changetype\\\": \\\"planchangetype\\\", \\\"srcid\\\": \\\"plansrcid\\\"}\"}]");
        SaveServiceHelper.save(new DynamicObject[] {model});
        bizvalid(x2);
        DynamicObject[] recs = records("pm_purorderbill", 2L);
        assertEquals(1, recs.length);
        assertEquals(1103L, recs[0].getLong("id"));
    }

    @Test
    void advWarningOnBizchangeAndChangeGoesOn() {
        // Both bills change successfully, and only bill 2 gets the warning, at level Warning.
        OperationResult r = OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[] {1L, 2L}, null);
        assertTrue(r.isSuccess());
        assertEquals(2, r.getSuccessPkIds().size());
        assertEquals(1, r.getAllErrorOrValidateInfo().size());
        assertEquals(2L, ((Number) r.getAllErrorOrValidateInfo().get(0).getPkValue()).longValue());
        assertEquals("Warning", String.valueOf(r.getAllErrorOrValidateInfo().get(0).getLevel()));
        assertEquals(ADV, r.getAllErrorOrValidateInfo().get(0).getMessage());
        // The warning does not stop the change: bill 2's status is B.
        assertEquals("B", BusinessDataServiceHelper.loadSingle(2L, "pm_purorderbill").getString("changestatus"));

        // tracing off for the organisation: no warning
        boot();
        TradingTaxServiceHelper.setEnableTracingTax(100L, false);
        r = OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[] {2L}, null);
        assertTrue(r.isSuccess() && r.getAllErrorOrValidateInfo().isEmpty());
    }
}
