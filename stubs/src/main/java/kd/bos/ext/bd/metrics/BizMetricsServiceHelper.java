package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/* Stand-in of the platform's BizMetricsServiceHelper: business metrics are written to the log. */
public class BizMetricsServiceHelper {
    private static final Log log = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void bizMetrics(String name, Date time, Map<String, String> labels, long value) {
        log.info("metrics " + name + " at " + time + " " + labels + " value=" + value);
    }
}
