/*
 * Lists the mapping fields known to a change model, each with a field key (value), a multilingual
 * display name and four flags: canDisplay, canEnable, canWriteBack and canLog. Callers resolve a
 * field key to its constant through getEnumByValueDefaultNull, then read the name and flags
 * through the getters. Each constant is a single shared instance, so a setter call changes what
 * every later reader of that constant sees, and changing value also changes what the lookup
 * matches.
 */
package kd.mpscmm.msbd.changemodel.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum ChangeModelMappingFieldUpgradeEnum {

	/**
	 * Arguments run bridge, value, then canDisplay, canEnable, canWriteBack and canLog, so
	 * UPPER_AMOUNT is shown, not enableable, written back and logged. Every constant listed passes
	 * true for canDisplay.
	 */
	UPPER_AMOUNT(new MultiLangEnumBridge("单据头.大写金额", "UPPER_AMOUNT_0", "mpscmm-msbd-changemodel"), "uppertotalamount", true, false, true, true),
	UPPER_TAX(new MultiLangEnumBridge("单据头.大写税额", "UPPER_TAX_AMOUNT_1", "mpscmm-msbd-changemodel"), "uppertotaltaxamount", true, false, true, true),
	UPPER_TOTAL_AMOUNTANDTAX(new MultiLangEnumBridge("单据头.大写价税合计", "UPPER_TOTAL_AMOUNT_2", "mpscmm-msbd-changemodel"), "uppertotalallamount", true, false, true, true),
	/**
	 * Pattern true, false, false, false: AR_JOIN_AMOUNT is only displayable, never enabled,
	 * written back or logged; the associated-production, paid-amount, WBS-source and
	 * joined-delivery entries share this pattern.
	 */
	AR_JOIN_AMOUNT(new MultiLangEnumBridge("物料明细.关联应收金额", "AR_JOIN_AMOUNT_0", "mpscmm-msbd-changemodel"), "arjoinamount", true, false, false, false),
	PROFITCENTER(new MultiLangEnumBridge("物料明细.利润中心", "PROFITCENTER_0", "mpscmm-msbd-changemodel"), "profitcenter", true, false, true, true),
	CPROFITCENTER(new MultiLangEnumBridge("物料明细.对方利润中心", "CPROFITCENTER_1", "mpscmm-msbd-changemodel"), "cprofitcenter", true, false, true, true),
	ASSOCIATED_PRO_QTY(new MultiLangEnumBridge("物料明细.关联生产数量", "ASSOCIATED_PRO_QTY", "mpscmm-msbd-changemodel"), "associatedproqty", true, false, false, false),
	ASSOCIATED_PRO_BASEQTY(new MultiLangEnumBridge("物料明细.关联生产基本数量", "ASSOCIATED_PRO_BASEQTY", "mpscmm-msbd-changemodel"), "associatedprobaseqty", true, false, false, false),
	/**
	 * All four flags are true here, unlike the amount fields above, whose canEnable is false.
	 */
	PAYCONDITION(new MultiLangEnumBridge("单据头.付款条件", "PAYCONDITION_0", "mpscmm-msbd-changemodel"), "paycondition", true, true, true, true),
	PAYDIMENSION(new MultiLangEnumBridge("单据头.付款维度", "PAYDIMENSION_0", "mpscmm-msbd-changemodel"), "paydimension", true, true, true, true),
	RECCONDITION(new MultiLangEnumBridge("单据头.收款条件", "RECCONDITION_0", "mpscmm-msbd-changemodel"), "reccondition", true, true, true, true),
	RECDIMENSION(new MultiLangEnumBridge("单据头.收款维度", "RECDIMENSION_0", "mpscmm-msbd-changemodel"), "recdimension", true, true, true, true),
	WBS(new MultiLangEnumBridge("物料明细.WBS号", "WBS_0", "mpscmm-msbd-changemodel"), "wbs", true, true, true, true),
	PAY_WBS(new MultiLangEnumBridge("付款计划.WBS号", "PAYWBS_0", "mpscmm-msbd-changemodel"), "paywbs", true, false, true, true),
	PAY_PROJECT(new MultiLangEnumBridge("付款计划.项目号", "PAYPROJECT_0", "mpscmm-msbd-changemodel"), "payproject", true, false, true, true),
	/**
	 * PAY_R_WBS and PAY_RECWBS reuse the same display text and resource key RECWBS_0 but map to
	 * different values, r_wbs and recwbs; PAY_R_PROJECT and PAY_RECPROJECT do the same. Only the
	 * value tells each pair apart, since getName returns the same text for both.
	 */
	PAY_R_WBS(new MultiLangEnumBridge("收款计划.WBS号", "RECWBS_0", "mpscmm-msbd-changemodel"), "r_wbs", true, false, true, true),
	PAY_R_PROJECT(new MultiLangEnumBridge("收款计划.项目号", "RECPROJECT_0", "mpscmm-msbd-changemodel"), "r_project", true, false, true, true),
	PAY_RECWBS(new MultiLangEnumBridge("收款计划.WBS号", "RECWBS_0", "mpscmm-msbd-changemodel"), "recwbs", true, false, true, true),
	PAY_RECPROJECT(new MultiLangEnumBridge("收款计划.项目号", "RECPROJECT_0", "mpscmm-msbd-changemodel"), "recproject", true, false, true, true),
	PROJECT(new MultiLangEnumBridge("物料明细.项目号", "PROJECT_0", "mpscmm-msbd-changemodel"), "project", true, true, true, true),
	DT_PAYAMT(new MultiLangEnumBridge("物料明细.已付金额", "PAYAMT_0", "mpscmm-msbd-changemodel"), "payamt", true, false, false, false),
	DT_SHIPMENTINVOICE(new MultiLangEnumBridge("物料明细.发货/开票", "SHIPMENTINVOICE_0", "mpscmm-msbd-changemodel"), "shipmentinvoice", true, true, true, true),
	DT_BILLINGPLANTYPE(new MultiLangEnumBridge("物料明细.开票计划类型", "BILLINGPLANTYPE_0", "mpscmm-msbd-changemodel"), "billingplantype", true, true, true, true),
	DT_ISCONTROLQTY(new MultiLangEnumBridge("物料明细.控制发货数量", "ISCONTROLQTY_0", "mpscmm-msbd-changemodel"), "iscontrolqty", true, true, true, true),
	DT_DELIVERRATEDOWN(new MultiLangEnumBridge("物料明细.发货欠发比率(%)", "DELIVERRATEDOWN_0", "mpscmm-msbd-changemodel"), "deliverratedown", true, true, true, true),
	DT_DELIVERRATEUP(new MultiLangEnumBridge("物料明细.发货超发比率(%)", "DELIVERRATEUP_0", "mpscmm-msbd-changemodel"), "deliverrateup", true, true, true, true),
	DT_DELIVERQTYDOWN(new MultiLangEnumBridge("物料明细.发货下限数量", "DELIVERQTYDOWN_0", "mpscmm-msbd-changemodel"), "deliverqtydown", true, true, true, true),
	DT_DELIVERQTYUP(new MultiLangEnumBridge("物料明细.发货上限数量", "DELIVERQTYUP_0", "mpscmm-msbd-changemodel"), "deliverqtyup", true, true, true, true),
	/**
	 * Unlike DT_DELIVERQTYDOWN (true, true, true, true), this base-quantity bound passes false for
	 * canEnable, and so does DT_DELIVERBASEQTYUP.
	 */
	DT_DELIVERBASEQTYDOWN(new MultiLangEnumBridge("物料明细.发货下限基本数量", "DELIVERBASEQTYDOWN_0", "mpscmm-msbd-changemodel"), "deliverbaseqtydown", true,
			false, true, true),
	DT_DELIVERBASEQTYUP(new MultiLangEnumBridge("物料明细.发货上限基本数量", "DELIVERBASEQTYUP_0", "mpscmm-msbd-changemodel"), "deliverbaseqtyup", true, false,
			true, true), 
	/**
	 * getEnumByValueDefaultNull matches the value exactly, so callers must pass bizwbssrcenitiy as
	 * spelled here.
	 */
	DT_WBS_SOURCE_ENTITY(new MultiLangEnumBridge("物料明细.wbs来源实体", "WBS_SOURCE_ENTITY_0", "mpscmm-msbd-changemodel"), "bizwbssrcenitiy", true, false, false, false), 
	DT_JOINDELIVERQTY(new MultiLangEnumBridge("物料明细.关联发货数量", "JOINDELIVERQTY_0", "mpscmm-msbd-changemodel"), "joindeliverqty", true, false, false, false),
	DT_JOINDELIVERBASEQTY(new MultiLangEnumBridge("物料明细.关联发货基本数量", "JOINDELIVERBASEQTY_0", "mpscmm-msbd-changemodel"), "joindeliverbaseqty", true, false, false, false);


	/**
	 * 内码
	 */
	private String value;

	/**
	 * 名称(多语)
	 */
	private MultiLangEnumBridge bridge;

	/**
	 * 是否能显示
	 */
	private boolean canDisplay;

	/**
	 * 是否能启用
	 */
	private boolean canEnable;

	/**
	 * 是否能回写
	 */
	private boolean canWriteBack;

	/**
	 * 是否记录日志
	 */
	private boolean canLog;

	/**
	 * The parameter order puts the bridge before value, the reverse of the field declarations
	 * above.
	 */
	private ChangeModelMappingFieldUpgradeEnum(MultiLangEnumBridge bridge, String value, boolean canDisplay, boolean canEnable, boolean canWriteBack, boolean canLog) {
		this.bridge = bridge;
		this.value = value;
		this.canDisplay = canDisplay;
		this.canEnable = canEnable;
		this.canWriteBack = canWriteBack;
		this.canLog = canLog;
	}

	public MultiLangEnumBridge getBridge() {
		return bridge;
	}

	public boolean isCanDisplay() {
		return canDisplay;
	}

	public void setCanDisplay(boolean canDisplay) {
		this.canDisplay = canDisplay;
	}

	public void setBridge(MultiLangEnumBridge bridge) {
		this.bridge = bridge;
	}

	/**
	 * Changing value alters which key getEnumByValueDefaultNull matches for this constant from
	 * then on.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public boolean isCanEnable() {
		return canEnable;
	}

	public void setCanEnable(boolean canEnable) {
		this.canEnable = canEnable;
	}

	public boolean isCanWriteBack() {
		return canWriteBack;
	}

	public void setCanWriteBack(boolean canWriteBack) {
		this.canWriteBack = canWriteBack;
	}

	public boolean isCanLog() {
		return canLog;
	}

	public void setCanLog(boolean canLog) {
		this.canLog = canLog;
	}

	/**
	 * Calls loadKDString on every call rather than caching the text.
	 */
	public String getName() {
		return this.bridge.loadKDString();
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Scans values() in declaration order and returns the first constant whose value equals the
	 * argument, or null if none does. Matching is exact and case-sensitive, so wbs gives WBS while
	 * WBS gives null. A null argument also gives null, because equals(null) is false.
	 */
	public static ChangeModelMappingFieldUpgradeEnum getEnumByValueDefaultNull(String value) {
		ChangeModelMappingFieldUpgradeEnum result = null;

		for (ChangeModelMappingFieldUpgradeEnum fieldEnum : values()) {
			if (fieldEnum.getValue().equals(value)) {
				result = fieldEnum;
				break;
			}
		}

		return result;
	}
}
