/*
 * Prepares open-API save requests for change bills before they are saved. It loads the change
 * scheme for the change-bill entity named in the request URL, checks every submitted field against
 * that scheme, validates newly added entry rows and fills in each bill's id. preHandleRequestData
 * drives the whole flow. The check methods only append to the shared errorMsg buffer, which is
 * thrown as one KDBizException once every check has run. xBillMap and srcBillMap are loaded before
 * the entry checks and the id resolution read them. A bill sent without an id gets one by running
 * the bizchange operation on its matching source bill.
 */
package kd.mpscmm.msbd.changemodel.webapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XApiHelper;

/**
 * @description 保存时预处理请求数据
 */
public class XSApiSavePlugin implements ApiSavePlugin {
	protected static final Log logger = LogFactory.getLog(XSApiSavePlugin.class);

	/**
	 * Collects messages from every validation step so that one request reports all its problems
	 * together; it is thrown only in preHandleRequestData, cut to 10000 characters.
	 */
	private StringBuilder errorMsg = new StringBuilder();
	/**
	 * Change bills keyed by primary key: first those loaded by request id, then those whose _extid
	 * field matches, limited to status A and change status other than D; its key set is published
	 * to ThreadCache.
	 */
	private Map<Object, DynamicObject> xBillMap = new HashMap<>();
	/**
	 * Source bills whose _extid field matches a request value; used to find the bill to run
	 * bizchange on and to narrow the existing-row query in checkAddEntryExtIdDuplicate.
	 */
	private Map<Object, DynamicObject> srcBillMap = new HashMap<>();
	/**
	 * Suffix that marks external identity fields at header, entry and second-level entry level;
	 * fields ending with it are never reported as non-changeable.
	 */
	private static final String EXT_ID = "_extid";
	// 不参与可变更校验的字段
	private static final List<String> notChangeFieldNames = Arrays.asList("id", "sourcebillid", "curtotalamount",
			"curtotalallamount", "curamount", "curtaxamount", "curamountandtax", "baseqty", "receiveqtydown",
			"receivebaseqtydown", "receiveqtyup", "receivebaseqtyup", "deliverqtydown", "deliverbaseqtydown",
			"deliverqtyup", "deliverbaseqtyup");

	// 新增分录时必填字段：数量、物料、单位、分录类型
	private static final List<String> ADD_ENTRY_REQUIRED_FIELDS = Arrays.asList("qty", "material", "unit", "linetype");

	/**
	 * Checks run in this order: parameter gate, change scheme, field changeability, id matching,
	 * added-row checks. Only then are ids resolved, so the allowed fields and change-type settings
	 * all come from the scheme loaded first.
	 */
	@Override
	public List<Map<String, Object>> preHandleRequestData(List<Map<String, Object>> reqDataList) {
		// 1.是否启用新单参数 2.可变更字段集合 生成id
		String xBillEntity = XApiHelper.getFormIdByUrl();
		// 首先判断是否启用新单参数
		checkEnableXSBill(xBillEntity);
		DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
		if (changeModel == null) {
			String msg = ResManager.loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。",
					"SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]);
			throw new KDBizException(msg);
		}
		List<Object> pkIdList = new ArrayList<>(reqDataList.size());
		List<Object> extIdList = new ArrayList<>(reqDataList.size());
		// 源单单据类型
		String srcBillEntity = changeModel.getDynamicObject("srcbill").getString("number");
		// 获取_extid的字段标识，若全是id入参则为默认值extid
		String extIdFieldCode = checkCanEnableFieldCodeSet(changeModel, reqDataList, pkIdList, extIdList);
		String selectProperties = "id";
		QFilter xPkIdQ = new QFilter("id", "in", pkIdList);
		xBillMap = BusinessDataServiceHelper.loadFromCache(xBillEntity, selectProperties, new QFilter[] { xPkIdQ });
		// 判断是否能匹配到变更单
		for (Object pkId : pkIdList) {
			// An id with no matching change bill is reported, but processing goes on so that other
			// errors are collected in the same response.
			DynamicObject xBill = xBillMap.get(pkId);
			if (xBill == null) {
				String msg = ResManager.loadKDString("“{0}”没匹配到变更单。", "MSBD-E-624417",
						"mpscmm-msbd-changemodel", new Object[] { pkId.toString() });
				errorMsg.append(msg);
			}
		}

		if (!extIdList.isEmpty()) {
			// 通过_extid 获取变更单和源单的数据，若是_extid和id同时入参则xbillMap中存在id和_extid的单据数据
			selectProperties = "id," + extIdFieldCode;
			Map<Object, DynamicObject> extBillMap = BusinessDataServiceHelper.loadFromCache(xBillEntity,
					selectProperties, new QFilter[] { new QFilter(extIdFieldCode, "in", extIdList),
							new QFilter("billstatus", "=", "A"), new QFilter("changestatus", "!=", "D") });
			// putAll merges the _extid matches into the id matches; a bill found both ways keeps a
			// single entry under its primary key.
			xBillMap.putAll(extBillMap);
			// srcBillMap 为了后面获取id时，如果有源单数据，所以尽可能的提取源单中的_extid和id
			QFilter extIdQ = new QFilter(extIdFieldCode, "in", extIdList.toArray());
			srcBillMap = BusinessDataServiceHelper.loadFromCache(srcBillEntity, selectProperties,
					new QFilter[] { extIdQ });
		}

		// 对新增分录的_extid重复性进行校验
		checkAddEntryExtIdDuplicate(changeModel, reqDataList, extIdFieldCode);
		// 对新增分录的必填字段进行校验
		checkAddEntryRequiredFields(changeModel, reqDataList, extIdFieldCode);

		// Every check has run by this point and nothing has been created yet, so a request with
		// any error leaves no new change bill behind.
		if (errorMsg.length() > 0) {
			// 错误信息过长时只取前10000个字符
			String msg = errorMsg.length() > 10000 ? errorMsg.substring(0, 10000) : errorMsg.toString();
			throw new KDBizException(msg);
		}
		for (Map<String, Object> billData : reqDataList) {
			Object pkId = billData.get("id");
			Object extId = billData.get(extIdFieldCode);
			// id和extId均为空时直接跳过
			if (pkId == null && (extId == null || StringUtils.isEmpty(extIdFieldCode))) {
				continue;
			}
			// 通过extId获取变更单以取到变更单的id
			if (pkId == null) {
				// With no id, the change bill is looked up by the header _extid value; when none
				// exists pkId stays null and getXBillId generates one from the source bill.
				DynamicObject xBill = getXBill(extIdFieldCode, extId);
				pkId = xBill != null ? xBill.getPkValue() : null;
			}
			Object xBillId = getXBillId(changeModel, pkId, extId, extIdFieldCode);
			billData.put("id", xBillId);
			// Each bill that is not skipped is written back with its resolved id and billcretype
			// "3", replacing whatever the request carried under those keys.
			billData.put("billcretype", "3");
		}
		// 包含_extid存在的单据，以便于插件判断是否是存在的单据
		Set<Object> existBillIds = xBillMap.keySet();
		// The key set is taken from xBillMap as loaded before id resolution, so change bills
		// created by getXBillId in the loop above are not in it; only change bills that already
		// existed are marked.
		ThreadCache.put("changemodel_exist_bill", existBillIds);
		return reqDataList;
	}

	/**
	 * 对新增分录的_extid重复性进行校验
	 * <pre>
	 * 按变更方案中配置了变更方式字段的分录，取出所有单据中变更方式为“A”的分录行：
	 * 	分录行没有非空的_extid或id字段时报错；
	 * 	同一单据同一分录中_extid值重复时报错；
	 * 	源单对应分录中已存在该_extid值时报错，提示修改变更方式。
	 * </pre>
	 */
	private void checkAddEntryExtIdDuplicate(DynamicObject changeModel, List<Map<String, Object>> reqDataList,
			String extIdFieldCode) {
		Map<String, Map<String, String>> xBillEntryAndOpSet = ChangeModelHelper.getXBillEntryAndOp(changeModel);
		// 1. 遍历各分录的变更方式配置，未配置变更方式字段的分录跳过
		for (Entry<String, Map<String, String>> xBillEntryOp : xBillEntryAndOpSet.entrySet()) {
			String entryKey = xBillEntryOp.getKey();
			Map<String, String> entryOpMap = xBillEntryOp.getValue();
			String changeTypeField = entryOpMap.get("changetype");
			if (StringUtils.isEmpty(changeTypeField)) {
				continue;
			}
			// addExtIds holds the raw entry _extid values for the source-bill query.
			// addEntryExtIds prefixes each value with the bill's header _extid value and the entry
			// key, so the same line value in two different bills is not counted as a duplicate.
			List<Object> addExtIds = new ArrayList<>(reqDataList.size());
			List<String> addEntryExtIds = new ArrayList<>(reqDataList.size());
			String entryExtIdFieldCode = null;

			// 2. 遍历所有单据，将标识为A的变更方式的分录取出，获取_extid或id的字段别名，若不存在则报错
			for (Map<String, Object> billData : reqDataList) {
				// 获取根_extid的值，用于拼装成结果格式
				String curExtIdValue = (String) billData.get(extIdFieldCode);
				Object entryList = billData.get(entryKey);
				if (!(entryList instanceof Collection)) {
					continue;
				}
				for (Object entryObj : (Collection) entryList) {
					if (!(entryObj instanceof Map)) {
						continue;
					}
					@SuppressWarnings("rawtypes")
					Map<?, ?> entryData = (Map) entryObj;
					// 取出变更方式,必须是A方式的
					Object changeType = entryData.get(changeTypeField);
					if (!"A".equals(changeType)) {
						continue;
					}
					// 分录行存在值不为空的_extid或id字段即可
					boolean hasExtId = false;
					// Only the first non-empty _extid field of a row is used (break). A non-empty
					// id also satisfies the check, but the scan goes on, so a later _extid on the
					// same row is still collected.
					for (Entry<?, ?> entryField : entryData.entrySet()) {
						String fieldKey = entryField.getKey().toString();
						// 以_extid结尾的字段作为分录行的外部标识
						if (fieldKey.endsWith(EXT_ID) && !ObjectUtils.isEmpty(entryField.getValue())) {
							// entryExtIdFieldCode ends up as the key found on the last collected
							// row, and the checks below use it for every row of this entry.
							entryExtIdFieldCode = fieldKey;
							addExtIds.add(entryField.getValue());
							// 用extId + 分录标识 + extId的值 保证唯一性
							addEntryExtIds.add(curExtIdValue + entryKey + entryField.getValue());
							hasExtId = true;
							break;
						}
						if ("id".equals(fieldKey) && !ObjectUtils.isEmpty(entryField.getValue())) {
							hasExtId = true;
						}
					}
					if (!hasExtId) {
						String msg = ResManager.loadKDString("{0}不能为空或不传。", "MSBD-D-346618",
								"mpscmm-msbd-changemodel", new Object[] { "id | _extid" });
						errorMsg.append(msg);
					}
				}
			}
			// 元素全是id，则在addExtIds中为空，或者一个也没有
			if (!addExtIds.isEmpty() && !StringUtils.isEmpty(entryExtIdFieldCode)) {
				// 3. 对ext_id进行重复性校验
				Set<String> seenExtIds = new HashSet<>(addEntryExtIds.size());
				List<Object> duplicateExtIds = new ArrayList<>(addEntryExtIds.size());
				for (String addEntryExtId : addEntryExtIds) {
					// Set.add returns false on the second and later occurrence. For example,
					// header PO1, entry billentry and line L1 sent twice give "PO1billentryL1"
					// twice, and the text after the first "billentry" yields "L1" as the
					// duplicate.
					if (!seenExtIds.add(addEntryExtId)) {
						// 取出重复的extId
						duplicateExtIds.add(addEntryExtId.substring(addEntryExtId.indexOf(entryKey) + entryKey.length()));
					}
				}

				if (!duplicateExtIds.isEmpty()) {
					String msg = ResManager.loadKDString("分录{0}:新增行的{1}存在重复值:{2}，请检查并去重。", "MSBD-W-882162",
							"mpscmm-msbd-changemodel",
							new Object[] { entryKey, entryExtIdFieldCode, duplicateExtIds.toString() });
					errorMsg.append(msg);
				}

				// 4.进行业务校验，原订单上该extId已存在，提示用户做修改变更方式的处理。校验逻辑如下：
				/**
				 * 源单单据中，获取 新增分录字段 ， _extid_entrykey
				 * 对单据进行id或_extid的过滤，获取到源单数据，
				 * 获取源单数据中的新增分录字段(_extid_entrykey)的值，
				 * 然后对比addExtIds中是否存在，
				 * 存在则报错需要提示，不存在则不需要提示
				 */
				String entryExtIdProp = entryKey + "." + entryExtIdFieldCode;
				String srcBillEntity = changeModel.getDynamicObject("srcbill").getString("number");
				List<QFilter> qFilters = new ArrayList<>(4);
				// When source bills were found by header _extid, the query is limited to them;
				// otherwise it matches the entry _extid values across all source bills of that
				// type.
				if (!srcBillMap.isEmpty()) {
					qFilters.add(new QFilter("id", "in", srcBillMap.keySet().toArray()));
				}
				qFilters.add(new QFilter(entryExtIdProp, "in", addExtIds.toArray()));
				DynamicObject[] existBills = BusinessDataServiceHelper.load(srcBillEntity, "id," + entryExtIdProp,
						qFilters.toArray(new QFilter[0]));
				if (existBills == null || existBills.length == 0) {
					// continue moves on to the next entry configuration, so no existing-row error
					// is raised for this entry.
					continue;
				}
				for (DynamicObject existBill : existBills) {
					DynamicObjectCollection entries = existBill.getDynamicObjectCollection(entryKey);
					for (DynamicObject existEntry : entries) {
						Object existExtId = existEntry.get(entryExtIdFieldCode);
						// A source entry whose _extid equals an added value means the row already
						// exists there, so change type A is rejected for it.
						if (existExtId != null && addExtIds.contains(existExtId)) {
							String msg = ResManager.loadKDString("{0}的变更方式为新增，但原订单已存在此行，请确认并修改变更方式。", "MSBD-W-063370",
									"mpscmm-msbd-changemodel", new Object[] { existExtId.toString() });
							errorMsg.append(msg);
						}
					}
				}
			}
		}
	}

	/**
	 * 对新增分录的必填字段进行校验
	 * <pre>
	 * 遍历所有单据数据，将billentry下所有“变更方式”为“A”的分录取出，
	 * 若分录中数量、物料、单位、分录类型字段为空，则报错
	 * </pre>
	 */
	private void checkAddEntryRequiredFields(DynamicObject changeModel, List<Map<String, Object>> reqDataList, String extIdFieldCode) {
		Map<String, Map<String, String>> xBillEntryAndOpSet = ChangeModelHelper.getXBillEntryAndOp(changeModel);
		// Only the entry named billentry is checked. Without a change-type field configured for it
		// no row can be identified as added, so the check is skipped.
		Map<String, String> entryOpMap = xBillEntryAndOpSet.get("billentry");
		if (entryOpMap == null) {
			return;
		}
		String changeTypeField = entryOpMap.get("changetype");
		if (StringUtils.isEmpty(changeTypeField)) {
			return;
		}
		for (Map<String, Object> billData : reqDataList) {
			Object entryList = billData.get("billentry");
			if (!(entryList instanceof Collection)) {
				continue;
			}
			int rowIndex = 0;
			for (Object entryObj : (Collection) entryList) {
				// rowIndex每次遍历递增1
				rowIndex ++ ;
				if (!(entryObj instanceof Map)) {
					continue;
				}
				@SuppressWarnings("rawtypes")
				Map<?, ?> entryData = (Map) entryObj;
				// 取出变更方式,必须是A方式的
				Object changeType = entryData.get(changeTypeField);
				if (!"A".equals(changeType)) {
					continue;
				}
				// 判断是否存在数量、物料、单位、分录类型字段
				List<String> missingFields = new ArrayList<>(4);
				for (String requiredField : ADD_ENTRY_REQUIRED_FIELDS) {
					if (ObjectUtils.isEmpty(entryData.get(requiredField))) {
						missingFields.add(requiredField);
					}
				}
				if (!missingFields.isEmpty()) {
					// The label is the header _extid value, which is null for bills sent only by
					// id.
					Object extIdFieldCodeValue = billData.get(extIdFieldCode);
					String msg = ResManager.loadKDString("{0}:billentry第{1}行变更方式为新增，{2}为必录字段不能为空。", "MSBD-W-466585",
							"mpscmm-msbd-changemodel",
							new Object[] { extIdFieldCodeValue, rowIndex, String.join(",", missingFields) });
					errorMsg.append(msg);
				}
			}
		}
	}

	/**
	 * Builds the set of keys a request may carry from the scheme's enabled mapping fields, each
	 * entry's changetype and srcid fields and the fixed notChangeFieldNames list. It then walks
	 * every bill's header, entry rows and second-level rows, collecting keys outside that set.
	 * Rows with change type C or A, and their second-level rows, are not field-checked, though
	 * their identity is still checked.
	 */
	private String checkCanEnableFieldCodeSet(DynamicObject changeModel, List<Map<String, Object>> reqDataList,
			List<Object> pkIdList, List<Object> extIdList) {
		// 可变更字段集合
		Set<String> canEnableFieldCodeSet = new HashSet<>(16);
		DynamicObjectCollection mappingEntityList = changeModel.getDynamicObjectCollection("mappingentity");
		for (DynamicObject mappingEntity : mappingEntityList) {
			String targetField = mappingEntity.getString("targetfield");
			Boolean canEnable = mappingEntity.getBoolean("canenable");
			if (canEnable) {
				canEnableFieldCodeSet.add(targetField);
			}
		}

		// 获取各分录的变更方式配置
		Map<String, Map<String, String>> xBillEntryAndOpSet = ChangeModelHelper.getXBillEntryAndOp(changeModel);
		for (Entry<String, Map<String, String>> xBillEntry : xBillEntryAndOpSet.entrySet()) {
			Map<String, String> valueMap = xBillEntry.getValue();
			// 变更方式和源单标识字段也视为可变更字段
			canEnableFieldCodeSet.add(valueMap.get("changetype"));
			canEnableFieldCodeSet.add(valueMap.get("srcid"));
		}
		// 添加不需要校验的字段
		canEnableFieldCodeSet.addAll(notChangeFieldNames);

		// 若是pkIdList为空，则认为是_extid为入参，需要一个默认值extid，以便于报错展示时取值
		String extIdFieldCode = "extid";
		for (Map<String, Object> billData : reqDataList) {
			Object pkId = billData.get("id");
			if (pkId != null) {
				pkIdList.add(pkId);
			}
			String billExtIdFieldCode = null;
			// 遍历入参中的字段，是否是可编辑字段
			Set<String> notChangeFieldNames = new HashSet<>(16);
			// 单据头和分录字段都需是可变更字段，单据头没有id和_extid字段时，报错“{0}不能为空或不传。”
			for (Entry<String, Object> fieldMap : billData.entrySet()) {
				// 字段值
				Object billValue = fieldMap.getValue();
				// 字段
				String billField = fieldMap.getKey();
				// 取_extid的字段，只取单据头的
				if (billField.endsWith(EXT_ID)) {
					// 存在多个时取最后一个
					extIdFieldCode = billField;
					// billExtIdFieldCode is per bill and only tells whether this bill's header had
					// any _extid key; extIdFieldCode is shared across bills.
					billExtIdFieldCode = billField;
					extIdList.add(billValue);
				}
				// 判断每个字段是否可变更字段,不可变更字段加入到集合中
				if (billValue instanceof Collection) {
					for (Object entry : ((Collection<?>) billValue)) {
						// 取出map数据
						if (entry instanceof Map) {
							Map<String, Object> entryData = ((Map<String, Object>) entry);
							// changeModel.xbill.entryName
							Map<String, String> entryOpMap = xBillEntryAndOpSet.get(fieldMap.getKey());
							// Identity is checked before the change-type skip below, so rows with
							// change type A or C also need an id or _extid.
							checkInputIdOrExtId(entryOpMap, entryData, billField, xBillEntryAndOpSet);
							// “变更方式”为“C”或“A”，跳过当前分录行
							if (entryOpMap != null && ("C".equals(entryData.get(entryOpMap.get("changetype")))
									|| "A".equals(entryData.get(entryOpMap.get("changetype"))))) {
								continue;
							}
							// 二级分录
							for (Entry<String, Object> entryDataMap : entryData.entrySet()) {
								Object entryValue = entryDataMap.getValue();
								if (entryValue instanceof Collection) {
									for (Object subEntry : ((Collection<?>) entryValue)) {
										if (subEntry instanceof Map) {
											Map<String, Object> subEntryData = ((Map<String, Object>) subEntry);
											// entryOpMap is reassigned to the second-level entry's
											// configuration here; the outer row's configuration is
											// no longer needed after the skip above.
											entryOpMap = xBillEntryAndOpSet.get(entryDataMap.getKey());
											// “变更方式”为“C”或“A”，跳过当前二级分录行
											if (entryOpMap != null && ("C".equals(subEntryData.get(entryOpMap.get("changetype")))
													|| "A".equals(subEntryData.get(entryOpMap.get("changetype"))))) {
												continue;
											}
											for (Entry<String, Object> subEntryDataMap : subEntryData.entrySet()) {
												if (!canEnableFieldCodeSet.contains(subEntryDataMap.getKey()) && !subEntryDataMap.getKey().endsWith(EXT_ID)) {
													notChangeFieldNames.add(subEntryDataMap.getKey());
												}
											}
										}
									}
								} else if (!canEnableFieldCodeSet.contains(entryDataMap.getKey()) && !entryDataMap.getKey().endsWith(EXT_ID)) { //没在集合中的字段都记录下
									notChangeFieldNames.add(entryDataMap.getKey());
								}
							}
						}
					}
				} else if (!canEnableFieldCodeSet.contains(fieldMap.getKey()) && !fieldMap.getKey().endsWith(EXT_ID)) {
					//没在集合中的单据头字段都记录下
					notChangeFieldNames.add(fieldMap.getKey());
				}
			}
			// 单据头没有id和_extid字段时，报错“{0}不能为空或不传。”
			if (pkId == null && billExtIdFieldCode == null) {
				String msg = ResManager.loadKDString("{0}不能为空或不传。", "MSBD-D-346618", "mpscmm-msbd-changemodel",
						new Object[] { "id | _extid" });
				errorMsg.append(msg);
			}
			// One message per bill lists all of its disallowed keys, joined by commas.
			if (!notChangeFieldNames.isEmpty()) {
				// 报错,不可编辑字段:
				String msg = ResManager.loadKDString("“{0}”不是可变更字段，请通过变更方案进行修改。", "MSBD-E-387368",
						"mpscmm-msbd-changemodel", new Object[] { String.join(",", notChangeFieldNames) });
				errorMsg.append(msg);
			}
		}
		return extIdFieldCode;
	}

	/**
	 * Appends a missing-identity error for an entry row whose entry key has change-type
	 * configuration. It does the same for each of the row's second-level rows whose key is
	 * configured, naming the entry key in the message.
	 */
	@SuppressWarnings("unchecked")
	private void checkInputIdOrExtId(Map<String, String> entryOpMap, Map<String, Object> entryData,
			String billField, Map<String, Map<String, String>> xBillEntryAndOpSet) {
		// 配置了变更方式的分录，分录行必须有id或_extid
		if (entryOpMap != null) {
			if (!hasIdentityField(entryData)) {
				String msg = ResManager.loadKDString("{0}不能为空或不传。", "MSBD-D-346618", "mpscmm-msbd-changemodel",
						new Object[] { billField + ".id | _extid" });
				errorMsg.append(msg);
			}
		}
		// 校验二级分录
		for (Map.Entry<String, Object> entryDataMap : entryData.entrySet()) {
			Object entryValue = entryDataMap.getValue();
			if (entryValue instanceof Collection) {
				for (Object subEntry : ((Collection<?>) entryValue)) {
					if (subEntry instanceof Map) {
						Map<String, Object> subEntryData = ((Map<String, Object>) subEntry);
						// Only collection-valued fields whose key is itself a configured entry are
						// checked as second-level entries.
						entryOpMap = xBillEntryAndOpSet.get(entryDataMap.getKey());
						if (entryOpMap != null) {
							if (!hasIdentityField(subEntryData)) {
								String msg = ResManager.loadKDString("{0}不能为空或不传。", "MSBD-D-346618", "mpscmm-msbd-changemodel",
										new Object[] { entryDataMap.getKey() + ".id | _extid" });
								errorMsg.append(msg);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 单据data数据是否存在id/_extid字段 且不等于''
	 * <pre>
	 * 遍历data的map，
	 * 		如果字段是id字段，且不等于''则返回true
	 * 		如果字段是xx_extid字段，且不等于''则返回true
	 * </pre>
	 * @param data 单据entry数据行
	 * @return 是否存在id/_extid字段 且不等于''
	 */
	private boolean hasIdentityField(Map<String, Object> data) {
		for (Entry<String, Object> field : data.entrySet()) {
			String key = field.getKey();
			Object value = field.getValue();
			if (("id".equals(key) || key.endsWith(EXT_ID)) && !ObjectUtils.isEmpty(value)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only the change-bill entities pm_xspurorderbill and sm_xssalorder are gated, each on its
	 * source bill's parameter; any other entity passes unchecked. This runs before the change
	 * scheme is loaded, so a disabled parameter stops the request first.
	 */
	private void checkEnableXSBill(String xBillEntity) {
		if ("pm_xspurorderbill".equals(xBillEntity)) {
			Boolean isEnableXSPurOrderBill = (Boolean) SystemParamServiceHelper.getBillParameter("pm_purorderbill",
					"enablexspurorderbill");
			// 采购订单没有启用“启用新采购订单变更单”参数（源单是采购订单），且当前接口为“变更采购订单”，则报错：“请先启用“基础服务云>公共设置>单据参数”中采购订单的“启用新采购订单变更单”。”
			if (!isEnableXSPurOrderBill) {
				String msg = ResManager.loadKDString(
						"请先启用“基础服务云>公共设置>单据参数”中采购订单的“启用新采购订单变更单”。", "PM-E-281351", "scmc-pm-formplugin",
						new Object[0]);
				throw new KDBizException(msg);
			}
		}
		if ("sm_xssalorder".equals(xBillEntity)) {
			Boolean isEnableXSSalOrderBill = (Boolean) SystemParamServiceHelper.getBillParameter("sm_salorder",
					"enablexssalorderbill");
			// 销售订单没有启用“启用新销售订单变更单”参数（源单是销售订单），且当前接口为“变更销售订单”，则报错：“请先启用“基础服务云>公共设置>单据参数”中销售订单的“启用新销售订单变更单”。”
			if (!isEnableXSSalOrderBill) {
				String msg = ResManager.loadKDString(
						"请先启用“基础服务云>公共设置>单据参数”中销售订单的“启用新销售订单变更单”。", "SM-E-765042", "scmc-sm-formplugin",
						new Object[0]);
				throw new KDBizException(msg);
			}
		}
	}

	/**
	 * Linear search of srcBillMap by header _extid value using extId.equals, so extId must be
	 * non-null; returns the first match or null.
	 */
	private DynamicObject getSrcBill(String extIdFieldCode, Object extId) {
		for (Entry<Object, DynamicObject> entry : srcBillMap.entrySet()) {
			DynamicObject srcObj = entry.getValue();
			if (extId.equals(srcObj.get(extIdFieldCode))) {
				return srcObj;
			}
		}
		return null;
	}

	/**
	 * Same linear search over xBillMap; the first change bill whose _extid field equals extId is
	 * returned.
	 */
	private DynamicObject getXBill(String extIdFieldCode, Object extId) {
		for (Entry<Object, DynamicObject> entry : xBillMap.entrySet()) {
			DynamicObject xObj = entry.getValue();
			if (extId.equals(xObj.get(extIdFieldCode))) {
				return xObj;
			}
		}
		return null;
	}

	/**
	 * Returns the given id when it is non-empty. Otherwise it finds the source bill by extId, runs
	 * bizchange on it, reloads the change bill by the same _extid and returns its primary key.
	 * Unlike the checks above, any failure here throws at once.
	 */
	private Object getXBillId(DynamicObject changeModel, Object id, Object extId, String extIdFieldCode) {
		String xEntityType = changeModel.getDynamicObject("xbill").getString("number");
		if (!ObjectUtils.isEmpty(id)) {
			return id;
		}

		// 生成变更单id
		String srcBillType = changeModel.getDynamicObject("srcbill").getString("number");
		DynamicObject srcBill = getSrcBill(extIdFieldCode, extId);
		if (srcBill == null) {
			String msg = ResManager.loadKDString("“{0}”没匹配到源单。", "MSBD-E-573281",
					"mpscmm-msbd-changemodel", new Object[] { extId });
			throw new KDBizException(msg);
		}
		// Runs bizchange on the source bill to create its change bill. On failure only the first
		// error or validation message is reported, or the result's own message when it has none.
		OperationResult xResult = OperationServiceHelper.executeOperate("bizchange", srcBillType,
				new Object[] { srcBill.getPkValue() }, XApiHelper.getOperateOption());
		if (!xResult.isSuccess()) {
			List<IOperateInfo> allErrorOrValidateInfo = xResult.getAllErrorOrValidateInfo();
			throw new KDBizException(allErrorOrValidateInfo.isEmpty() ? xResult.getMessage() : allErrorOrValidateInfo.get(0).getMessage());
		}
		// The reload uses the same status filters as the _extid load in preHandleRequestData: bill
		// status A and change status other than D.
		DynamicObject xBill = BusinessDataServiceHelper.loadSingle(xEntityType, "id",
				new QFilter[] { new QFilter(extIdFieldCode, "=", extId), new QFilter("billstatus", "=", "A"),
						new QFilter("changestatus", "!=", "D") });
		return xBill.getPkValue();
	}
}
