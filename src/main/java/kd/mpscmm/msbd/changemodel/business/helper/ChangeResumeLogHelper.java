/*
 * Builds the change-history log text for a bill by comparing a source bill with its changed copy,
 * field by field. getBilljson covers header fields; getBillEntryjson walks the changed bill's
 * direct entries, hands each one to genFormatString, which recurses into sub-entries, and then
 * appends attachment-entry changes from getXsAttEntryChangeData. Each logged field goes through
 * three steps: compareField decides equality, compareSizes adds an up or down arrow, and
 * displayFieldValue turns the value into escaped display text, using getControlField to find
 * precision settings. Rows and fields carry one of four one-character flags (changed, added,
 * deleted, unchanged), and the result is assembled from ChangeResumeLogInfo.formatJson pieces
 * joined with commas.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogFieldInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogInfo;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * Only static methods; the four flags below are written both as the row or header flag and as each
 * field record's isequals value.
 */
@SuppressWarnings("all")
public class ChangeResumeLogHelper {
	//修改
	private final static String KEY_UPDATE = "*";
	//新增
	private final static String KEY_ADD = "+";
	//删除
	private final static String KEY_DELETE = "-";
	//未修改
	private final static String KEY_EQUAL = "=";

	
	/**
	 * 
	 * 获取变更履历日志-单据头数据json
	 *
	 * @param srcBill
	 * @param xBill
	 * @return
	 */
	@SuppressWarnings({ "unlikely-arg-type", "rawtypes", "unchecked" })
	public static String getBilljson(DynamicObject srcBill,DynamicObject xBill) {
		// Returns null when either bill is missing, unlike getBillEntryjson, which returns the
		// empty string in that case.
		if(srcBill ==null|| xBill==null) return null;
		ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
		// The header record is keyed by the source bill's primary key, and its line is null
		// because the header has no row number.
		cifo.setKeyId(String.valueOf(srcBill.getPkValue()));
		cifo.setKeyName(ResManager.loadKDString("单据信息", "ChangeLogHelper_0", "mpscmm-msbd-changemodel", new Object[0]));
		cifo.setKeyLine(null);
		//取单据头配置可以记录的字段
		String[] billfields = ChangeModelHelper.getCanLogProperty(xBill.getDynamicObjectType());
		DynamicPropertyCollection srcEntitys = srcBill.getDataEntityType().getProperties();	//单据属性集合
		// Starts as unchanged and is switched to changed by any differing field; it is never
		// reset, so one difference marks the whole header.
		String eq = KEY_EQUAL;	//单据状态标识，单据头属性有变更时变为修改
		if(!CommonUtils.isNull(billfields)) {
			for(String billfield : billfields) {
				//判断是否为单据头字段，如果是单据头字段执行后续操作，不是则跳过
				if(srcEntitys.get(billfield)==null) {
					continue;
				}
				Object srcField = srcBill.get(billfield);
				Object newField = xBill.get(billfield);
				String caption = MetaDataHelper.getPropertyAlias(srcBill.getDataEntityType(), billfield);
				DynamicProperty srcdp = srcBill.getDynamicObjectType().getProperty(billfield);
				// Both lookups use the source property and no entry row, so precision for header
				// decimals is taken only from each bill's own header.
				DynamicObject srcControlField = getControlField(srcdp, srcBill, null);
				DynamicObject newControlField = getControlField(srcdp, xBill, null);
				// Both sides are rendered before comparing, so old and new text are recorded even
				// for an unchanged field.
				String oField = displayFieldValue(srcField, srcdp, srcControlField);
				String nField = displayFieldValue(newField, srcdp, newControlField);
				// Equality is judged on the raw values, not on the rendered text.
				boolean equal = compareField(srcField, newField);
				ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
				if(equal){
					logFieldInfo.setIsequals(KEY_EQUAL);
				}else {
					eq = KEY_UPDATE;
					logFieldInfo.setIsequals(KEY_UPDATE);
					// For differing decimals an arrow is appended to the new text; for example,
					// old 3 and new 5 give '5↑'. Integer properties take the same path, but
					// compareSizes adds an arrow only when both values are Integer instances.
					if((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)) {
						nField = nField + compareSizes(srcField,newField);
					}else if(srcdp instanceof IntegerProp) {
						nField = nField + compareSizes(srcField,newField);
					}
				}
				logFieldInfo.setFieldname(caption);
				logFieldInfo.setOldValue(oField);
				logFieldInfo.setNewValue(nField);
				cifo.setLogFieldInfo(billfield, logFieldInfo);
			}
		}
		// The header flag is set only after every field has had the chance to switch it to
		// changed.
		cifo.setKeyFlag(eq);
		
		return cifo.formatJson();
	}

	/**
	 * 
	 * 获取变更履历日志-单据分录数据json
	 *
	 * @param srcBill
	 * @param xBill
	 * @return
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String getBillEntryjson(DynamicObject srcBill,DynamicObject xBill,Map<String, Map<String, String>> xbillEntryAndField) {
		// Returns the empty string, not null, when either bill is missing or no entry of the
		// changed bill has a configured property list.
		if(srcBill ==null|| xBill==null) {
			return "";
		}
		// Maps every entry and nested sub-entry name to its loggable property names; the map is
		// passed down so the recursion in genFormatString can look up sub-entries too.
		Map<String, String[]> allChangeLogProperty = getAllChangeLogPropertyMap(xBill);
		if(allChangeLogProperty.size()==0){
			return "";
		}
		
		// Only direct entries are walked here; sub-entries are reached through the recursion
		// inside genFormatString.
		List<EntityType> entryEntities = getChildEntities(xBill.getDataEntityType());
		StringBuilder billEntrys = new StringBuilder();
		//取所有可以记录日志的分录
		for (EntityType entryEntity : entryEntities) {
			String name = entryEntity.getName();
			// An entry must be registered in xbillEntryAndField, with its source-id, change-type
			// and display-field settings, or it is not logged.
			if(xbillEntryAndField.get(name)==null) {
				continue;
			}
			//源单不存在该分录则不取
			try {
				// The call only probes whether the source bill has this entry; a thrown exception
				// means it does not, and the entry is skipped.
				srcBill.getDynamicObjectCollection(name);
			}catch(Exception e) {
				continue;
			}
			//返回一层配置的分录上可以记录日志的字段信息
			String[] canLogProperty =allChangeLogProperty.get(name);
			if(CommonUtils.isNull(canLogProperty)) {
				continue;
			}
			// Each non-empty entry block is followed by a comma, and the trailing one is cut off
			// when the result is wrapped below.
			String billEntry = genFormatString(srcBill,xBill,xbillEntryAndField,entryEntity,allChangeLogProperty);
			if(!CommonUtils.isNull(billEntry)) {
				billEntrys.append(billEntry).append(',');
			}
		}


		// Attachment changes are appended after the regular entry blocks.
		String xsAttEntryChangeData = getXsAttEntryChangeData(xBill, entryEntities);
		if(StringUtils.isNotEmpty(xsAttEntryChangeData)){
			billEntrys.append(xsAttEntryChangeData).append(',');
		}
		if(billEntrys.length()>0) {
			// Example: blocks A and B leave 'A,B,' in the builder, and the result is '{A,B}'.
			return "{"+billEntrys.substring(0, billEntrys.length()-1)+"}";
		}
		return "";
	}

	/**
	 * 处理附件分录变更信息
	 * @param xBill
	 * @param xBillentryEntitys
	 * @return
	 */
	@SuppressWarnings("unused")
	private static String getXsAttEntryChangeData(DynamicObject xBill ,List<EntityType> xBillentryEntitys){
		// Finds the entry named xsattentry among the given entries; the row fields read below also
		// use fixed names.
		EntityType xsAttEntryEntity = null;
		boolean containXsAttach= false;
		for (EntityType xBillentryEntity : xBillentryEntitys) {
			if("xsattentry".equals(xBillentryEntity.getName())){
				xsAttEntryEntity = xBillentryEntity;
				containXsAttach = true;
				break;
			}
		}
		//如果不包含附件字段，直接结束
		if(!containXsAttach) return null;
		DynamicObjectCollection xsAttEntry = xBill.getDynamicObjectCollection("xsattentry");
		// Returns null, not the empty string, when the entry is absent or has no rows; the caller
		// tests with isNotEmpty, so both cases are treated the same.
		if(xsAttEntry == null || xsAttEntry.size() ==0 ) return null;
		ChangeResumeLogInfo fieldinfo = new ChangeResumeLogInfo();
		fieldinfo.setKey_caption("xsattentry");
		StringBuilder fieldJson = new StringBuilder();
		for (DynamicObject xsAttEntryRow : xsAttEntry) {
			ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
			cifo.setKeyId(String.valueOf(xsAttEntryRow.getPkValue()));
			cifo.setKeyName(String.valueOf(xsAttEntryEntity.getDisplayName()));
			// The line number comes from the row's own seq value, unlike genFormatString, which
			// counts rows itself.
			cifo.setKeyLine(xsAttEntryRow.getString("seq"));
			// Captions for the name and comment fields come from the entry type's metadata in the
			// current locale.
			String nameFieldDisplayFieldName = xsAttEntryEntity.getProperty("xsattachname").getDisplayName().getLocaleValue();
			String commentFieldDisplayFieldName = xsAttEntryEntity.getProperty("xsattachcomment").getDisplayName().getLocaleValue();
			cifo.setKeyDisplayFieldName("");
			String changetype = xsAttEntryRow.getString("xsattchangetype");
			// Only rows marked as new or cancelled produce a record; rows with any other change
			// type are left out entirely.
			if(ChangeTypeEnum.ADDNEW.getValue().equals(changetype) || ChangeTypeEnum.CANCEL.getValue().equals(changetype)){
				if(ChangeTypeEnum.ADDNEW.getValue().equals(changetype)){
					cifo.setKeyFlag(KEY_ADD);
					// For an added attachment the old value is null and the new value is read from
					// the row; the cancel branch mirrors this, with the row value as old and null
					// as new.
					ChangeResumeLogFieldInfo logNameInfo = getChangeResumeLogFieldInfo(xsAttEntryRow, nameFieldDisplayFieldName, null, "xsattachname", KEY_ADD);
					cifo.setLogFieldInfo("xsattachname",logNameInfo);

					ChangeResumeLogFieldInfo logCommentInfo = getChangeResumeLogFieldInfo(xsAttEntryRow, commentFieldDisplayFieldName, null, "xsattachcomment", KEY_ADD);
					cifo.setLogFieldInfo("xsattachcomment",logCommentInfo);
				}else if(ChangeTypeEnum.CANCEL.getValue().equals(changetype)){
					cifo.setKeyFlag(KEY_DELETE);
					ChangeResumeLogFieldInfo logNameInfo = getChangeResumeLogFieldInfo(xsAttEntryRow, nameFieldDisplayFieldName, "xsattachname", null, KEY_DELETE);
					cifo.setLogFieldInfo("xsattachname",logNameInfo);

					ChangeResumeLogFieldInfo logCommentInfo = getChangeResumeLogFieldInfo(xsAttEntryRow, commentFieldDisplayFieldName, "xsattachcomment", null, KEY_DELETE);
					cifo.setLogFieldInfo("xsattachcomment",logCommentInfo);
				}
				String formatJson = cifo.formatJson();
				fieldJson.append(formatJson);
				fieldJson.append(",");
			}
		}
		if(fieldJson.length()>0){
			String field = fieldJson.toString();
			// The trailing comma is dropped before the row records are wrapped under the
			// xsattentry caption.
			return fieldinfo.formatJson(field.substring(0,field.length()-1));
		}
		return null;
	}

	/**
	 * 获取变更履历字段信息
	 * @param xsAttEntryRow
	 * @param displayFieldName
	 * @param oldFieldName
	 * @param newFieldName
	 * @param isequals
	 * @return
	 */
	private static ChangeResumeLogFieldInfo getChangeResumeLogFieldInfo(DynamicObject xsAttEntryRow, String displayFieldName, String oldFieldName, String newFieldName, String isequals) {
		// A null or empty field name yields a null value on that side, which is how callers mark
		// the missing old or new side of an added or deleted attachment.
		ChangeResumeLogFieldInfo logNameInfo = new ChangeResumeLogFieldInfo();
		if(StringUtils.isEmpty(oldFieldName)){
			logNameInfo.setOldValue(null);
		}else {
			logNameInfo.setOldValue(xsAttEntryRow.getString(oldFieldName));
		}
		if(StringUtils.isEmpty(newFieldName)){
			logNameInfo.setNewValue(null);
		}else {
			logNameInfo.setNewValue(xsAttEntryRow.getString(newFieldName));
		}
		logNameInfo.setIsequals(isequals);
		logNameInfo.setFieldname(displayFieldName);
		return logNameInfo;
	}

	/**
	 *
	 * 获取单据分录日志数据json
	 *
	 * @param srcBill
	 * @param xBill
	 * @param xBillEntryAndField 新单据的分录配置和分录上的字段
	 * @param entryEntity
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public static String genFormatString(DynamicObject srcBill,DynamicObject xBill,Map<String, Map<String, String>> xBillEntryAndField,EntityType entryEntity,Map<String, String[]> allCanLogProperty){
		// Returns the empty string for a missing changed object, entry type or configuration;
		// srcBill may be null, which is how the recursion passes down the sub-rows of added rows.
		if(xBill == null || entryEntity==null || CommonUtils.isNull(xBillEntryAndField) || CommonUtils.isNull(allCanLogProperty))
			return "";
		String entryName = entryEntity.getName();
		Map<String, String> entryRegisterField = xBillEntryAndField.get(entryName);
		if(CommonUtils.isNull(entryRegisterField)) {
			return "";
		}
		// The registration names the field on each changed row that holds its source row's id, and
		// the field that holds its change type.
		String registerEntryID = entryRegisterField.get("srcid");
		String registerChangeType = entryRegisterField.get("changetype");
		DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(entryName);
		String[] billEntryFields = allCanLogProperty.get(entryName);
		// An entry with no loggable fields or no rows yields the empty string, which callers treat
		// as nothing to append.
		if(!(billEntryFields.length >0) || CommonUtils.isNull(xBillEntrys)) {
			return "";
		}

		StringBuilder fieldJson = new StringBuilder();
		ChangeResumeLogInfo fieldinfo = new ChangeResumeLogInfo();
		fieldinfo.setKey_caption(entryName);
		//行号
		int rows = 1;
		// Line numbers start at 1 and follow the changed bill's row order; the counter advances
		// for every row, including rows skipped later, so gaps can appear.
		for(DynamicObject xBillEntry:xBillEntrys) {
			// The source id read here is both the record key and the value matched against
			// source-row primary keys below.
			Long xBillID = xBillEntry.getLong(registerEntryID);
			String eq = KEY_EQUAL;
			ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
			cifo.setKeyId(String.valueOf(xBillID));
			cifo.setKeyName(String.valueOf(entryEntity.getDisplayName()));
			cifo.setKeyLine(String.valueOf(rows));
			// The display text joins this row's configured display-field values, so the log can
			// identify a row beyond its line number.
			String displayFieldName = getDisplayFieldName(entryRegisterField,xBillEntry,xBill);
			cifo.setKeyDisplayFieldName(displayFieldName);
			rows++;
			//子分录
			List<EntityType> childEntities = getChildEntities(xBillEntry.getDataEntityType());
			StringBuilder childField=new StringBuilder();
			//判断变更类型，非新增的才去源单取值
			String changetype = String.valueOf(xBillEntry.get(registerChangeType));
			// Added rows have no source, so only new values are recorded, and each is flagged as
			// added.
			if(ChangeTypeEnum.ADDNEW.getValue().equals(changetype)) {
				for(String billEntryField:billEntryFields) {
					Object newField = xBillEntry.get(billEntryField);
					DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);
					String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(),entryName,billEntryField);
					DynamicObject newControlField = getControlField(newdp, xBill, xBillEntry);
					String nField = displayFieldValue(newField, newdp, newControlField);
					// Nonzero decimals and integers get an up arrow because the value rose from
					// nothing; for example, a new quantity 5 shows as '5↑'.
					if(newField != null){
						if (newField instanceof BigDecimal) {
							BigDecimal newBig = (BigDecimal) newField;
							if (newBig.compareTo(BigDecimal.ZERO) != 0) {
								nField = nField + "↑";
							}
						} else if (newField instanceof Integer) {
							Integer newBig = (Integer)newField;
							if (newBig.compareTo(Integer.valueOf(0)) != 0) {
								nField = nField + "↑";
							}
						}

						// Zero, empty-string and null values are omitted from an added row, so a
						// new quantity of 0 produces no field record.
						boolean isNewValueNull = isNewValueNull(newField);
						if(!isNewValueNull){
							ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
							logFieldInfo.setOldValue(null);
							logFieldInfo.setNewValue(nField);
							logFieldInfo.setIsequals(KEY_ADD);
							logFieldInfo.setFieldname(caption);
							cifo.setLogFieldInfo(billEntryField, logFieldInfo);
						}
					}
				}
				eq = KEY_ADD;
				if(childEntities.size()>0) {
					for(EntityType childEntity:childEntities) {
						String childEnName = childEntity.getName();
						String[] canLogProperty = allCanLogProperty.get(childEnName);
						if(CommonUtils.isNull(canLogProperty)) {
							continue;
						}
						// Null is passed as the source, so within an added row, sub-rows marked as
						// updated or cancelled are skipped by the recursion.
						String childJson = genFormatString(null,xBillEntry,xBillEntryAndField,childEntity,allCanLogProperty);
						if(!CommonUtils.isNull(childJson)) {
							childField.append(childJson).append(',');
						}
					}
				}
			}else if(ChangeTypeEnum.UPDATE.getValue().equals(changetype) || ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
				// Without a source, updated and cancelled rows cannot be compared, so the row is
				// dropped without a record, although its line number was already used.
				if(srcBill ==null) {
					continue;
				}
				DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);
				// The source rows are scanned for the one whose primary key equals the recorded
				// source id; if none matches, the row keeps the unchanged flag and has no field
				// records.
				for(DynamicObject srcBillEntry:srcBillEntrys) {
					Long srcBillID = (Long)srcBillEntry.getPkValue();
					if(xBillID.longValue()!= srcBillID.longValue()) {
						continue;
					}
					if(ChangeTypeEnum.UPDATE.getValue().equals(changetype)) {
						for(String billEntryField:billEntryFields) {
							Object srcField = srcBillEntry.get(billEntryField);
							DynamicProperty srcdp = srcBillEntry.getDynamicObjectType().getProperty(billEntryField);
							Object newField = xBillEntry.get(billEntryField);
							DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);
							String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(),entryName,billEntryField);
							DynamicObject srcControlField = getControlField(srcdp, srcBill, srcBillEntry);
							DynamicObject newControlField = getControlField(newdp, xBill, xBillEntry);
							String nField = displayFieldValue(newField, newdp, newControlField);
							String oField = displayFieldValue(srcField, srcdp, srcControlField);
							// As in the header, raw values are compared, and both display texts
							// are kept whatever the result.
							boolean equal = compareField(srcField,newField);
							ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
							if(equal){
								logFieldInfo.setIsequals(KEY_EQUAL);
							}else {
								eq = KEY_UPDATE;
								logFieldInfo.setIsequals(KEY_UPDATE);
								// Integer arrows here require both the source and the new property
								// to be integer properties.
								if((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)) {
									nField = nField + compareSizes(srcField,newField);
								}else if((srcdp instanceof IntegerProp) && (newdp instanceof IntegerProp)) {
									nField = nField + compareSizes(srcField,newField);
								}
							}
							logFieldInfo.setOldValue(oField);
							logFieldInfo.setNewValue(nField);
							logFieldInfo.setFieldname(caption);
							cifo.setLogFieldInfo(billEntryField, logFieldInfo);
						}
					}else if(ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
						// A cancelled row records only old values flagged as deleted; null, zero
						// and empty values are left out, as for added rows.
						eq=KEY_DELETE;
						for(String billEntryField:billEntryFields) {
							Object srcField = srcBillEntry.get(billEntryField);
							DynamicProperty srcdp = srcBillEntry.getDynamicObjectType().getProperty(billEntryField);
							String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(),entryName,billEntryField);
							DynamicObject srcControlField = getControlField(srcdp, srcBill, srcBillEntry);
							String oField = displayFieldValue(srcField, srcdp, srcControlField);
							if(srcField != null){
								boolean isNewValueNull = isNewValueNull(srcField);
								if(!isNewValueNull){
									ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
									logFieldInfo.setOldValue(oField);
									logFieldInfo.setNewValue(null);
									logFieldInfo.setIsequals(KEY_DELETE);
									logFieldInfo.setFieldname(caption);
									cifo.setLogFieldInfo(billEntryField, logFieldInfo);
								}
							}
						}
					}
					if(childEntities.size()>0) {
						for(EntityType childEntity:childEntities) {
							String childEnName = childEntity.getName();
							String[] canLogProperty = allCanLogProperty.get(childEnName);
							if(CommonUtils.isNull(canLogProperty)) {
								continue;
							}
							// The matched source row becomes the source for its sub-entries, so
							// sub-rows are matched only within that parent.
							String childJson = genFormatString(srcBillEntry,xBillEntry,xBillEntryAndField,childEntity,allCanLogProperty);
							if(!CommonUtils.isNull(childJson)) {
								childField.append(childJson).append(',');
							}
						}
					}
				}
			}
			// The row flag is set after all fields are compared, so a single differing field makes
			// it the changed flag.
			cifo.setKeyFlag(eq);
			if(childField.length()>0) {
				childField.deleteCharAt(childField.length()-1);
			}
			String formatJson = cifo.formatJson();
			//合并子分录数据
			if(formatJson.length()>0) {
				// Child blocks are spliced into the row record: its last character is removed, a
				// comma and the comma-joined children are added, and '}' closes it again.
				StringBuilder cifoStrBuilder = new StringBuilder(formatJson);
				if(childField.length()>0) {
					cifoStrBuilder.deleteCharAt(cifoStrBuilder.length()-1);
					childField = cifoStrBuilder.append(',').append(childField).append('}');
				}else {
					childField = cifoStrBuilder;
				}
			}
			// Each row, together with its children, is followed by a comma, which is trimmed once
			// all rows are done.
			fieldJson.append(childField).append(',');
		}
		if(fieldJson.length()>0) {
			fieldJson = new StringBuilder(fieldJson.substring(0, fieldJson.length()-1));
		}
		// The rows are wrapped under the entry name as caption; with no rows the formatter
		// receives an empty string.
		return fieldinfo.formatJson(fieldJson.toString());
	}
	
	
	
	
	
	/**
	 * 判断两个单据属性值是否相等
	 * 
	 * 
	 * @return
	 */
	public static boolean compareField(Object srcField,Object newField) {
		//两者都为空，则相等
		if(srcField == null && newField == null) {
			// The checks run from specific to general, and the first one that matches returns
			// true; for two non-null values only the string test at the end can decide false.
			return true;
		}

		if(srcField instanceof OrmLocaleValue){
			// Two empty localized texts are equal; if either is non-empty, the comparison falls
			// through to the general checks.
			if(((OrmLocaleValue) srcField).isEmpty() && newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()){
				return true;
			}
		}

		// Decimals are compared by value, so 1.0 and 1.00 are equal.
		if((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)){
			if(((BigDecimal) srcField).compareTo((BigDecimal) newField) == 0){
				return true;
			}
		}

		if(srcField instanceof  DynamicObject && newField instanceof DynamicObject) {
			// Referenced records are equal when their primary keys are equal, whatever else
			// differs in the loaded objects.
			if(((DynamicObject) srcField).getPkValue().equals(((DynamicObject)newField).getPkValue())){
				return true;
			}
		}

		// Applies only when the new value is a multi-select basedata collection; the source may be
		// any collection.
		if((srcField instanceof DynamicObjectCollection) && (newField instanceof MulBasedataDynamicObjectCollection)) {
			DynamicObjectCollection srcCollection = (DynamicObjectCollection)srcField;
			DynamicObjectCollection newCollection = (DynamicObjectCollection)newField;
			Set<Object> srcPKSet = new HashSet<Object>(16);
			Set<Object> newPKSet = new HashSet<Object>(16);
			// Each row's referenced record sits in its fbasedataid field, and rows without one are
			// ignored. Example: source rows A, B, B and new rows B, A give equal key sets, so
			// order and repeats do not matter.
			for(DynamicObject row :srcCollection) {
				DynamicObject value = row.getDynamicObject("fbasedataid");
				if(value != null){
					srcPKSet.add(value.getPkValue());
				}
			}
			for(DynamicObject row :newCollection) {
				DynamicObject value = row.getDynamicObject("fbasedataid");
				if(value != null){
					newPKSet.add(value.getPkValue());
				}
			}
			if(newPKSet.size()==srcPKSet.size() && newPKSet.containsAll(srcPKSet) && srcPKSet.containsAll(newPKSet)) {
				return true;
			}
		}
		// equals is tried from each non-null side in turn before falling back to text.
		if(newField != null) {
			if(newField.equals(srcField)){
				return true;
			}
		}
		
		if(srcField != null) {
			if(srcField.equals(newField)){
				return true;
			}
		}

		// From here on, one null side means the values differ.
		if(srcField == null || newField == null) {
			return false;
		}

		//统一转字符串比较
		String srcFieldStr = srcField.toString();
		String newFieldStr = newField.toString();

		//两者都为空，则相等
		if(srcFieldStr == null && newFieldStr == null) {
			return true;
		}
		if(srcFieldStr != null && srcFieldStr.equals(newFieldStr)) {
			return true;
		}
		
		return false;
		
	}
	
	/**
	 * 比较属性大小
	 * 
	 * 
	 * @return
	 */
	public static String compareSizes(Object srcField,Object newField) {
		// Returns '↑' when the new value is larger, '↓' when it is smaller, and the empty string
		// when they are equal or not both BigDecimal or both Integer; for example, old 7.5 and new
		// 2 give '↓'.
		if((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)){
			BigDecimal oldBig =  (BigDecimal)srcField;
			BigDecimal newBig =  (BigDecimal)newField;
			if(CommonUtils.isNull(oldBig) || CommonUtils.isNull(newBig)) {
				return "";
			}
			if(oldBig.compareTo(newBig) < 0) {
				return "↑";
			}
			if(oldBig.compareTo(newBig) > 0) {
				return "↓";
			}
		}else if((srcField instanceof Integer) && (newField instanceof Integer)){
			Integer oldBig =  (Integer)srcField;
			Integer newBig =  (Integer)newField;
			if(CommonUtils.isNull(oldBig) || CommonUtils.isNull(newBig)) {
				return "";
			}
			if(oldBig.compareTo(newBig) < 0) {
				return "↑";
			}
			if(oldBig.compareTo(newBig) > 0) {
				return "↓";
			}
		}
		return "";
	}
	
	/**
	 * 字段值转换为文本
	 * 
	 * @param newField
	 * @param newdp
	 * @return
	 */
	public static String displayFieldValue(Object newField,DynamicProperty newdp) {
		// Without a control object, decimals are shown with trailing zeros stripped, so 2.500
		// shows as '2.5'.
		return displayFieldValue(newField,newdp,null);
	}

	/**
	 * 获取数量、价格、金额字段数量精度控制字段
	 * 
	 * @param dp:字段属性
	 * @param bill:单据
	 * @param billEntry：单据分录，dp属于单据头的情况下值为null
	 * 
	 * @return
	 */
	public static DynamicObject getControlField(DynamicProperty dp,DynamicObject bill,DynamicObject billEntry) {
		// Only quantity, price and amount properties carry a control-property name; every other
		// property returns null.
		DynamicObject controlField = null;
		DynamicObject subBillEntry = null;
		//处理子分录，日志单据的精度来自于父分录
		if(billEntry != null 
				&& billEntry.getDataEntityType() instanceof SubEntryType) {
			subBillEntry = billEntry;
			billEntry = (DynamicObject)subBillEntry.getParent();
		}
		if((dp instanceof QtyProp) || (dp instanceof PriceProp) || (dp instanceof AmountProp)) {
			DecimalProp ap = (DecimalProp)dp;
			String controlProp = ap.getControlPropName();
			if(StringUtils.isNotEmpty(controlProp)) {
				// The first holder whose control property exists and holds a referenced record
				// wins; a present but empty value moves the search on to the next holder.
				if(bill != null
						&& bill.containsProperty(controlProp)
						&& (bill.get(controlProp) instanceof DynamicObject)) {
					controlField = bill.getDynamicObject(controlProp);
				}else if(billEntry != null
						&& billEntry.containsProperty(controlProp)
						&& (billEntry.get(controlProp) instanceof DynamicObject)){
					controlField = billEntry.getDynamicObject(controlProp);
				}else if(subBillEntry != null
						&& subBillEntry.containsProperty(controlProp)
						&& (subBillEntry.get(controlProp) instanceof DynamicObject)) {
					controlField = subBillEntry.getDynamicObject(controlProp);
				}
			}
		}
		
		return controlField;
	}
	
	/**
	 * 字段值转换为文本
	 * 
	 * @param newField
	 * @param newdp
	 * @param controlField ：dp数量、价格、金额字段时，对应的精度控制字段，否则为空
	 * @return
	 */
	@SuppressWarnings("deprecation")
	public static String displayFieldValue(Object newField,DynamicProperty newdp,DynamicObject controlField) {
		// A null value renders as the empty string, so a cleared field shows as empty on that side
		// of the log.
		if(newField == null) {
			return "";
		}
		if(newField instanceof BigDecimal) { 
			BigDecimal b = (BigDecimal)newField;
			Boolean isSetScale = false;
			if(controlField != null) {
				//精度控制字段值存在的数量、价格、金额字段
				int precisionType = BigDecimal.ROUND_HALF_UP;
				int precision = 10;
				if(newdp instanceof QtyProp) {
					//数量精度
					if(controlField.containsProperty("precisionaccount")){
						String precisionAccount = controlField.getString("precisionaccount");
						// precisionaccount picks the rounding mode for quantities: '2' rounds
						// down, '3' rounds up, and any other value keeps half-up.
						if("2".equals(precisionAccount)) {
							precisionType = BigDecimal.ROUND_DOWN;						
						}else if("3".equals(precisionAccount)) {
							precisionType = BigDecimal.ROUND_UP;
						}
					}
					if(controlField.containsProperty("precision")) {
						precision = controlField.getInt("precision");
					}
				}else if(newdp instanceof PriceProp) {
					//价格精度
					if(controlField.containsProperty("priceprecision")){
						precision = controlField.getInt("priceprecision");
					}
				}else if(newdp instanceof AmountProp) {
					//金额精度
					if(controlField.containsProperty("amtprecision")){
						precision = controlField.getInt("amtprecision");
					}
				}
				
				// Example: a price of 1.235 with priceprecision 2 becomes '1.24'; a quantity of
				// 1.239 with precision 2 and precisionaccount '2' becomes '1.23'.
				if(precision != 10 || precisionType != BigDecimal.ROUND_HALF_UP) {
					b = b.setScale(precision, precisionType);
					isSetScale = true;
				}
			}
			
			if(!isSetScale) {
				// Unscaled decimals lose their trailing zeros, and toPlainString avoids exponent
				// notation, so 100.00 becomes 1E+2 internally but prints as '100'.
				b = b.stripTrailingZeros();
			}
			return b.toPlainString();
		}
		if(newField instanceof Date) {
			Date d = (Date)newField;
			//根据用户设置的日期格式展示;
			String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
			SimpleDateFormat df = new SimpleDateFormat(format);
			return getTransString(df.format(d));
		}
		
		if(newField instanceof Boolean) {
			Boolean b = (Boolean)newField;
			// Booleans become localized yes or no texts.
			return b ? ResManager.loadKDString("是", "ChangeLogHelper_1", "mpscmm-msbd-changemodel", new Object[0]) : ResManager.loadKDString("否", "ChangeLogHelper_2", "mpscmm-msbd-changemodel", new Object[0]);
		}
		
		
		if(newField instanceof DynamicObject) {
			DynamicObject dyo = (DynamicObject)newField;
			if(newdp instanceof BasedataProp) {
				// Flexible fields render through the object's own toString; other basedata fields
				// use the property's display value.
				if(newdp instanceof FlexProp) {
					return getTransString(dyo.toString());
				}
				BasedataProp bdProp = (BasedataProp) newdp;
				return getTransString(bdProp.getDisplayValue(newField));
			}
			
			return getTransString(dyo.toString());
		}
		
		if(newField instanceof DynamicObjectCollection) {
			DynamicObjectCollection dyoCol = (DynamicObjectCollection)newField;
			// An empty collection renders as the empty string; a non-empty collection whose
			// property is not multi-select basedata falls through to toString at the end.
			if(dyoCol.isEmpty()) {
				return "";
			}
			if(newdp instanceof MulBasedataProp) {
				if(newdp instanceof AttachmentProp) {
					AttachmentProp attachmentProp = (AttachmentProp) newdp;
					return getTransString(attachmentProp.getDisplayValue(newField));
				}
				MulBasedataProp mulbdPro = (MulBasedataProp) newdp;
				return getTransString(mulbdPro.getDisplayValue(newField));
			}
		}else {
			// Non-collection values are matched by property type: multi-select combos look up the
			// item by the value cast to String, and single combos search for an item whose value
			// equals the raw value.
			if(newdp instanceof MulComboProp) {
				MulComboProp cbPros = (MulComboProp)newdp;
				return getTransString(cbPros.getItemByName((String) newField));
			}else if(newdp instanceof ComboProp) {
                ComboProp cbPro = (ComboProp)newdp;
                List<ValueMapItem> cbItems = cbPro.getComboItems();
                for(ValueMapItem cbItem : cbItems) {
                	// If no combo item matches, the loop ends and the raw value's text is used
                	// instead.
                	if(cbItem!=null && newField.equals(cbItem.getValue())) {
                		return getTransString(cbItem.getName().toString());
                	}
                }
            }else if(newField instanceof OrmLocaleValue) {
            	// A localized text with no value for the current locale renders as the empty
            	// string.
            	String str = ((OrmLocaleValue)newField).getLocaleValue();
            	if(str == null) {
            		return "";
            	}
            	return getTransString(str);
            }else if(newdp instanceof AssistantProp) {
            	AssistantProp assistantPropdp = (AssistantProp)newdp;
            	return getTransString(assistantPropdp.getDisplayValue(newField));
            }
		}
		
		//默认转为字符串
		return getTransString(newField.toString());
	}

	/**
	 * 用于编码\、"为日志存储做预处理
	 * @param str
	 * @return
	 */
	public static  String getTransString(String str){
		// Backslashes and double quotes are replaced so the value can be embedded in the
		// hand-built JSON text. For example, a"b becomes a&#124;b. Null or empty input returns "".
		if(StringUtils.isNotEmpty(str)){
			// replaceAll takes a regular expression, so a single backslash has to be written with
			// doubled escaping in the pattern.
			if(str.contains("\\")){
				str = str.replaceAll("\\\\","&#123;");
			}
			if(str.contains("\"")){
				str = str.replaceAll("\"","&#124;");
			}
		}else {
			str = "";
		}
		return str;
	}

	
	/**
	 * 获取单据所有可以记录日志的属性
	 * 
	 * 
	 * @return
	 */
	public static Map<String, String[]> getAllChangeLogPropertyMap(DynamicObject xBill) {
		// Always returns a non-null map, which is empty for a null bill.
		Map<String, String[]> allCanLogProperty = new HashMap<>();
		if(xBill == null) {
			return allCanLogProperty;
		}
		
		//获取所有分录
		List<EntityType> entities = getAllEntities(xBill.getDynamicObjectType().getProperties());		
		if(entities.size()>0) {
			for(EntityType entity : entities) {
				String enName = entity.getName();
				String[] canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(),enName);
				allCanLogProperty.put(enName, canLogProperty);
			}
		}
		
		return allCanLogProperty; 
	}
	
	
	/**
	 * 获取直接子分录
	 * 
	 * 
	 * @return
	 */
	public static List<EntityType> getChildEntities(IDataEntityType entityType) {
		// Only direct children are returned: collection properties whose item type is an entity
		// type; deeper levels are not included.
		List<EntityType> childEntities = new ArrayList<EntityType>();
		if(entityType == null) {
			return childEntities;
		}
		for (IDataEntityProperty property : entityType.getProperties()) {
            if (!(property instanceof ICollectionProperty)) {
                continue;
            }
            ICollectionProperty collProp = (ICollectionProperty)property;
            if(!(collProp.getItemType() instanceof EntityType)) {
            	continue;
            }
            EntityType childEntity = (EntityType)collProp.getItemType();
            childEntities.add(childEntity);
        }
		
		return childEntities;
	}
	
	
	/**
	 * 获取所有子分录和孙分录
	 * 
	 * 
	 * @return
	 */
	public static List<EntityType> getAllEntities(DataEntityPropertyCollection entityType) {
		List<EntityType> entities = new ArrayList<EntityType>();
		if(entityType == null) {
			return entities;
		}
		// Depth-first: each entry is followed immediately by all of its descendants, for example
		// entry A, its sub-entry A1, then entry B.
		for (IDataEntityProperty property : entityType) {
            if (!(property instanceof ICollectionProperty)) {
                continue;
            }
            ICollectionProperty collProp = (ICollectionProperty)property;
            if(!(collProp.getItemType() instanceof EntityType)) {
            	continue;
            }
            EntityType childEntity = (EntityType)collProp.getItemType();
            entities.add(childEntity);
            entities.addAll(getAllEntities(childEntity.getProperties()));
        }
		
		return entities;
	}

	private static String getDisplayFieldName(Map<String, String> xBillEntryAndField, DynamicObject xBillEntry) {
		// Delegates with no bill, so decimal display fields take precision only from the row or
		// its parent row.
		return getDisplayFieldName(xBillEntryAndField,xBillEntry,null);
	}

	private static String getDisplayFieldName(Map<String, String> xBillEntryAndField, DynamicObject xBillEntry, DynamicObject xBill) {
		StringBuilder displayName = new StringBuilder();
		// displayfields is a comma-separated list of field names; names missing from the row's
		// type and values that are null or render blank are skipped. Example: 'material,qty' with
		// values M001 and 5 gives '_M001_5'.
		String displayfields = xBillEntryAndField.get("displayfields");
		if(displayfields != null){
			String[] displayfieldArr = displayfields.split(",");
			DynamicObjectType dynType = xBillEntry.getDynamicObjectType();
			for (String displayfield : displayfieldArr) {
				if(dynType.getProperty(displayfield) != null){
					Object fieldValue = xBillEntry.get(displayfield);
					if(fieldValue != null){
						DynamicObject newControlField = getControlField(dynType.getProperty(displayfield), xBill, xBillEntry);
						String fieldName = ChangeResumeLogHelper.displayFieldValue(fieldValue,dynType.getProperty(displayfield),newControlField);
						if(StringUtils.isNotBlank(fieldName)){
							displayName.append("_").append(fieldName);
						}
					}
				}
			}
		}
		return displayName.toString();
	}

	/**
	 * Treats null, a zero BigDecimal (any scale), Integer or Long, and the empty string as no
	 * value; any other type, such as a date or a referenced record, counts as a value.
	 */
	private static boolean isNewValueNull(Object newField) {
		if(newField == null){
			return true;
		}
		if(newField instanceof BigDecimal) {
			if(((BigDecimal) newField).compareTo(BigDecimal.ZERO) == 0 ){
				return true;
			}
		}else if(newField instanceof Integer){
			if(((Integer) newField).intValue() == 0){
				return true;
			}
		}else if(newField instanceof  Long){
			if(((Long) newField).longValue() == 0){
				return true;
			}
		}else if(newField instanceof String){
			if(StringUtils.isEmpty((String) newField)){
				return true;
			}
		}
		return false;
	}
}
