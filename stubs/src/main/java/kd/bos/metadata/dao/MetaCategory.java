package kd.bos.metadata.dao;

/* Stand-in of the platform's MetaCategory: the kinds of runtime metadata (entity, form). */
public enum MetaCategory {
    Entity, Form
}
