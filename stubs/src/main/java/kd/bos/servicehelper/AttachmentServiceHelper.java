package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;

/*
 * Stand-in of the platform's AttachmentServiceHelper: the attachments of a bill's attachment panel are bd_attachment
 * records (table T_BAS_ATTACHMENT, uid in fnumber) tied to entity, bill id and panel; files live in the file service.
 */
public class AttachmentServiceHelper {
    private static final String ENTITY = "bd_attachment";

    /** The attachments of a bill's panel, oldest first, as maps (uid, name, size, type, url, relativeUrl, description, createUserId, lastModified, status, attPkId). */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject att : load(formId, pkId, attachKey, null)) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("uid", att.getString("uid"));
            map.put("name", att.getString("name"));
            map.put("size", att.getLong("size"));
            map.put("type", att.getString("type"));
            map.put("url", att.getString("url"));
            map.put("relativeUrl", att.getString("url"));
            map.put("description", att.getString("description"));
            DynamicObject creator = att.getDynamicObject("creator");
            map.put("createUserId", creator == null ? null : creator.getPkValue());
            map.put("lastModified", new Date(att.getLong("modifytime")));
            map.put("status", "success");
            map.put("entityNum", formId);
            map.put("billPkId", String.valueOf(pkId));
            map.put("attPkId", att.getPkValue());
            list.add(map);
        }
        return list;
    }

    /** Adds the attachments (maps as getAttachments gives them; url = file service path) to a bill's panel. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> records = new ArrayList<>();
        for (Map<String, Object> map : attachments) {
            long id = DB.genGlobalLongId();
            Object uid = map.get("uid") == null ? "rc-upload-" + id : map.get("uid");
            Object modified = map.get("lastModified");
            String name = (String) map.get("name");
            DynamicObject att = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            att.set("id", id);
            att.set("number", String.valueOf(id));
            att.set("uid", uid);
            att.set("name", name);
            att.set("size", map.get("size") == null ? 0L : ((Number) map.get("size")).longValue());
            att.set("url", map.get("url"));
            att.set("type", map.get("type") != null ? map.get("type") : name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
            att.set("description", map.get("description"));
            att.set("creator", BusinessDataServiceHelper.loadSingleFromCache(RequestContext.get().getCurrUserId(), "bos_user"));
            att.set("createtime", new Date());
            att.set("modifytime", modified instanceof Date ? ((Date) modified).getTime() : modified instanceof Number ? ((Number) modified).longValue() : System.currentTimeMillis());
            att.set("status", "B");
            att.set("tempfile", 0);
            att.set("entitynum", formId);
            att.set("billpkid", String.valueOf(pkId));
            att.set("attachmentpanel", attachKey);
            records.add(att);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }

    /** Removes the attachment with this uid from the bill (the file stays, other records may use it). */
    public static void remove(String formId, Object pkId, Object uid) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject att : load(formId, pkId, null, uid)) {
            ids.add(att.getPkValue());
        }
        ORM.delete(EntityMetadataCache.getDataEntityType(ENTITY), ids);
    }

    /** The attachment record with this uid (its creator among its fields). */
    public static DynamicObject getAttCreatorByUID(String uid) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "id,creator", new QFilter("uid", "=", uid).toArray());
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject att = BusinessDataServiceHelper.loadSingle(attPk, ENTITY);
        return new AttachmentDto(att.getString("name"), att.getLong("size"), att.getString("url"));
    }

    /** Moves a temp file (url as the temp file cache gave it, with session) into the file service; gives its path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId, String name) {
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + UUID.randomUUID() + "/" + name;
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .getInputStream(EncreptSessionUtils.decryptSession(tempUrl))) {
            return FileServiceFactory.getAttachmentFileService().upload(path, in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static DynamicObject[] load(String formId, Object pkId, String attachKey, Object uid) {
        QFilter filter = new QFilter("entitynum", "=", formId).and("billpkid", "=", String.valueOf(pkId));
        if (attachKey != null) {
            filter.and("attachmentpanel", "=", attachKey);
        }
        if (uid != null) {
            filter.and("uid", "=", uid);
        }
        DynamicObject[] atts = BusinessDataServiceHelper.load(ENTITY, "id", filter.toArray());
        java.util.Arrays.sort(atts, java.util.Comparator.comparingLong(a -> a.getLong("id")));
        return atts;
    }
}
