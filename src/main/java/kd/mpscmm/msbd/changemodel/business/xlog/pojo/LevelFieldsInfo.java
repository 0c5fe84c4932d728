package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个层级（单据头、分录或子分录）上要记录日志的字段，及其下一级分录的层级。
 */
public class LevelFieldsInfo {

    // 层级标识：单据头为实体标识，分录为分录标识
    private final String currentApKey;
    private final List<String> fields = new ArrayList<>(8);
    private final List<LevelFieldsInfo> nextLeves = new ArrayList<>(4);

    public LevelFieldsInfo(String currentApKey) {
        this.currentApKey = currentApKey;
    }

    public String getCurrentApKey() {
        return currentApKey;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<LevelFieldsInfo> getNextLeves() {
        return nextLeves;
    }
}
