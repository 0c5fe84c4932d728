package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * 变更履历常量
 */
public class ChangeResumeFormConst {

	// 是否生成变更履历：表单自定义参数、页面缓存和操作选项共用的标识，值为 "true" / "false"
	public static final String ENABLE_CHANGERESUME = "enablechangeresume";
}
