package kd.bos.servicehelper;

import java.util.Date;

/* Stand-in of the platform's TimeServiceHelper: the server's current time. */
public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }
}
