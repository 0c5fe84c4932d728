package kd.mpscmm.msbd.changemodel.business.xlog;

import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;

/**
 * 变更日志：比较器找出源单与变更单的差异（字段与附件分录），构建器据此生成并保存日志。
 */
public class XlogDirector {

    private final AbstractXlogBuilder builder;
    private final AbstractBillComparator comparator;

    public XlogDirector(AbstractXlogBuilder builder, AbstractBillComparator comparator) {
        this.builder = builder;
        this.comparator = comparator;
    }

    public void constructXlog() {
        comparator.compareDiff();
        comparator.compareXSAttEntryDiff();
        builder.buildXlog(comparator.getResultMap());
    }

    /**
     * 没有差异时不保存日志，列表随后提示"没有实际录入变更数据，暂未记录日志"
     */
    public void saveXlog() {
        if (!comparator.getResultMap().isEmpty()) {
            builder.saveXlog();
        }
    }
}
