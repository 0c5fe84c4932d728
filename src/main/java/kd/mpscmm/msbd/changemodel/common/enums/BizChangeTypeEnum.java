package kd.mpscmm.msbd.changemodel.common.enums;

/**
 * 业务变更类型，与 ChangeTypeEnum 读写同一批分录字段，取值必须相同。
 */
public enum BizChangeTypeEnum {

	// 新增
	ADDNEW("A"),
	// 修改
	UPDATE("B"),
	// 取消
	CANCEL("C");

	private final String value;

	private BizChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
