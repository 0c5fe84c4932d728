/*
 * Exercises the change bill's OpenAPI save through Host.callSaveApi and, for rollback, calls
 * XSApiSerializerPlugin directly. Each test loads the demo data as user 1001, and reset clears the
 * enablexspurorderbill parameter that preHandleChecks changes. The helpers build ordered request
 * maps, post them, and read per-bill results from the parsed JSON reply. The thread cache key
 * changemodel_exist_bill holds the ids of change bills found already existing for a request, and
 * the rollback test shows such bills are not deleted.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.changemodel.webapi.XSApiSavePlugin;
import kd.mpscmm.msbd.changemodel.webapi.XSApiSerializerPlugin;

/** The change bill's save API (XSApiSavePlugin.preHandleRequestData, XSApiSerializerPlugin.serialize). */
public class XSApiTest {
    static final String URL = "https://host/kapi/v2/pm/pm_xspurorderbill/save";
    static final String X = "pm_xspurorderbill";

    @BeforeEach
    void boot() {
        Host.boot();
        Host.importRecords("data/demo.json");
        Host.setCurrentUser(1001L);
    }

    @AfterEach
    void reset() {
        SystemParamServiceHelper.setBillParameter("pm_purorderbill", "enablexspurorderbill", null);
    }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Alternating keys and values go into a LinkedHashMap so the request keeps the written
        // order. An odd count throws ArrayIndexOutOfBoundsException, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    @SafeVarargs
    static List<Map<String, Object>> list(Map<String, Object>... maps) {
        // Copied into an ArrayList so the list can be changed; List.of alone gives an immutable
        // list.
        return new ArrayList<>(List.of(maps));
    }

    static Map<String, Object> addRow(String extId) {
        // An added row (type A) with material, unit and linetype, which preHandleChecks shows are
        // required for added rows.
        return m("entry_extid", extId, "entrychangetype", "A", "material", 501, "unit", 201, "qty", 5, "linetype", 601);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> call(List<Map<String, Object>> data) {
        // The parsed reply carries status, message and data, which the tests read.
        return SerializationUtils.fromJsonString(Host.callSaveApi(URL, data).getBody(), Map.class);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> item(Map<String, Object> res, int i) {
        // The casts assume the reply's data.result is a list of maps.
        return ((List<Map<String, Object>>) ((Map<String, Object>) res.get("data")).get("result")).get(i);
    }

    static DynamicObject[] xBills(String extId) {
        // Rows with changestatus "D" are left out, so counts see only one bill per _extid.
        return BusinessDataServiceHelper.load(X, "id", new QFilter[] {new QFilter("_extid", "=", extId), new QFilter("changestatus", "!=", "D")});
    }

    @Test
    void savePluginResolvesIdsThroughSaveApi() {
        // No change bill exists yet for EXT-PO-0001, so bizchange creates one. Row EXT-PO-0001-1
        // is matched by entry_extid, and NEW-1 is appended as the fourth row.
        Map<String, Object> res = call(list(m("_extid", "EXT-PO-0001", "remark", "改期", "billentry",
            list(m("entry_extid", "EXT-PO-0001-1", "qty", 120), addRow("NEW-1")))));
        assertEquals(true, res.get("status"), res.toString());
        DynamicObject xBill = xBills("EXT-PO-0001")[0];
        assertEquals(xBill.getPkValue().toString(), item(res, 0).get("id"));
        assertEquals("3", xBill.getString("billcretype"));
        assertEquals("改期", xBill.getString("remark"));
        List<DynamicObject> rows = xBill.getDynamicObjectCollection("billentry");
        assertEquals(4, rows.size());
        // compareTo is used so a different BigDecimal scale does not fail the check.
        assertEquals(0, rows.get(0).getBigDecimal("qty").compareTo(new java.math.BigDecimal(120)));
        assertEquals("A", rows.get(3).getString("entrychangetype"));
        // The bill was created within this request, so the cache of already existing bills stays
        // empty.
        assertTrue(((Set<?>) ThreadCache.get("changemodel_exist_bill")).isEmpty());
        // the change bill now exists: found by header _extid (not its "D" copy), then by id; both kept in the thread cache
        res = call(list(m("_extid", "EXT-PO-0001", "remark", "再改")));
        assertEquals(xBill.getPkValue().toString(), item(res, 0).get("id"));
        assertEquals(Set.of(xBill.getPkValue()), ThreadCache.get("changemodel_exist_bill"));
        // Addressed by id, the entry_extid NEW-1 updates the row added earlier instead of adding
        // another, so there are still 4 rows.
        res = call(list(m("id", xBill.getPkValue(), "billentry", list(m("entry_extid", "NEW-1", "qty", 7)))));
        assertEquals(true, res.get("status"), res.toString());
        assertEquals(4, BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), X).getDynamicObjectCollection("billentry").size());
        assertEquals(1, xBills("EXT-PO-0001").length);
    }

    @Test
    void serializerRollsBackFailedBillsThroughSaveApi() {
        // The first call creates the change bill for EXT-PO-0001, and its id comes back as a
        // string.
        Object existing = item(call(list(m("_extid", "EXT-PO-0001", "remark", "x"))), 0).get("id");
        // curtotalamount passes the plug-in's checks but the demo change bill has no such field: both saves fail
        Map<String, Object> res = call(list(m("id", Long.valueOf((String) existing), "curtotalamount", 1),
            m("_extid", "EXT-PO-0002", "curtotalamount", 1)));
        assertEquals(2, ((Number) ((Map<?, ?>) res.get("data")).get("failCount")).intValue());
        // The second bill, created by bizchange within this request, still reports its id although
        // its save failed.
        assertNotNull(item(res, 1).get("id"));
        assertEquals(1, xBills("EXT-PO-0001").length, "a bill that existed before stays");
        assertEquals(0, xBills("EXT-PO-0002").length, "the bill made by bizchange is deleted");
    }

    /** Refuses to delete bill 5001, so that its rollback fails. */
    public static class RefuseDelete5001 extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity data : dataEntities) {
                // Compares a primitive long, so a missing id would be read through getLong, not
                // skipped.
                if (data.getDataEntity().getLong("id") == 5001L) addErrorMessage(data, "不允许删除5001");
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void rollbackByStatusAndFailureResult() {
        // The delete operation's raw metadata is changed in place, so deletes of the change bill
        // in this test run RefuseDelete5001.
        Map<String, Object> delete = (Map<String, Object>) ((Map<String, Object>) EntityMetadataCache.getRaw(X).get("operations")).get("delete");
        delete.put("validators", List.of(RefuseDelete5001.class.getName()));
        // Four bills in different states: 5001 submitted, 5002 audited but not valid, 5003 audited
        // and valid, and 5004 submitted.
        Host.importRecords("{\"pm_xspurorderbill\": [{\"id\": 5001, \"billstatus\": \"B\"}, {\"id\": 5002, \"billstatus\": \"C\", \"validstatus\": \"A\"},"
            + "{\"id\": 5003, \"billstatus\": \"C\", \"validstatus\": \"B\"}, {\"id\": 5004, \"billstatus\": \"B\"}]}");
        // The serializer is called directly here, so the request URL is set by hand first.
        Host.setUrl(URL);
        // Marks 5004 as already existing before the request, so the rollback keeps it.
        ThreadCache.put("changemodel_exist_bill", new HashSet<>(Set.of(5004L)));
        ApiSaveResult saveResult = new ApiSaveResult();
        // Each of the four bills gets one failed-row error, and all four are counted as failures.
        for (long id = 5001; id <= 5004; id++) {
            ApiSaveItemData it = new ApiSaveItemData();
            it.setId(String.valueOf(id));
            it.getErrors().add(new ApiSaveRowErrorData(X, null, new HashSet<>(Set.of("失败")), null, null));
            saveResult.getResult().add(it);
        }
        saveResult.setFailCount(4);
        String body = new XSApiSerializerPlugin().serialize(new OpenApiResult(false, "400", null, saveResult), "json", "json").getBody();
        assertTrue(body.contains("失败") && body.contains("不允许删除5001"), "a failed rollback adds its message: " + body);
        assertEquals("A", BusinessDataServiceHelper.loadSingle(5001L, X).getString("billstatus"), "submitted: unsubmitted, delete refused");
        assertNull(BusinessDataServiceHelper.loadSingle(5002L, X), "audited, not valid: unaudited, deleted");
        assertEquals("C", BusinessDataServiceHelper.loadSingle(5003L, X).getString("billstatus"));
        assertEquals("A", BusinessDataServiceHelper.loadSingle(5004L, X).getString("billstatus"), "in the cache: not deleted");
        // A body that is not an ApiSaveResult is reported as errorCode 500 with the request's
        // trace id.
        body = new XSApiSerializerPlugin().serialize(new OpenApiResult(true, "0", null, "not a save result"), "json", "json").getBody();
        assertTrue(body.contains("\"errorCode\":\"500\"") && body.contains(RequestContext.get().getTraceId()), body);
    }

    @Test
    void preHandleChecks() {
        // One request combines several faults, and all of them come back joined in one message.
        // They include an unchangeable field, a missing id or _extid on the header and on a row,
        // an unknown id, a duplicate new entry_extid, an added row already in the source, and
        // missing required fields.
        Map<String, Object> res = call(list(
            m("_extid", "EXT-PO-0001", "billentry", list(addRow("N1"), addRow("N1"), m("entry_extid", "N3", "entrychangetype", "A", "qty", 5),
                m("qty", 3), m("entry_extid", "EXT-PO-0001-2", "amount", 9),
                m("entry_extid", "EXT-PO-0001-1", "planentry", list(m("planchangetype", "C"), m("material", 501))))),
            m("remark", "no id"),
            m("id", 999L, "location", "x"),
            m("_extid", "EXT-PO-0002", "billentry", list(addRow("EXT-PO-0002-1")))));
        String msg = (String) res.get("message");
        assertEquals(false, res.get("status"));
        // The two unchangeable fields may be listed in either order, so the pattern accepts both.
        assertTrue(msg.matches("(?s).*“(amount,material|material,amount)”不是可变更字段.*"), msg);
        for (String part : new String[] {"“location”不是可变更字段", "id | _extid不能为空或不传。",
            "billentry.id | _extid不能为空或不传。", "“999”没匹配到变更单。", "新增行的entry_extid存在重复值:[N1]",
            "EXT-PO-0002-1的变更方式为新增，但原订单已存在此行", "billentry第3行变更方式为新增，material,unit,linetype为必录字段不能为空"}) {
            assertTrue(msg.contains(part), part + " in " + msg);
        }
        // No change bill exists afterwards, so none of the checks let a bizchange run.
        assertEquals(0, BusinessDataServiceHelper.load(X, "id", new QFilter[0]).length, "no bizchange ran");

        SystemParamServiceHelper.setBillParameter("pm_purorderbill", "enablexspurorderbill", false);
        assertTrue(((String) call(list(m("_extid", "EXT-PO-0001"))).get("message")).startsWith("请先启用"));
        SystemParamServiceHelper.setBillParameter("pm_purorderbill", "enablexspurorderbill", null);
        // Without /v2 in the URL, the plug-in gets no form id and throws the no-model message when
        // called directly.
        Host.setUrl("https://host/kapi/pm/pm_xspurorderbill/save");
        assertTrue(assertThrows(KDBizException.class, () -> new XSApiSavePlugin().preHandleRequestData(list(m("id", 1L))))
            .getMessage().startsWith("当前单据没有启用的变更方案"), "no /v2: no form id");
        DynamicObject model = BusinessDataServiceHelper.loadSingle(900L, "plat_changemodel");
        model.set("enable", "0");
        SaveServiceHelper.save(new DynamicObject[] {model});
        // Through the API, a disabled model comes back as the reply message instead of an
        // exception.
        assertTrue(((String) call(list(m("_extid", "EXT-PO-0001"))).get("message")).startsWith("当前单据没有启用的变更方案"));
        Host.setUrl("https://host/kapi/v2/pm/unknown/save");
        assertTrue(assertThrows(KDBizException.class, () -> new XSApiSavePlugin().preHandleRequestData(list(m("id", 1L))))
            .getMessage().startsWith("没找到对应的业务对象"));
    }
}
