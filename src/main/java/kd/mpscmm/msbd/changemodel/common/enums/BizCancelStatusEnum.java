package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * 变更单作废状态（changecancelstatus）。
 */
public enum BizCancelStatusEnum {

	// 未作废
	UNCANCEL("A");

	private final String value;

	private BizCancelStatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
