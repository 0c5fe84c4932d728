package kd.mpscmm.msbd.common.enums;

/**
 * 单据状态（billstatus）。
 */
public enum StatusEnum {

	// 暂存
	SAVE("A");

	private final String value;

	private StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
