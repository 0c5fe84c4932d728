/*
 * Checks the one-off upgrades in ChangeModelFieldMappingUpgradeHelper that add missing field
 * mappings or source bill types to change models of pm_purorderbill. Each run reads a boolean
 * parameter from MsbdDbParamServiceHelper, does nothing when it is false, and sets it to false
 * after a successful insert. Setup adds model 901 (change type B), model 902 (type A, no rows) and
 * model 903 (a different source bill) next to demo model 900. Results are read back with rows(),
 * which prints either mapping rows or bill type rows.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelFieldMappingUpgradeHelper;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;

/** One-off upgrades of change models, gated by a parameter of t_msbd_dbparam. */
public class ModelUpgradeTest {
    private static final List<String> PO = List.of("pm_purorderbill");
    /**
     * The same gate parameter is passed explicitly to the overloads that take a key, and is reset
     * to "true" before each run.
     */
    private static final String K = MsbdDbParamConst.MODEL_FIELD_NEED_UPGRADE;

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        // 901 batch change of the same source, 902 change model without rows, 903 change model of another source
        Host.importRecords("{\"plat_changemodel\":[{\"id\":901,\"srcbill\":\"pm_purorderbill\",\"changetype\":\"B\"},"
                + "{\"id\":902,\"srcbill\":\"pm_purorderbill\",\"changetype\":\"A\"},"
                + "{\"id\":903,\"srcbill\":\"pm_xspurorderbill\",\"changetype\":\"A\"}]}");
    }

    /** "seq sourcefield/targetfield targetfieldname flags clear" of each mapping row of a loaded model. */
    private static List<String> rows(long modelId, String entry) {
        return BusinessDataServiceHelper.loadSingle(modelId, "plat_changemodel").getDynamicObjectCollection(entry).stream()
                .map(ModelUpgradeTest::row).collect(Collectors.toList());
    }

    private static String row(DynamicObject r) {
        // Rows with a sourcefield property print as field mappings with their four flags. Any
        // other row is a bill type row printed as source type > change type and push type.
        return r.containsProperty("sourcefield") ? r.get("seq") + " " + r.get("sourcefield") + "/" + r.get("targetfield") + " "
                + r.get("sourcefieldname") + "/" + r.get("targetfieldname") + " " + r.get("candisplay") + r.get("canenable")
                + r.get("canlog") + r.get("canwriteback") + " " + r.get("clearsourcefield")
                : r.get("seq") + " " + r.get("srcbilltype_id") + ">" + r.get("xbilltype_id") + " " + r.get("pushtype");
    }

    @Test
    void upgradeAddsTheMissingMappingsOnce() {
        assertTrue(MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.MODEL_FIELD_NEED_UPGRADE));
        // Of the four keys, billno is already mapped and nosuch matches no field, so only wbs and
        // arjoinamount are expected as new rows 26 and 27.
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(PO, List.of("wbs", "billno", "nosuch", "arjoinamount"));

        assertFalse(MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.MODEL_FIELD_NEED_UPGRADE));
        List<String> rows = rows(900, "mappingentity");
        assertEquals(27, rows.size());
        assertEquals(List.of("26 wbs/wbs 物料明细.WBS号/物料明细.WBS号 truetruetruetrue clear",
                "27 arjoinamount/arjoinamount 物料明细.关联应收金额/物料明细.关联应收金额 truefalsefalsefalse clear"), rows.subList(25, 27));
        // the parameter is false now: a second run adds nothing
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(PO, List.of("profitcenter"));
        assertEquals(27, rows(900, "mappingentity").size());
    }

    @Test
    void onlyChangeModelsOfTheSourceGetUnmappedKnownFieldsAndAFailedInsertKeepsTheFlag() {
        MsbdDbParamServiceHelper.updateParam(K, "true", null);
        // Only project is new. Model 900 gets it as row 26 and the empty model 902 as row 1, while
        // model 901 (change type B) and model 903 (another source) get nothing.
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(PO, List.of("billno", "project", "nosuch"), K);
        assertFalse(MsbdDbParamServiceHelper.getBoolean(K));
        assertEquals("26 project/project 物料明细.项目号/物料明细.项目号 truetruetruetrue clear", rows(900, "mappingentity").get(25));
        assertEquals(List.of("1 project/project 物料明细.项目号/物料明细.项目号 truetruetruetrue clear"), rows(902, "mappingentity"));
        assertEquals(List.of(), rows(901, "mappingentity"));
        assertEquals(List.of(), rows(903, "mappingentity"));

        // already mapped on every change model: nothing to add
        MsbdDbParamServiceHelper.updateParam(K, "true", null);
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(PO, List.of("project", "billno"), K);
        // Both keys are now mapped on 900 and 902, so their row counts stay at 26 and 1.
        assertEquals(26, rows(900, "mappingentity").size());
        assertEquals(1, rows(902, "mappingentity").size());

        // a key longer than its column: the insert fails, the flag stays true and no row is added
        DB.execute(DBRoute.of("scm"), "ALTER TABLE t_plat_changemodelfe ALTER COLUMN fsourcefield VARCHAR(16)", null);
        MsbdDbParamServiceHelper.updateParam(K, "true", null);
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelFieldMappingParam(PO, List.of("payamt", "deliverbaseqtydown"), K);
        // Because the insert failed, the gate stays true, so a later call will still run instead
        // of being skipped.
        assertTrue(MsbdDbParamServiceHelper.getBoolean(K));
        assertEquals(26, rows(900, "mappingentity").size());
        assertEquals(1, rows(902, "mappingentity").size());
    }

    @Test
    void billTypeUpgradeAddsMissingSourceTypes() {
        MsbdDbParamServiceHelper.updateParam(K, "true", null);
        // 702 is mapped on model 900 already (to 712): only 701 is added there
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelBillType("pm_purorderbill", Map.of(701L, 711L, 702L, 711L), K);
        assertFalse(MsbdDbParamServiceHelper.getBoolean(K));
        // Model 900 keeps its existing 702>712 row at seq 1 and gains 701>711 at seq 2 with push
        // type A. Model 902 receives both types.
        assertEquals(List.of("1 702>712 A", "2 701>711 A"), rows(900, "billtypeentity"));
        assertEquals(2, rows(902, "billtypeentity").size());
        assertEquals(List.of(), rows(901, "billtypeentity"));
        assertEquals(List.of(), rows(903, "billtypeentity"));

        MsbdDbParamServiceHelper.updateParam(K, "true", null);
        // Source type 701 is already on model 900, so mapping it to a different change type adds
        // no row. Only the source type is checked.
        ChangeModelFieldMappingUpgradeHelper.upgradeChangeModelBillType("pm_purorderbill", Map.of(701L, 712L), K);
        assertEquals(2, rows(900, "billtypeentity").size());
    }
}
