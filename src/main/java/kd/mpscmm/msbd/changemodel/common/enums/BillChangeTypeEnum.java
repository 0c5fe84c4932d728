package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * 变更模型的变更类型（plat_changemodel.changetype）。
 */
public enum BillChangeTypeEnum {

	// 变更
	CHANGE("A"),
	// 批量变更
	BATCHANGE("B"),
	// 修订
	REVISE("C");

	private final String value;

	private BillChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
