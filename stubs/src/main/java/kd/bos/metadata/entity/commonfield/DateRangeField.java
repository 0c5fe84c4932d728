package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/* Stand-in of the platform's DateRangeField: a date range made of a start and an end date field. */
public class DateRangeField extends EntityItem {
    private final String startDateFieldKey;
    private final String endDateFieldKey;

    public DateRangeField(String key, String name, String parentId, String startDateFieldKey, String endDateFieldKey) {
        super(key, name, parentId);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }
}
