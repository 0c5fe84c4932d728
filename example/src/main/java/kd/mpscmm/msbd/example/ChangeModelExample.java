package kd.mpscmm.msbd.example;

import java.math.BigDecimal;

import kd.bos.bill.BillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The example: plays the host's part for one business change of a demo purchase order. It starts a change
 * (bizchange), edits the change bill in its form as a user would, saves it, makes it effective (bizvalid), and
 * prints the source bill before and after, the change-history rows and the change log.
 */
public class ChangeModelExample {

    public static void main(String[] args) {
        long srcId = args.length > 0 ? Long.parseLong(args[0]) : 1L;
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
        print("source bill before", Host.toJson(BusinessDataServiceHelper.loadSingle(srcId, "pm_purorderbill")));

        check("bizchange", OperationServiceHelper.executeOperate("bizchange", "pm_purorderbill", new Object[]{srcId}, null));
        DynamicObject xBill = BusinessDataServiceHelper.load("pm_xspurorderbill", "id", new QFilter[]{
            new QFilter("sourcebillid", "=", srcId), new QFilter("changestatus", "=", "A")})[0];

        BillView view = Host.openBill("pm_xspurorderbill", xBill.getPkValue());
        view.getModel().setValue("deliverytype", "2");
        view.getModel().setValue("qty", new BigDecimal("120"), 0);
        view.selectRows("billentry", 1);
        view.clickItem("deleterow");
        view.clickItem("addrow");
        int row = view.getModel().getEntryRowCount("billentry") - 1;
        view.getModel().setValue("material", 503L, row);
        view.getModel().setValue("unit", 201L, row);
        view.getModel().setValue("linetype", 601L, row);
        view.getModel().setValue("qty", new BigDecimal("10"), row);
        view.getModel().setValue("price", new BigDecimal("15"), row);
        view.getTips().forEach(tip -> System.out.println("tip: " + tip));
        check("save", view.invokeOperation("save"));

        check("bizvalid", OperationServiceHelper.executeOperate("bizvalid", "pm_xspurorderbill", new Object[]{xBill.getPkValue()}, null));
        print("source bill after", Host.toJson(BusinessDataServiceHelper.loadSingle(srcId, "pm_purorderbill")));
        for (DynamicObject resume : BusinessDataServiceHelper.load("msbd_changeresume", "id", new QFilter[]{new QFilter("srcbillid", "=", srcId)})) {
            print("change history", Host.toJson(resume));
        }
        for (DynamicObject log : BusinessDataServiceHelper.load("plat_xbilllog", "id", new QFilter[]{new QFilter("xbillid", "=", xBill.getPkValue())})) {
            print("change log", log.getString("xmdjson_tag"));
        }
    }

    private static void check(String operation, OperationResult result) {
        System.out.println(operation + ": " + (result != null && result.isSuccess() ? "done" : "refused"));
        if (result != null) {
            for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
                System.out.println("  " + info.getMessage());
            }
        }
    }

    private static void print(String title, String json) {
        System.out.println("== " + title + " ==");
        System.out.println(json);
    }
}
