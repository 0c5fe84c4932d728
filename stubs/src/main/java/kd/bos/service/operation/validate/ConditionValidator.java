/*
 * Builds a QFilter from the rule's JSON condition and flags each bill it rejects with the rule's
 * message, or else its description; a blank condition adds nothing.
 */
package kd.bos.service.operation.validate;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;

/* Stand-in of the platform's ConditionValidator: a bill that does not meet the rule's condition gets the rule's message. */
public class ConditionValidator extends AbstractValidator {
    private ConditionValidation validation;

    public void setValidation(ConditionValidation validation) { this.validation = validation; }

    @Override
    public void validate() {
        if (validation == null || validation.getCondition() == null || validation.getCondition().trim().isEmpty()) {
            return;
        }
        FilterCondition condition = SerializationUtils.fromJsonString(validation.getCondition(), FilterCondition.class);
        condition.createMetaData();
        FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityKey), condition);
        builder.buildFilter();
        QFilter filter = builder.getQFilter();
        if (filter == null) {
            return;
        }
        Object text = validation.getMessage() != null ? validation.getMessage() : validation.getDescription();
        String message = text == null ? "" : text.toString();
        ErrorLevel level = "Warning".equalsIgnoreCase(validation.getLevel()) ? ErrorLevel.Warning : ErrorLevel.Error;
        for (ExtendedDataEntity data : dataEntities) {
            if (!filter.test(data.getDataEntity())) {
                addMessage(data, message, level);
            }
        }
    }
}
