package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

/* Stand-in of the platform's ApiSaveResult: counts and per-bill outcomes of a save API call. */
public class ApiSaveResult {
    private long successCount;
    private long failCount;
    private List<ApiSaveItemData> result = new ArrayList<>();

    public long getSuccessCount() { return successCount; }

    public void setSuccessCount(long successCount) { this.successCount = successCount; }

    public long getFailCount() { return failCount; }

    public void setFailCount(long failCount) { this.failCount = failCount; }

    public List<ApiSaveItemData> getResult() { return result; }

    public void setResult(List<ApiSaveItemData> result) { this.result = result; }
}
