package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * 分录行变更类型，取值与变更单分录的变更类型下拉项一致。
 */
public enum ChangeTypeEnum {

	// 新增
	ADDNEW("A"),
	// 修改
	UPDATE("B"),
	// 取消
	CANCEL("C");

	private final String value;

	private ChangeTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}
}
