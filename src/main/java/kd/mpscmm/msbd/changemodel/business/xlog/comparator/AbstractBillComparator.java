/*
 * Turns the differences between a source bill and its changed copy into LogEntryInfo records,
 * collected in an insertion-ordered map. Subclasses set srcBill, changeBill and logFields before
 * compareDiff() is called, and they supply the recursive comparison. compareDiff() builds the
 * field-level tree for the source bill's entity and starts that recursion at the bill head.
 * getResultMap() returns the records gathered so far.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

public abstract class AbstractBillComparator {

    protected Set<String> logFields;
    protected DynamicObject srcBill;
    protected DynamicObject changeBill;
    /**
     * Records are keyed by row id plus field name, or by the field name alone on the head, so a
     * later record under the same key replaces an earlier one.
     */
    protected Map<String,LogEntryInfo> resultMap = new LinkedHashMap<>(8);

    /**
     * 比较入口
     */
    public void compareDiff() {
        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(srcBill.getDataEntityType().getName(), logFields);
        // Starts at the head, with parent id "0" and both whole bills passed along for lookups at
        // deeper levels.
        compareDiff(levelFields,srcBill,changeBill,"0", srcBill,changeBill);
    }

    /**
     * 判断两个数据包是否有差异
     * @param levelFields
     * @param srcDyn
     * @param changeDyn
     * @param parentid
     * @return
     */
    abstract boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn, Object parentid);

    /**
     * 判断两个数据包是否有差异
     * @param levelFields
     * @param src
     * @param change
     * @param parentid
     * @param srcBill
     * @param xBill
     * @return
     */
    abstract boolean compareDiff(LevelFieldsInfo levelFields,DynamicObject src,DynamicObject change,Object parentid, DynamicObject srcBill,DynamicObject xBill);


    public Map<String,LogEntryInfo> getResultMap() {
        return resultMap;
    }

    /**
     * 对附件的增加和取消进行日志记录，默认不处理，由子类实现
     */
    public void compareXSAttEntryDiff(){

    }
}
