package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;

/* The stand-in platform's host entry: boots a fresh in-memory H2 database with the tables of every metadata/*.json on
   the classpath (and runs every sql/*.sql), imports records from JSON, sets the current user and client url, and
   prints objects as JSON. Other stand-ins add their entry points (operations, views, open API) beside these. */
public class Host {
    private static final AtomicInteger BOOTS = new AtomicInteger();

    /** A fresh database: metadata loaded, one table per entity and entry level, sql/*.sql run; user and url cleared. */
    public static synchronized void boot() {
        EntityMetadataCache.clear();
        DB.init("jdbc:h2:mem:kdhost" + BOOTS.incrementAndGet() + "_" + System.nanoTime() + ";DB_CLOSE_DELAY=-1", 100_000_000L);
        for (String name : EntityMetadataCache.loadClasspath()) ORM.createTables(EntityMetadataCache.getDataEntityType(name));
        for (String script : EntityMetadataCache.classpathTexts("sql", ".sql").values()) DB.executeScript(script);
        RequestContext.setGlobal(new RequestContext());
        RequestContext.set(null);
    }

    /** Imports records: JSON text, or the classpath resource holding it. {"entity": [{field: value, entry: [..]}]};
        base data by id, multi base data as id lists, dates as "yyyy-MM-dd[ HH:mm:ss]". Returns the saved objects. */
    @SuppressWarnings("unchecked")
    public static List<DynamicObject> importRecords(String classpathResourceOrJsonText) {
        String json = classpathResourceOrJsonText.trim();
        if (!json.startsWith("{")) {
            try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(json.startsWith("/") ? json.substring(1) : json)) {
                if (in == null) throw new KDException("找不到记录文件：" + json);
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new KDException("读取记录文件失败：" + e.getMessage(), e);
            }
        }
        Map<String, Object> all = SerializationUtils.fromJsonString(json, LinkedHashMap.class);
        List<DynamicObject> saved = new ArrayList<>();
        for (Map.Entry<String, Object> e : all.entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(e.getKey());
            List<DynamicObject> objs = new ArrayList<>();
            for (Object rec : (List<Object>) e.getValue()) {
                DynamicObject o = new DynamicObject(type);
                fill(o, (Map<String, Object>) rec);
                objs.add(o);
            }
            saved.addAll(List.of(ORM.save(objs.toArray(new DynamicObject[0]))));
        }
        return saved;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject o, Map<String, Object> values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            DynamicProperty p = o.getDynamicObjectType().getProperty(v.getKey());
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object row : (List<Object>) v.getValue()) fill(rows.addNew(), (Map<String, Object>) row);
            } else {
                o.set(v.getKey(), v.getValue());
            }
        }
    }

    public static void setCurrentUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    public static void setUrl(String url) {
        RequestContext.get().setClientUrl(url);
    }

    /** Opens the list of an entity's bills (its list plug-ins run); select rows and invoke operations on it. */
    public static kd.bos.list.ListView openList(String entity) {
        kd.bos.list.ListShowParameter p = new kd.bos.list.ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        return new kd.bos.list.ListView(p);
    }

    /** Opens a bill of an entity in its form (its form plug-ins run): by pk, or a new bill when pk is null. */
    public static kd.bos.bill.BillView openBill(String entity, Object pk) {
        return kd.bos.bill.BillView.open(entity, pk);
    }

    /** An object as pretty JSON: fields, entries as arrays, base data as {id, number, name}. */
    public static String toJson(DynamicObject o) {
        try {
            return SerializationUtils.getMapper().writerWithDefaultPrettyPrinter().writeValueAsString(toMap(o));
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new KDException(e.getMessage(), e);
        }
    }

    public static Map<String, Object> toMap(DynamicObject o) {
        return SerializationUtils.toMap(o);
    }

    /** Calls the save API registered for the url (openapi_apilist) with the bills' data; gives the serialized response. */
    public static kd.bos.openapi.api.plugin.SerializerResult callSaveApi(String url, List<Map<String, Object>> data) {
        return kd.bos.openapi.api.SaveApiService.save(url, data);
    }
}
