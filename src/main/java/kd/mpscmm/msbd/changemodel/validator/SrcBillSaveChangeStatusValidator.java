/*
 * Blocks saving audited bills whose in-memory change status differs from the stored one. It acts
 * only on the save operation, and not when the option variable frombizvalid is "true". It first
 * gathers the IDs of bills with status C. It goes on only if the form's first save toolbar button
 * has "audit" in its visibility setting. For the sales and purchase order entities, the matching
 * bill parameter must also be on. It then reads the stored change status of those bills in one
 * query and adds an error for each bill whose value differs.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SrcBillSaveChangeStatusValidator extends AbstractValidator {
	private static final String CHANGESTATUS = "changestatus";

	@Override
	public Set<String> preparePropertys() {
		// Adds billno, billstatus and changestatus so that validate can compare the change status
		// and name the bill in its error message.
		Set<String> propertyList = super.preparePropertys();
		propertyList.add("billno");
		propertyList.add("billstatus");
		propertyList.add("changestatus");
		return propertyList;
	}

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		String entityKey = this.getEntityKey();
		if(!"save".equals(operateKey)){
			return;
		}
		OperateOption option = this.getOption();
		// The default "false" means a missing variable leaves the validation on; only the exact
		// string "true" turns it off.
		if(option != null && "true".equals(option.getVariableValue("frombizvalid", "false"))){
			return;
		}
		//已审核状态的单据ID集合
		Set<Long> pkSet = new HashSet<>(this.dataEntities.length);
		for(ExtendedDataEntity dataEntity :this.dataEntities){
			DynamicObject data = dataEntity.getDataEntity();
			String billStatus = data.getString("billstatus");
			long id = data.getLong("id");
			// Unsaved bills have id 0 and no stored row to compare, so they are left out here and
			// skipped again in the loop below.
			if("C".equals(billStatus) && id != 0){
				pkSet.add(id);
			}
		}
		//非审核状态的单据，忽略
		if(pkSet.isEmpty()){
			return;
		}
		//审核状态下不显示保存按钮，忽略
		if(!isSaveBtnVisibleOnAudit()){
			return;
		}
		
		if("sm_salorder".equals(entityKey)){
			//单据参数enablexssalorderbill未启用，忽略
			Boolean enableXsSalOrderBill = Boolean.FALSE;
			Object billParameter = SystemParamServiceHelper.getBillParameter(entityKey, "enablexssalorderbill");
			if(billParameter instanceof Boolean){
				enableXsSalOrderBill = (Boolean)billParameter;
			}
			if(!enableXsSalOrderBill){
				return;
			}
		}
		
		if("pm_purorderbill".equals(entityKey)){
			//单据参数enablexspurorderbill未启用，忽略
			Boolean isEnableXSPurOrderBill = Boolean.FALSE;
			Object billParameter = SystemParamServiceHelper.getBillParameter(entityKey, "enablexspurorderbill");
			if(billParameter instanceof Boolean){
				isEnableXSPurOrderBill = (Boolean)billParameter;
			}
			if(!isEnableXSPurOrderBill){
				return;
			}
		}
		
		// The map holds only bills still audited in the store, so a bill that is audited only in
		// memory gets no entry and is skipped below.
		Map<Long, String> dbChangeStatusMap = queryDbChangeStatus(pkSet);
		for(ExtendedDataEntity dataEntity :this.dataEntities){
			DynamicObject bill = dataEntity.getDataEntity();
			long id = bill.getLong("id");
			if(id == 0){
				continue;
			}
			// No entry means the stored bill is not audited or was not found, so there is nothing
			// to compare.
			String dbChangeStatus = dbChangeStatusMap.get(id);
			if(dbChangeStatus == null){
				continue;
			}
			String currentChangeStatus = bill.getString("changestatus");
			if(StringUtils.equals(currentChangeStatus, dbChangeStatus)){
				continue;
			}
			String billNo = bill.getString("billno");
			String msg = ResManager.loadKDString("单据{0}的变更状态与数据库不一致，不允许保存。", "MSBD-W-726563", "mpscmm-msbd-changemodel", billNo);
			
			addErrorMessage(dataEntity, msg );
		}
	}

	private Map<Long, String> queryDbChangeStatus(Set<Long> pkSet) {
		//构建过滤条件
		QFilter qFilter = new QFilter("id", "in", pkSet);
		// Filtering on status C in the store as well as on the IDs leaves out bills whose stored
		// status is not audited.
		qFilter.and("billstatus", "=", "C");
		//查询数据库中已审核单据的变更状态
		DynamicObjectCollection dbResult = QueryServiceHelper.query(this.getEntityKey(), "id,changestatus", qFilter.toArray());
		Map<Long, String> dbChangeStatusMap = new HashMap<>(dbResult.size());
		for(DynamicObject obj : dbResult){
			dbChangeStatusMap.put(obj.getLong("id"), obj.getString(CHANGESTATUS));
		}
		return dbChangeStatusMap;
	}

	/**
	 * 审核界面是否显示保存按钮？
	 *
	 */
	private boolean isSaveBtnVisibleOnAudit(){
		String entityKey = this.getEntityKey();
		// A blank form id, missing metadata or a null item list each return false, which makes
		// validate skip the check.
		String formId = MetadataDao.getIdByNumber(entityKey,MetaCategory.Form);
		if(StringUtils.isBlank(formId)){
			return false;
		}
		FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
		if(formMeta == null){
			return false;
		}
		List<ControlAp<?>> items = formMeta.getItems();
		if(items == null){
			return false;
		}
		for(ControlAp<?> ctlAp : items){
			if(!(ctlAp instanceof BarItemAp)){
				continue;
			}
			//以第一个保存按钮的可见性设置判断审核状态下是否显示
			BarItemAp barItem = (BarItemAp)ctlAp;
			if(!"save".equals(barItem.getOperationKey())){
				continue;
			}
			String visible = ctlAp.getVisible();
			// Only the first BarItemAp with operation key save decides the result, and later save
			// buttons are never examined. A visibility string that contains "audit" anywhere
			// yields true, while a blank string yields false.
			return StringUtils.isNotBlank(visible) && visible.contains("audit");
		}
		return false;
	}
}
