package kd.bos.form;

/* Stand-in of the platform's FormConfig: the runtime config of a form, here the entity it edits. */
public class FormConfig {
    private String entityTypeId;

    public String getEntityTypeId() { return entityTypeId; }

    public void setEntityTypeId(String entityTypeId) { this.entityTypeId = entityTypeId; }
}
