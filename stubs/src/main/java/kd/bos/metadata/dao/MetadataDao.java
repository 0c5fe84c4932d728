package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

/* Stand-in of the platform's MetadataDao: reads runtime entity/form metadata; the id of both is the entity number. */
public class MetadataDao {
    /** The metadata id of an entity or form number (the number itself), or null when there is no such entity. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return number != null && EntityMetadataCache.exists(number) ? number : null;
    }

    /** EntityMetadata for MetaCategory.Entity, FormMetadata for MetaCategory.Form; null when unknown. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        if (id == null || !EntityMetadataCache.exists(id)) return null;
        return category == MetaCategory.Form ? EntityMetadataCache.getFormMetadata(id) : EntityMetadataCache.getEntityMetadata(id);
    }
}
