package kd.bos.openapi.api.plugin;

import java.util.List;
import java.util.Map;

/* Stand-in of the platform's ApiSavePlugin: a save API's plug-in; it may rework the request data before the save. */
public interface ApiSavePlugin {
    default List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> reqDataList) {
        return reqDataList;
    }
}
