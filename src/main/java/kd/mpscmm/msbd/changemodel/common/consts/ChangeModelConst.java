/*
 * Defines the string keys for the linkage model entity plat_changemodel and its data. These cover
 * the header fields (source bill, target bills, change and update types, enable, name, number,
 * logging and deletion switches), the field-mapping, plugin, validation, bill-type, revise and
 * upstream-bill entries with their fields, and the save operation key. The class holds only
 * compile-time constants and no behaviour, so other code reads and writes model data through these
 * names. Changing a value renames the field that every caller addresses, so it must keep matching
 * the entity's stored keys.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * 联动流转常量类
 */
public class ChangeModelConst {

	// 联动模型
	public static final String PLAT_CHANGEMODEL = "plat_changemodel";
	// 源单
	public static final String SRCBILL = "srcbill";
	// 目标单
	public static final String XBILL = "xbill";
	// 按整单下推的目标单
	public static final String BATCHXBILL = "batchxbill";
	// 变更类型
	public static final String CHANGETYPE = "changetype";
	// 更新类型
	public static final String UPDATETYPE = "updatetype";
	// 是否启用
	public static final String ENABLE = "enable";
	// 方案名称
	public static final String NAME = "mul_name";
	// 方案编码
	public static final String NUMBER = "number";
	// 联动操作
	public static final String VALIDOPTYPE = "validoptype";
	// 是否需要更新版本号
	public static final String ISNOTUPDATEVERSION = "isnotupdateversion";
	// 开启日志
	public static final String XBILLLOG = "xbilllog";
	// 逻辑删除
	public static final String ROWCANCEL = "rowcancel";
	// 明细行删除
	public static final String ENABLEDELATT = "enabledelatt";
	// 字段映射
	// 映射关系实体
	public static final String MAPPINGENTITY = "mappingentity";
	// 源字段
	public static final String SOURCEFIELD = "sourcefield";
	// 源字段名
	public static final String SOURCEFIELDNAME = "sourcefieldname";
	// 目标字段
	public static final String TARGETFIELD = "targetfield";
	// 目标字段名
	public static final String TARGETFIELDNAME = "targetfieldname";
	// 更新后源值清空
	public static final String CLEARSOURCEFIELD = "clearsourcefield";

	/**公式转化类型*/
	// 公式转化类型
	public static final String CONVERTTYPE = "converttype";
	// 单价折算取整
	public static final String SUMTYPE = "sumtype";
	
	// 公式表达式
	public static final String FIELDFORMULA = "fieldformula";
	// 公式描述
	public static final String FIELDFORMULADESC = "fieldformuladesc";

	/**功能开关，这些字段控制的是对应功能是否展示*/
	// 能否重新调取
	public static final String DRAWFILTER = "drawfilter";
	// 能否更新
	public static final String DRAWAGAINFILTER = "drawagainfilter";
	// 能否显示字段，控制字段映射功能是否展示
	public static final String CANDISPLAY = "candisplay";
	// 能否启用映射字段
	public static final String CANENABLE = "canenable";
	// 能否回写源单字段，如果能，则字段映射数据更新或删除时需要回写到源单
	public static final String CANWRITEBACK = "canwriteback";
	// 能否记录字段变更
	public static final String CANLOG = "canlog";

	// 插件实体
	public static final String PLUGINENTITY = "pluginentity";
	// 是否启用
	public static final String PLUGINENABLE = "pluginenable";
	// 插件类型
	public static final String PLUGINTYPE = "plugintype";
	// 类名
	public static final String CLASSNAME = "classname";
	// 扩展项
	public static final String PLUGINJSON = "pluginjson";
	// 执行区域
	public static final String AREAFILTER = "areafilter";
	// 执行区域
	public static final String AREACONDITIONJSON = "areaconditionjson";
	/**
	 * A separate key from AREACONDITIONJSON that differs only by the _tag suffix; the pair name
	 * two distinct fields, so writing one leaves the other unchanged.
	 */
	public static final String AREACONDITIONJSON_TAG= "areaconditionjson_tag";
	// 执行区域描述
	public static final String AREACONDITIONDESC = "mul_areaconditiondesc";
	// 分组标识
	public static final String FBASEDATAID = "fbasedataid";
	// 开发标准
	public static final String CUSTOMPARAMETER = "customparameter";
	/**
	 * Paired with CUSTOMPARAMETER in the same way: the suffixed key names its own field rather
	 * than an alias.
	 */
	public static final String CUSTOMPARAMETER_TAG = "customparameter_tag";

	// 附件关联字段
	public static final String SRC_ATTACHKEY = "srcattachkey";
	/**
	 * Counterpart of SRC_ATTACHKEY under the attachment-link heading; one key carries a src prefix
	 * and the other a change prefix, so they address different fields.
	 */
	public static final String CHANGE_ATTACHKEY = "changeattachkey";
	// 标准附件面板Key
	public static final String SRC_ATT_PANEL_STD_KEY = "srcattpanelkey";

	// 校验规则
	// 校验实体
	public static final String VALIDENTITY = "validentity";
	// 联动条件
	public static final String VALIDCONDITIONJSON = "validconditionjson";
	/**
	 * Suffixed companion of VALIDCONDITIONJSON, kept as its own key like the other _tag constants.
	 */
	public static final String VALIDCONDITIONJSON_TAG = "validconditionjson_tag";

	// 是否启用
	public static final String VALIDISENABLE = "isenable";
	// 描述
	public static final String VALIDDESC = "desc";
	
	/**
	 * ID, PID and SEQ carry no entity prefix, so the same names can address fields on any entry;
	 * XSATTSEQ_KEY in XBillXsAttEntryTplConst holds the same seq string.
	 */
	public static final String ID ="id";
	
	public static final String PID = "pid";
	
    public static final String SEQ = "seq";
    //一对多
    public static final String BILLTYPEENTITY = "billtypeentity";
    
    //源单单据类型
    public static final String SRCBILLTYPE = "srcbilltype";
    
    //下推方式 下推时生成下一个流程的单据
    public static final String PUSHTYPE = "pushtype";
    
    //目标单单据类型
    public static final String XBILLTYPE = "xbilltype";
    
    //方案设置hashcode
    public static final String HASHCODE = "hashcode";
    
    //保存
  	public static final String OP_SAVE= "save";
  	
  	 // 修订配置
 	public static final String REVISEFIELDS = "revisefields";
 	//修订字段值
    public static final String REVISEFIELD = "revisefield";
    //修订字段名
    public static final String REVISEFIELDNAME = "revisefieldname";
    //能否修订
    public static final String CANREVISE = "canrevise";
    //能否记录修订日志
    public static final String CANREVISELOG = "canreviselog";
    // 源单单据内码
  	public static final String SRCBILLID = "srcbillid";
  	
  	//联动模型扩展项
  	public static final String UP_BILL_ENTITY = "upbillentity" ;
  	/**
  	 * UP_BILL and UP_BILL_NAME are grouped with UP_BILL_ENTITY under the extension-item heading.
  	 */
  	public static final String UP_BILL = "upbill";
  	public static final String UP_BILL_NAME = "upbillname" ;
  	/**
  	 * Uses the ue prefix, so it does not collide with ENABLE (enable), VALIDISENABLE (isenable) or
  	 * PLUGINENABLE (pluginenable), although all four mean enabled.
  	 */
  	public static final String IS_ENABLE = "ueenable";
  	public static final String IS_SYSTEM = "ueissys" ; // 系统数据
}
