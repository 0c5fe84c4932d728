package kd.scmc.pm.business.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/* Demo purchase app: the change service of its purchase order change bill (pm_xspurorderbill), which the change model
   uses when it names no plug-in: the bill's entries with their buttons and fields, and the fields a bill keeps locked
   (the price without tax while prices are entered with tax). */
public class XPurOrderBillChangeService {
    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        Map<String, Map<String, String>> result = new HashMap<>();
        result.put("billentry", entry("billentry", "tbmainentry", "addrow", "deleterow", "modifyrow", "entry"));
        result.put("planentry", entry("planentry", "tbplanentry", "addplanrow", "deleteplanrow", "modifyplanrow", "plan"));
        return result;
    }

    private static Map<String, String> entry(String entity, String toolbar, String add, String delete, String modify, String prefix) {
        Map<String, String> value = new HashMap<>();
        value.put("entity", entity);
        value.put("entry_toolbar", toolbar);
        value.put("btn_add", add);
        value.put("btn_delete", delete);
        value.put("btn_modify", modify);
        value.put("changetype", prefix + "changetype");
        value.put("srcid", prefix + "srcid");
        return value;
    }

    public Map<String, Set<String>> getXBillEnablePropertyList(DynamicObject xBill) {
        Set<String> unenable = new HashSet<>();
        if (xBill.getBoolean("isintax")) {
            unenable.add("price");
        }
        Map<String, Set<String>> result = new HashMap<>();
        result.put("unenable", unenable);
        return result;
    }
}
