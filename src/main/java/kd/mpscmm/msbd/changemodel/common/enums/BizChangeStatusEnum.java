package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * 单据变更状态（changestatus）。"D" 另作第0次变更单（_0 副本）的标记。
 */
public enum BizChangeStatusEnum {

	// 未变更
	UNCHANGE("A"),
	// 变更中
	CHANGING("B"),
	// 已变更
	CHANGED("C");

	private final String value;

	private BizChangeStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
