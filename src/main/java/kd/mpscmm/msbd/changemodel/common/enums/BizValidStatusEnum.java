package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * 变更单生效状态（validstatus / xvalidstatus）。
 */
public enum BizValidStatusEnum {

	// 未生效
	UNVALID("A"),
	// 已生效
	VALID("B");

	private final String value;

	private BizValidStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
