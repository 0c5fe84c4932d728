/*
 * Checks the save guard on pm_purorderbill. Saving an audited bill whose changestatus differs from
 * the stored one is refused with an error and nothing is written. The guard is passed by the
 * frombizvalid option variable, by an unaudited bill, or by setting the bill parameter
 * enablexspurorderbill to false. changed() loads a bill and sets its status to B without saving,
 * and save() runs the save operation with an optional OperateOption.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** SrcBillSaveChangeStatusValidator on the save of pm_purorderbill. */
public class SrcBillSaveGuardTest {

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
    }

    @AfterEach
    void reset() {
        // The bill parameter is reset after each test so a false value set in guardPasses does not
        // switch the guard off in other tests.
        SystemParamServiceHelper.setBillParameter("pm_purorderbill", "enablexspurorderbill", null);
    }

    @Test
    void auditedBillWithOtherChangeStatusIsRefused() {
        // The stored status of bill 1 is A, so saving it with B is refused.
        OperationResult r = save(changed(1L), null);
        assertFalse(r.isSuccess());
        assertEquals("单据PO-2024-0001的变更状态与数据库不一致，不允许保存。", r.getAllErrorOrValidateInfo().get(0).getMessage());
        // The refused save leaves the stored status at A.
        assertEquals("A", BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill").getString("changestatus"));
        // same status as stored: saved
        assertTrue(save(BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill"), null).isSuccess());
    }

    @Test
    void guardPasses() {
        OperateOption fromBizValid = OperateOption.create();
        // The frombizvalid variable set to "true" lets the differing status through, and B is
        // stored.
        fromBizValid.setVariableValue("frombizvalid", "true");
        assertTrue(save(changed(1L), fromBizValid).isSuccess());
        assertEquals("B", BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill").getString("changestatus"));

        // unaudited bill
        assertTrue(OperationServiceHelper.executeOperate("unaudit", "pm_purorderbill", new Object[]{2L}, null).isSuccess());
        assertTrue(save(changed(2L), null).isSuccess());

        // bill parameter enablexspurorderbill off
        SystemParamServiceHelper.setBillParameter("pm_purorderbill", "enablexspurorderbill", false);
        DynamicObject po = BusinessDataServiceHelper.loadSingle(1L, "pm_purorderbill");
        po.set("changestatus", "C");
        assertTrue(save(po, null).isSuccess());
    }

    private static DynamicObject changed(long id) {
        DynamicObject po = BusinessDataServiceHelper.loadSingle(id, "pm_purorderbill");
        po.set("changestatus", "B");
        return po;
    }

    private static OperationResult save(DynamicObject po, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", "pm_purorderbill", new DynamicObject[]{po}, option);
    }
}
