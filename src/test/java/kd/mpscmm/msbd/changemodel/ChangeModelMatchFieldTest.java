/*
 * Checks that ChangeModelMatchFieldHelper.matchFields appends the mapping rows that change model
 * 900's source bill needs. Each block loads the model into a DataModel, runs the helper and reads
 * only the rows after the 25 the demo model starts with. The model is reloaded before each
 * scenario, so edits from one block never reach the next.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelMatchFieldHelper;

/** The change-model form adds the mappings its source bill always needs. */
public class ChangeModelMatchFieldTest {
    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
    }

    /**
     * Wraps a freshly loaded plat_changemodel record, so any unsaved edits from an earlier call
     * are dropped.
     */
    private static IDataModel model(long id) {
        return new DataModel(BusinessDataServiceHelper.loadSingle(id, "plat_changemodel"));
    }

    /** "sourcefield/targetfield sourcefieldname/targetfieldname clearsourcefield" of the rows from index 25 on. */
    private static List<String> added(IDataModel m) {
        // The demo model holds 25 mapping rows, so skipping 25 leaves just what the helper added.
        // Sorting makes the expected list independent of the order the helper appends rows in.
        return m.getEntryEntity("mappingentity").stream().skip(25).map(r -> r.get("sourcefield") + "/" + r.get("targetfield") + " "
                + r.get("sourcefieldname") + "/" + r.get("targetfieldname") + " " + r.get("clearsourcefield")).sorted().collect(Collectors.toList());
    }

    @Test
    void purchaseOrderModelGetsLocationAndIsintax() {
        IDataModel m = model(900L);
        ChangeModelMatchFieldHelper.matchFields(m);
        // Saving and reloading proves the added rows are persisted, not only present in memory.
        SaveServiceHelper.save(new DynamicObject[]{m.getDataEntity()});
        m = model(900L);
        assertEquals(List.of("isintax/isintax 单据头.录入含税价/单据头.录入含税价 clear",
                "location/location 单据头.收货地址/单据头.收货地址 clear"), added(m));
    }

    @Test
    void nothingForMappedFieldsOtherTypesOrSources() {
        IDataModel m = model(900L);
        ChangeModelMatchFieldHelper.matchFields(m);
        // A second run still gives 27 rows (25 plus the 2 added), so a target field that is
        // already mapped is not added again.
        ChangeModelMatchFieldHelper.matchFields(m);
        assertEquals(27, m.getEntryRowCount("mappingentity"));

        m = model(900L);
        // A blank row whose targetfield is location makes the helper skip location. The row prints
        // as "/location / " because its other values are empty, and only isintax is added.
        int location = m.createNewEntryRow("mappingentity");
        m.setValue("targetfield", "location", location);
        ChangeModelMatchFieldHelper.matchFields(m);
        assertEquals(List.of("/location / ", "isintax/isintax 单据头.录入含税价/单据头.录入含税价 clear"), added(m));

        m = model(900L);
        // Change type B on the header, and below a different source bill, each leave the 25
        // original rows as they are.
        m.setValue("changetype", "B", 0);
        ChangeModelMatchFieldHelper.matchFields(m);
        assertEquals(25, m.getEntryRowCount("mappingentity"));

        m = model(900L);
        m.setValue("srcbill", BusinessDataServiceHelper.loadSingle("pm_xspurorderbill", "bos_entityobject"), 0);
        ChangeModelMatchFieldHelper.matchFields(m);
        assertEquals(25, m.getEntryRowCount("mappingentity"));
    }
}
