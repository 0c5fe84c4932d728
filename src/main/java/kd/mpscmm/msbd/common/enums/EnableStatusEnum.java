package kd.mpscmm.msbd.common.enums;

/**
 * 启用状态。
 */
public enum EnableStatusEnum {

	// 启用
	ENABLE("1");

	private final String value;

	private EnableStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
