package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * （目标单）协同附件面板模板 字段key常量类
 */
public class XBillXsAttEntryTplConst {
	
	/*
	 * **********************协同附件标准模板*********************************
	 * */
	//协同标准附件面板关联实体key
	public static final String XSATTENTR_KEY = "xsattentry";
	
	//协同标准附件面板 - 协同附件标准模板关联字段key
	public static final String XSATTACHMENT_KEY = "xsattachment";
	
	//协同标准附件面板序号字段key
	public static final String XSATTSEQ_KEY = "seq";
	
	//协同标准附件面板 - 协同附件标准模板关联字段-【协同附件FK】字段key
	public static final String XSATTACHMENTUID_KEY = "xsattachmentuid";
	
	//协同标准附件面板 - 协同附件标准模板关联字段-【协同附件FK】的【变更类型】字段key
	public static final String XSATTCHANGETYPE_KEY = "xsattchangetype";
	
	//协同标准附件面板 - 协同附件标准模板关联字段-【协同附件FK】的【附件名称】字段key
	public static final String XSATTACHNAME_KEY = "xsattachname";
	
	//协同标准附件面板 - 协同附件标准模板关联字段-【协同附件FK】的【源单备注】字段key
	public static final String SRCATTACHCOMMENT_KEY = "srcattachcomment";
	
	//协同标准附件面板 - 协同附件标准模板关联字段-【协同附件FK】的【协同备注】字段key
	public static final String XSATTACHCOMMENT_KEY = "xsattachcomment";
	
	//协同标准附件面板 - 协同附件标准模板关联字段-【协同附件FK】的【变更人】字段key
	public static final String XSUPLOADER_KEY = "xsuploader";
	
	//协同标准附件面板 - 协同附件标准模板关联字段-【协同附件FK】的【变更时间】字段key
	public static final String XSUPLOADTIME_KEY = "xsuploadtime";
	
	// 联动按钮：新增行（1按钮）
	public static final String NEWENTRY_XSATTENTRY_KEY = "newentry_xsattentry";
	//联动按钮：删除行（多级按钮：1级）
	public static final String DELETEENTRY_XSATTENTRY_KEY = "deleteentry_xsattentry";
	//联动按钮：逻辑删除（多级按钮：2级）
	public static final String CANCEL_XSATTROWDELETE_KEY = "cancel_xsattrowdelete";
	//标准多级按钮组
	public static final String XSADVCONTOOLBARAP_KEY = "xsadvcontoolbarap";
	

}
