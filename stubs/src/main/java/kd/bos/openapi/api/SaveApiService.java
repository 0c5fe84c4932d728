/*
 * Finds the openapi_apilist record whose urlformat equals the url from "/v2" on, answering 404
 * when none matches. The record's save plug-in, when named, may rework the request maps; each map
 * is then applied to its bill, loaded by "id" or new, and saved alone, so a failing bill does not
 * stop the rest. Error-level messages of each save become that bill's errors, and any failed bill
 * makes the code "400", else "0". A KDBizException outside the per-bill loop gives a 400 carrying
 * its message. The result goes out as JSON, through the record's serializer plug-in when one is
 * named.
 */
package kd.bos.openapi.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.api.plugin.SerializerResult;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/* Stand-in of the platform's open API save service: runs the save API registered on openapi_apilist for a url
   (save plug-in, data applied to the bills, save operation per bill, ApiSaveResult, serializer plug-in). */
public class SaveApiService {
    private static final Log log = LogFactory.getLog(SaveApiService.class);
    private static final String JSON = "application/json";
    private static final String PROJECT = "bos-openapi";

    /** One request: the url is set on the request context and the thread cache starts empty. */
    public static SerializerResult save(String url, List<Map<String, Object>> data) {
        RequestContext.get().setClientUrl(url);
        ThreadCache.clear();
        int v2 = url == null ? -1 : url.indexOf("/v2");
        DynamicObject api = v2 < 0 ? null : BusinessDataServiceHelper.loadSingle("openapi_apilist", "id",
            new QFilter("urlformat", "=", url.substring(v2)).toArray());
        if (api == null) {
            String msg = ResManager.loadKDString("没有找到请求地址“{0}”对应的API。", "SaveApiService_0", PROJECT, url);
            return new SerializerResult(JSON, SerializationUtils.toJsonString(new OpenApiResult(false, "404", msg, null)));
        }
        String entity = (String) api.getDynamicObject("bizobject").getPkValue();
        OpenApiResult result;
        try {
            ApiSavePlugin savePlugin = newInstance(api.getString("saveplugin"));
            ApiSaveResult saveResult = saveBills(entity, savePlugin == null ? data : savePlugin.preHandleRequestData(data));
            boolean ok = saveResult.getFailCount() == 0;
            result = new OpenApiResult(ok, ok ? "0" : "400", null, saveResult);
        } catch (KDBizException e) {
            log.error("保存接口{}执行失败：{}", url, e.getMessage());
            result = new OpenApiResult(false, "400", e.getMessage(), null);
        }
        ApiSerializerPlugin serializer = newInstance(api.getString("serializerplugin"));
        return serializer != null ? serializer.serialize(result, JSON, JSON)
            : new SerializerResult(JSON, SerializationUtils.toJsonString(result));
    }

    /** Each map to its bill (by "id", else a new one), then the bill's save operation; an error fails only that bill. */
    private static ApiSaveResult saveBills(String entity, List<Map<String, Object>> data) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        ApiSaveResult result = new ApiSaveResult();
        for (int i = 0; i < data.size(); i++) {
            Object id = data.get(i).get("id");
            ApiSaveItemData item = new ApiSaveItemData();
            Set<String> errors = new LinkedHashSet<>();
            DynamicObject bill = null;
            try {
                bill = id == null || "".equals(id) ? new DynamicObject(type) : BusinessDataServiceHelper.loadSingle(id, entity);
                if (bill == null) {
                    throw new KDBizException(ResManager.loadKDString("id为“{0}”的单据不存在。", "SaveApiService_1", PROJECT, id));
                }
                apply(bill, data.get(i));
                OperationResult op = OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] {bill}, null);
                for (IOperateInfo info : op.getAllErrorOrValidateInfo()) {
                    if ("Error".equals(info.getLevel())) errors.add(info.getMessage());
                }
                if (!op.isSuccess() && errors.isEmpty()) errors.add(String.valueOf(op.getMessage()));
                id = op.isSuccess() ? bill.getPkValue() : id;
            } catch (RuntimeException e) {
                log.warn("第{}张单据保存失败：{}", i + 1, e.getMessage());
                errors.add(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            String billNo = type instanceof BillEntityType ? ((BillEntityType) type).getBillNo() : null;
            item.setNumber(bill != null && billNo != null ? bill.getString(billNo) : null);
            item.setBillIndex(i);
            item.setId(id == null ? null : id.toString());
            item.setBillStatus(errors.isEmpty());
            if (!errors.isEmpty()) item.getErrors().add(new ApiSaveRowErrorData(entity, null, errors, null, null));
            result.getResult().add(item);
        }
        long fail = result.getResult().stream().filter(r -> !r.isBillStatus()).count();
        result.setFailCount(fail);
        result.setSuccessCount(data.size() - fail);
        return result;
    }

    /** Sets the given fields; an entry's rows update the row with the same id or *_extid value, others are added. */
    @SuppressWarnings("unchecked")
    private static void apply(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            DynamicProperty p = obj.getDynamicObjectType().getProperty(v.getKey());
            if (p instanceof EntryProp && v.getValue() instanceof List) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (Object row : (List<Object>) v.getValue()) {
                    DynamicObject match = findRow(rows, (Map<String, Object>) row);
                    apply(match != null ? match : rows.addNew(), (Map<String, Object>) row);
                }
            } else if (!"id".equals(v.getKey())) {
                obj.set(v.getKey(), v.getValue());
            }
        }
    }

    private static DynamicObject findRow(DynamicObjectCollection rows, Map<String, Object> row) {
        List<String> keys = new ArrayList<>();
        for (String k : row.keySet()) {
            if (row.get(k) != null && ("id".equals(k) || k.endsWith("_extid"))) keys.add("id".equals(k) ? 0 : keys.size(), k);
        }
        for (String k : keys) {
            for (DynamicObject r : rows) {
                if (row.get(k).toString().equals(String.valueOf(r.get(k)))) return r;
            }
        }
        return null;
    }

    private static <T> T newInstance(String className) {
        if (className == null || className.trim().isEmpty()) return null;
        try {
            return (T) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
