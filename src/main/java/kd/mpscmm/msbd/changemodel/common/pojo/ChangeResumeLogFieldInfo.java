package kd.mpscmm.msbd.changemodel.common.pojo;

/**
 * 变更履历字段信息：一个字段的名称、旧值、新值和比较标识（"*" 修改、"+" 新增、"-" 删除、"=" 未修改）。
 */
public class ChangeResumeLogFieldInfo {

	private String fieldname;

	private String oldValue;

	private String newValue;

	private String isequals;

	public void setFieldname(String fieldname) {
		this.fieldname = fieldname;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public void setIsequals(String isequals) {
		this.isequals = isequals;
	}

	/**
	 * {"fieldname":..,"oldvalue":..,"newvalue":..,"isequals":..}; a missing value is null.
	 */
	String formatJson() {
		return "{\"fieldname\":" + ChangeResumeLogInfo.quote(fieldname) + ",\"oldvalue\":" + ChangeResumeLogInfo.quote(oldValue)
				+ ",\"newvalue\":" + ChangeResumeLogInfo.quote(newValue) + ",\"isequals\":" + ChangeResumeLogInfo.quote(isequals) + "}";
	}
}
