package kd.bos.servicehelper.inte;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/* Stand-in of the platform's InteServiceHelper: a user's formats; the date format is the user's "dateformat" field, else yyyy-MM-dd. */
public class InteServiceHelper {
    public static UserFormat getUserFormat(long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
        String format = null;
        if (user != null && user.getDataEntityType().getProperties().containsKey("dateformat")) {
            format = user.getString("dateformat");
        }
        return new UserFormat(new DateFormat(format == null || format.isEmpty() ? "yyyy-MM-dd" : format));
    }

    /* The formats of a user. */
    public static class UserFormat {
        private final DateFormat dateFormat;

        public UserFormat(DateFormat dateFormat) { this.dateFormat = dateFormat; }

        public DateFormat getDateFormat() { return dateFormat; }
    }

    /* A date format pattern. */
    public static class DateFormat {
        private final String dateFormat;

        public DateFormat(String dateFormat) { this.dateFormat = dateFormat; }

        public String getDateFormat() { return dateFormat; }
    }
}
