package kd.mpscmm.msbd.common.consts;

/**
 * Keys of the rows in the parameter table t_msbd_dbparam (see sql/msbd_dbparam.sql), read and
 * written through MsbdDbParamServiceHelper.
 */
public class MsbdDbParamConst {

	// 变更模型字段映射是否需要升级，升级后置为 false
	public static final String MODEL_FIELD_NEED_UPGRADE = "model_field_need_upgrade";

	// 审核与变更生效是否在同一事务，false 时由界面在审核成功后再执行变更生效
	public static final String AUDIT_BIZVALID_SAME_TX = "audit_bizvalid_same_tx";
}
