package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;

/* Stand-in of the platform's ConditionValidation: a validation rule; bills outside its filter condition (JSON) fail with its message. */
public class ConditionValidation {
    private boolean enabled = true;
    private LocaleString description;
    private LocaleString message;
    private String condition;
    private String level = "Error";

    public boolean getEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public LocaleString getDescription() { return description; }

    public void setDescription(LocaleString description) { this.description = description; }

    public LocaleString getMessage() { return message; }

    public void setMessage(LocaleString message) { this.message = message; }

    /** The filter condition, as the JSON text of a FilterCondition. */
    public String getCondition() { return condition; }

    /** Takes the FilterCondition as JSON text or as the JSON object itself. */
    public void setCondition(Object condition) {
        this.condition = condition == null || condition instanceof String ? (String) condition : SerializationUtils.toJsonString(condition);
    }

    /** "Error" (default) or "Warning". */
    public String getLevel() { return level; }

    public void setLevel(String level) { this.level = level; }

    /** The runtime rule a ConditionValidator checks. */
    public ConditionValidation createValidate() {
        ConditionValidation v = new ConditionValidation();
        v.enabled = enabled;
        v.description = description;
        v.message = message;
        v.condition = condition;
        v.level = level;
        return v;
    }
}
