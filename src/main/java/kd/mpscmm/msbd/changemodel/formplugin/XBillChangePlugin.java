/*
 * Runs the edit form of a change bill: it cancels opening an existing bill, and blocks save,
 * submit, audit and related operations, when ChangeModelHelper finds no change model for the
 * bill's entity. It locks and unlocks entry fields row by row from each row's change type.
 * getXBillEntryAndOp maps each entry key to its toolbar, button and field keys, and it is reread
 * by almost every handler. The date-range map that beforeBindData caches as JSON under
 * "daterangeitems" feeds the field lists used for locking. Modify and delete buttons turn rows
 * into UPDATE or CANCEL rows instead of editing or removing them, and added rows become ADDNEW
 * with new ids. The xsattentry attachment entry has its own delete handling, cancel-delete styling
 * and upload stamping, and the bizchangeresume and bizchangelog operations open history forms.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.business.helper.MsbdDbParamServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.common.consts.MsbdDbParamConst;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @description：单据变更插件。废弃
 */
@SdkDeprecated
public class XBillChangePlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {

    /**
     * Shared static logger, used for the lookup misses and timing lines that the binding and
     * row-click handlers write.
     */
    public static Log logger = LogFactory.getLog(XBillChangePlugin.class);

    /**
     * Page-cache key: when the cache holds "true" under it, beforeDeleteRow skips its
     * mixed-change-type tip once and then removes the key.
     */
    private static final String DELETEROWNOTSHOWMSG = "deleteRowNotShowMsg";

    /**
     * Runs before the form opens. New bills and forms without a config or entity type id pass
     * through; any other bill is blocked with a message when it has no change model.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowPar = e.getFormShowParameter();
        OperationStatus operationStatus = formShowPar.getStatus();
        // Operation statuses are compared by their int values. A blank entity type id means there
        // is nothing to look up, so opening goes ahead unchecked.
        if (OperationStatus.ADDNEW.getValue() == operationStatus.getValue() || formShowPar.getFormConfig() == null || CommonUtils.isNull(formShowPar.getFormConfig().getEntityTypeId())) {
            return;
        }
        String billtype = formShowPar.getFormConfig().getEntityTypeId();
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billtype);
        if (changeModel == null) {
            // Setting a cancel message together with setCancel stops the form from opening and
            // shows the user why.
            e.setCancelMessage(ResManager.loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。", "SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * Builds the map from entry key to its role map (entity, entry_toolbar, btn_add, btn_delete,
     * btn_modify, changetype, srcid). It returns an empty map when the bill has no change model,
     * so callers that iterate it then do nothing.
     */
    protected Map<String, Map<String, String>> getXBillEntryAndOp() {
        Map<String, Map<String, String>> result = new HashMap<>();
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(this.getModel().getDataEntityType().getName());
        if (changeModel != null) {
            result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
            // A non-empty configuration from the change model is used as is. Only an empty one
            // falls through to the built-in "billentry" defaults below.
            if (result.size() != 0) {
                return result;
            }
            // 变更方案未配置分录时使用默认分录配置
            Map<String, String> value = new HashMap<>();
            value.put("entity", "billentry");
            value.put("entry_toolbar", "tbmainentry");
            value.put("btn_add", "addrow");

            value.put("btn_delete", "deleterow");
            value.put("btn_modify", "modifyrow");

            value.put("changetype", "billentrychangetype");
            value.put("srcid", "billentrysrcid");
            // The default role map is keyed by its own "entity" value, so the result is
            // {"billentry" -> {entity, entry_toolbar, btn_add, btn_delete, btn_modify, changetype,
            // srcid}}.
            result.put(value.get("entity"), value);
        }
        return result;
    }

    /**
     * Called when a registered entry grid binds a batch of rows, such as a page change. It
     * reapplies the change-type field locks to just the rows being bound.
     */
    public void entryGridBindData(EntryGridBindDataEvent e) {
        List<RowDataEntity> rows = e.getRows();
        // A null or empty batch leaves nothing to lock, so the method returns before doing any
        // lookups.
        if (rows == null || rows.size() == 0) {
            return;
        }
        Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
        if (xBillEntrys == null || xBillEntrys.isEmpty()) {
            return;
        }
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryEntity = entryGrid.getKey();
        // Grids whose key is not a configured change entry keep the platform's default enablement.
        if (!xBillEntrys.containsKey(entryEntity)) {
            return;
        }
        Map<String, String> xBillEntry = xBillEntrys.get(entryEntity);
        DynamicObject dataEntity = getModel().getDataEntity(true);
        IDataEntityType dt = dataEntity.getDataEntityType();
        // Reads the date-range map that beforeBindData cached. When the key is blank the map stays
        // empty, and the intersection is then computed without date-range items.
        String daterangeitems = getPageCache().get("daterangeitems");
        Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
        if (StringUtils.isNotBlank(daterangeitems)) {
            allDateRangeItems = (Map<String, List<String>>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
        }
        // The helper returns a map with "enable" and "unenable" field-key arrays for this entry.
        // Both arrays are applied to each row below.
        Map<String, String[]> fieldResult = ChangeModelHelper.calculateEnableFieldIntersection(dt, entryEntity, allDateRangeItems, dataEntity);
        String[] unEnableEntryPropertys = fieldResult.get("unenable");
        String[] enableEntryProperrtys = fieldResult.get("enable");
        Iterator<RowDataEntity> rowIterator = rows.iterator();

        // The outer loops make a single pass: the inner loop walks every bound row and then the
        // method returns.
        while (true) {
            while (true) {
                while (rowIterator.hasNext()) {
                    RowDataEntity row = rowIterator.next();
                    int index = row.getRowIndex();
                    // Row indexes come from the bound rows themselves, so each row's own
                    // change-type value decides its enablement.
                    String changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), index);
                    // UPDATE rows lock the "unenable" fields and open the "enable" ones. CANCEL
                    // rows lock both sets. ADDNEW, blank or any other value leaves the row
                    // untouched.
                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                        this.getView().setEnable(Boolean.valueOf(false), index, unEnableEntryPropertys);
                        this.getView().setEnable(Boolean.valueOf(true), index, enableEntryProperrtys);
                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                        this.getView().setEnable(Boolean.valueOf(false), index, unEnableEntryPropertys);
                        this.getView().setEnable(Boolean.valueOf(false), index, enableEntryProperrtys);
                    }
                }

                return;
            }
        }
    }

    /**
     * Runs before data binding. It points the bill-number field at changebillno and loads the
     * date-range map into the page cache once.
     */
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        MainEntityType entityType = model.getDataEntityType();
        if (entityType instanceof BillEntityType) {
            ((BillEntityType) entityType).setBillNo("changebillno");
        }

        String daterangeitems = this.getPageCache().get("daterangeitems");
        // The cache is filled only when the key is absent, so rebinding reuses the stored JSON. A
        // null or empty map from the helper stores nothing, and the lookup is then repeated on the
        // next bind.
        if (daterangeitems == null) {
            Map<String, List<String>> allDateRangeItems = ChangeModelHelper.getAllDateRangeItems(entityType.getName());
            if (allDateRangeItems != null && allDateRangeItems.size() > 0) {
                this.getPageCache().put("daterangeitems", SerializationUtils.toJsonString(allDateRangeItems));
            }
        }

    }

    /**
     * After a new bill is created, marks every row of each top-level entry, and every row of the
     * sub-entries under it, as dirty and business-changed.
     */
    public void afterCreateNewData(EventObject e) {
        IDataModel bill = this.getModel();
        Iterator<IDataEntityProperty> propertyIterator = bill.getDataEntityType().getProperties().iterator();
        while (propertyIterator.hasNext()) {
            IDataEntityProperty entityProperty = propertyIterator.next();
            // SubEntryProp is excluded here because sub-entries are reached through their parent
            // rows in the inner loop, not from the header's properties.
            if (!(entityProperty instanceof SubEntryProp) && entityProperty instanceof EntryProp) {
                DynamicObjectCollection entrys = (DynamicObjectCollection) bill.getValue(entityProperty.getName());
                Iterator<DynamicObject> entryIterator = entrys.iterator();
                while (entryIterator.hasNext()) {
                    DynamicObject entry = entryIterator.next();
                    entry.getDataEntityState().setDirty(true);
                    entry.getDataEntityState().setBizChanged(true);
                    // Copying the current dirty flags into the business-change flags makes the
                    // same fields count as business changes as count as dirty.
                    entry.getDataEntityState().setBizChangeFlags(entry.getDataEntityState().getDirtyFlags());
                    Iterator<IDataEntityProperty> subPropertyIterator = entry.getDataEntityType().getProperties().iterator();

                    while (subPropertyIterator.hasNext()) {
                        IDataEntityProperty subEntityProperty = subPropertyIterator.next();
                        // Only properties of type SubEntryProp on the entry row are walked, so
                        // each sub-entry row gets the same three state changes as its parent row.
                        if (subEntityProperty instanceof SubEntryProp) {
                            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(subEntityProperty.getName());
                            Iterator<DynamicObject> subEntryIterator = subEntrys.iterator();

                            while (subEntryIterator.hasNext()) {
                                DynamicObject subEntry = subEntryIterator.next();
                                subEntry.getDataEntityState().setDirty(true);
                                subEntry.getDataEntityState().setBizChanged(true);
                                subEntry.getDataEntityState().setBizChangeFlags(subEntry.getDataEntityState().getDirtyFlags());
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Runs after binding. It sets header field enablement, applies the change-type row locks to
     * the rows each configured grid currently holds, refreshes the attachment entry, and logs
     * timings.
     */
    public void afterBindData(EventObject e) {
        long begintime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetBegin：" + new Date(begintime));
        String daterangeitems = this.getPageCache().get("daterangeitems");
        Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
        if (StringUtils.isNotBlank(daterangeitems)) {
            allDateRangeItems = (Map<String, List<String>>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
        }

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        IDataEntityType dt = dataEntity.getDataEntityType();
        // Header-level field lists come from the entity type and the cached date ranges. Each list
        // is applied only when CommonUtils.isNull says it is not null, so an empty list skips the
        // setEnable call.
        String[] unEnablePropertys = ChangeModelHelper.getUnEnableProperty(dt, allDateRangeItems);
        String[] enablePropertys = ChangeModelHelper.getEnableProperty(dt, allDateRangeItems);
        if (!CommonUtils.isNull(unEnablePropertys)) {
            this.getView().setEnable(Boolean.valueOf(false), unEnablePropertys);
        }

        if (!CommonUtils.isNull(enablePropertys)) {
            this.getView().setEnable(Boolean.valueOf(true), enablePropertys);
        }

        Map<String, Map<String, String>> result = this.getXBillEntryAndOp();
        Iterator<Map.Entry<String, Map<String, String>>> entryIterator = result.entrySet().iterator();

        // As in entryGridBindData, the outer loop runs once: after every configured entry is
        // visited, the attachment helpers run and the method returns.
        while (true) {
            while (entryIterator.hasNext()) {
                Map.Entry<String, Map<String, String>> entry = entryIterator.next();
                String entryEntity = entry.getKey();
                EntryGrid entrygrid = (EntryGrid) this.getControl(entryEntity);
                // A configured entry with no matching control, or with a control that has no entry
                // data yet, is logged and skipped, and the other entries are still processed.
                if (entrygrid == null) {
                    logger.info("I can't find the entry that name's  " + entryEntity);
                } else {
                    EntryData entrydata = entrygrid.getEntryData();
                    if (entrydata == null) {
                        logger.info("I can't find the entry that name's  " + entryEntity);
                    } else {
                        Map<String, String> xBillEntry = result.get(entryEntity);
                        Map<String, String[]> fieldResult = ChangeModelHelper.calculateEnableFieldIntersection(dt, entryEntity, allDateRangeItems, dataEntity);
                        String[] unEnableEntryPropertys = fieldResult.get("unenable");
                        String[] enableEntryProperrtys = fieldResult.get("enable");
                        boolean isSplitPage = entrygrid.isSplitPage();
                        int pageCount = entrydata.getPageCount();
                        int i;
                        String changeType;
                        int endIdx;
                        // Paged grids hold only one page, so only model rows from startIndex up to
                        // endIndex (exclusive) are styled. For example, start 50 and end 100 cover
                        // rows 50 to 99. A page count of 0 skips styling.
                        if (isSplitPage) {
                            if (pageCount > 0) {
                                int startIdx = entrydata.getStartIndex();
                                endIdx = entrydata.getEndIndex();

                                for (i = startIdx; i < endIdx; ++i) {
                                    changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), i);
                                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                        this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                        this.getView().setEnable(Boolean.valueOf(true), i, enableEntryProperrtys);
                                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                        this.getView().setEnable(Boolean.valueOf(false), i, enableEntryProperrtys);
                                    }
                                }
                            }
                        } else if (entrydata.getDataEntitys() != null) {
                            DynamicObject[] dynamicObjects = entrydata.getDataEntitys();
                            if (dynamicObjects.length > 0) {
                                for (i = 0; i < dynamicObjects.length; ++i) {
                                    changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), i);
                                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                        this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                        this.getView().setEnable(Boolean.valueOf(true), i, enableEntryProperrtys);
                                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                        this.getView().setEnable(Boolean.valueOf(false), i, enableEntryProperrtys);
                                    }
                                }
                            }
                        }

                        logger.info("变更调优----afterbindata...........entry： " + entryEntity + "pagerowcount:" + pageCount);
                    }
                }
            }

            // Cancel-delete styling comes before attachment locking. Each returns at once when the
            // form has no xsattentry control.
            this.updateCancelDeleteOpVisable();
            setXSAttachmentEnable();

            long endtime = System.currentTimeMillis();
            logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetEnd ：" + new Date(endtime));
            logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetUseTime ：" + (endtime - begintime) + " ms");
            return;
        }
    }

    /**
     * Locks the xsattachment field on every xsattentry row whose change type is not ADDNEW. For
     * example, rows with UPDATE, CANCEL or no value are locked, and only newly added rows stay
     * editable.
     */
    private void setXSAttachmentEnable() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("xsattentry");
        if (grid == null) {
            return;
        }

        // Rows are counted from the model, not the grid, so all attachment rows are handled
        // whether or not they are displayed.
        int entryRowCount = this.getModel().getEntryRowCount("xsattentry");
        for (int i = 0; i < entryRowCount; i++) {
            String changeType = (String) this.getModel().getValue("xsattchangetype", i);
            if (!ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                this.getView().setEnable(Boolean.valueOf(false), i, new String[]{"xsattachment"});
            }
        }
    }

    /**
     * Controls the cancel_xsattrowdelete column of xsattentry through cell styles. CANCEL rows
     * keep the default style, and every other row gets font size 0, which shrinks that cell's text
     * to nothing.
     */
    private void updateCancelDeleteOpVisable() {
        AbstractGrid grid = (AbstractGrid) this.getView().getControl("xsattentry");
        if (grid == null) {
            return;
        }
        DynamicObjectCollection entry = this.getModel().getEntryEntity("xsattentry");
        List<CellStyle> csList = new ArrayList<>(16);
        for (DynamicObject row : entry) {
            String xsattchangetype = row.getString("xsattchangetype");
            if (ChangeTypeEnum.CANCEL.getValue().equals(xsattchangetype)) {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("cancel_xsattrowdelete");
                // seq is 1-based and grid rows are 0-based, so the row with seq 3 is styled at
                // grid row 2.
                cellStyle.setRow(row.getInt("seq") - 1);
                csList.add(cellStyle);
            } else {
                CellStyle cellStyle = new CellStyle();
                cellStyle.setFieldKey("cancel_xsattrowdelete");
                cellStyle.setRow(row.getInt("seq") - 1);
                cellStyle.setFontSize(0);
                csList.add(cellStyle);
            }
        }
        // The whole list is sent in one call, so every row's style is rewritten together, not just
        // the rows that changed.
        grid.setCellStyle(csList);
    }

    /**
     * On a row click, reapplies the change-type locks to the clicked row of the clicked grid and
     * to the loaded rows of each of its sub-entry grids.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        int row = evt.getRow();
        // The platform reports row -1 when no data row was clicked, and non-grid sources are
        // ignored, so only a real entry row triggers the work.
        if (evt.getSource() instanceof EntryGrid && row > -1) {
            EntryGrid entrygrid = (EntryGrid) evt.getSource();
            String clickEntryKey = entrygrid.getKey();
            // The clicked grid comes first in the list, then its sub-entry grid keys. Only the
            // first key is matched against clickEntryKey to style the single clicked row.
            List<String> clickEntryAndSubList = new ArrayList<>();
            clickEntryAndSubList.add(clickEntryKey);
            List<String> subEntryGrids = entrygrid.getSubEntryGrids();
            if (subEntryGrids != null) {
                clickEntryAndSubList.addAll(subEntryGrids);
            }

            Map<String, Map<String, String>> xBillEntrys = this.getXBillEntryAndOp();
            String daterangeitems = this.getPageCache().get("daterangeitems");
            Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
            if (StringUtils.isNotBlank(daterangeitems)) {
                allDateRangeItems = (Map<String, List<String>>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
            }

            Iterator<String> entryKeyIterator = clickEntryAndSubList.iterator();

            while (true) {
                while (entryKeyIterator.hasNext()) {
                    String entryKey = entryKeyIterator.next();
                    // Sub-entries that are not in the change configuration are logged and skipped,
                    // so only configured ones get locks.
                    if (!xBillEntrys.containsKey(entryKey)) {
                        logger.info("ChangeModel's plugin hasn't registed the subentry that name's  " + entryKey);
                    } else {
                        Map<String, String> xBillEntry = xBillEntrys.get(entryKey);
                        // The enable/unenable intersection is computed per entry key, so each
                        // sub-entry uses its own field lists and its own changetype field.
                        Map<String, String[]> fieldResult = ChangeModelHelper.calculateEnableFieldIntersection(dt, entryKey, allDateRangeItems, this.getModel().getDataEntity(true));
                        String[] unEnableEntryPropertys = fieldResult.get("unenable");
                        String[] enableEntryProperrtys = fieldResult.get("enable");
                        // The clicked row index is only meaningful in the clicked grid, so just
                        // that one row is restyled there.
                        if (entryKey.equals(clickEntryKey)) {
                            String changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), row);
                            if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                this.getView().setEnable(Boolean.valueOf(false), row, unEnableEntryPropertys);
                                this.getView().setEnable(Boolean.valueOf(true), row, enableEntryProperrtys);
                            } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                this.getView().setEnable(Boolean.valueOf(false), row, unEnableEntryPropertys);
                                this.getView().setEnable(Boolean.valueOf(false), row, enableEntryProperrtys);
                            }
                        } else {
                            EntryGrid subEntrygrid = (EntryGrid) this.getControl(entryKey);
                            if (subEntrygrid == null) {
                                logger.info("I can't find the entry that name's  " + entryKey);
                            } else {
                                EntryData subEntryData = subEntrygrid.getEntryData();
                                if (subEntryData == null) {
                                    logger.info("I can't find the entry that name's  " + entryKey);
                                } else {
                                    // Sub-entry rows follow the same paged and unpaged rules as
                                    // afterBindData: model rows from startIndex to endIndex
                                    // exclusive, or indexes 0 to the number of loaded entities
                                    // minus one.
                                    boolean isSplitPage = subEntrygrid.isSplitPage();
                                    int pageCount = subEntryData.getPageCount();
                                    int i;
                                    String changeType;
                                    int endIdx;
                                    if (isSplitPage) {
                                        if (pageCount > 0) {
                                            int startIdx = subEntryData.getStartIndex();
                                            endIdx = subEntryData.getEndIndex();

                                            for (i = startIdx; i < endIdx; ++i) {
                                                changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), i);
                                                if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                                    this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                                    this.getView().setEnable(Boolean.valueOf(true), i, enableEntryProperrtys);
                                                } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                                    this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                                    this.getView().setEnable(Boolean.valueOf(false), i, enableEntryProperrtys);
                                                }
                                            }
                                        }
                                    } else if (subEntryData.getDataEntitys() != null) {
                                        DynamicObject[] dynamicObjects = subEntryData.getDataEntitys();
                                        if (dynamicObjects.length > 0) {
                                            for (i = 0; i < dynamicObjects.length; ++i) {
                                                changeType = (String) this.getModel().getValue(xBillEntry.get("changetype"), i);
                                                if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                                    this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                                    this.getView().setEnable(Boolean.valueOf(true), i, enableEntryProperrtys);
                                                } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                                    this.getView().setEnable(Boolean.valueOf(false), i, unEnableEntryPropertys);
                                                    this.getView().setEnable(Boolean.valueOf(false), i, enableEntryProperrtys);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * After rows are added, stamps each new row as ADDNEW with a new global id, then reapplies the
     * UPDATE locks across the entry.
     */
    public void afterAddRow(AfterAddRowEventArgs evt) {
        // New attachment rows need the cancel-delete column hidden, so the styles are rebuilt
        // before anything else runs.
        if ("xsattentry".equals(evt.getEntryProp().getName())) {
            this.updateCancelDeleteOpVisable();
        }
        IDataModel xBill = this.getModel();
        String entryEntity = evt.getEntryProp().getName();
        Map<String, String> xBillEntry = this.getXBillEntryAndOp().get(entryEntity);
        // Entries without a change configuration keep their rows as the platform added them.
        if (xBillEntry == null) {
            return;
        }
        RowDataEntity[] rowDataEntitys = evt.getRowDataEntities();
        for (int idx = 0; idx < rowDataEntitys.length; ++idx) {
            RowDataEntity rowDataEntity = rowDataEntitys[idx];
            int rowindex = rowDataEntity.getRowIndex();
            xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.ADDNEW.getValue(), rowindex);
            long id = DBServiceHelper.genGlobalLongId();
            // The same generated id is written as the row's primary key and as its srcid, so a new
            // row counts as its own source. For example, id 123 gives id 123 and srcid 123.
            xBill.setValue(entryEntity + ".id", id, rowindex);
            xBill.setValue(xBillEntry.get("srcid"), id, rowindex);
        }

        Map<String, Map<String, String>> result = this.getXBillEntryAndOp();
        String changeType = result.get(entryEntity).get("changetype");
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        String daterangeitems = this.getPageCache().get("daterangeitems");
        Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
        if (StringUtils.isNotBlank(daterangeitems)) {
            allDateRangeItems = (Map<String, List<String>>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
        }

        // These field lists come from the two-argument-plus-entry helper overloads, not from
        // calculateEnableFieldIntersection as in the binding handlers.
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, entryEntity, allDateRangeItems);
        String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, entryEntity, allDateRangeItems);
        int rowCount = this.getModel().getEntryRowCount(entryEntity);
        // Every row of the entry is revisited, not just the new ones, but only UPDATE rows are
        // restyled. CANCEL and ADDNEW rows keep their current enablement.
        for (int i = 0; i < rowCount; ++i) {
            if (ChangeTypeEnum.UPDATE.getValue().equals(xBill.getValue(changeType, i))) {
                if (!CommonUtils.isNull(unEnableProperty)) {
                    this.getView().setEnable(Boolean.valueOf(false), i, unEnableProperty);
                }
                if (!CommonUtils.isNull(enableProperty)) {
                    this.getView().setEnable(Boolean.valueOf(true), i, enableProperty);
                }
            }
        }
    }

    /**
     * Runs before rows are deleted. UPDATE and CANCEL rows are not removed; they become CANCEL
     * rows and are fully locked. Only rows of other change types, such as ADDNEW, are really
     * deleted.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        IDataModel xBill = this.getModel();
        String entryEntity = evt.getEntryProp().getName();
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        Map<String, String> xBillEntry = this.getXBillEntryAndOp().get(entryEntity);
        if (xBillEntry == null) {
            return;
        }
        // Collects every field of the entry, so a cancelled row can be made read-only in full.
        String[] allEntryProperties = ChangeModelHelper.getProperty4Entry(dt, entryEntity);
        int[] rowIndexs = evt.getRowIndexs();
        // The set keeps one value per distinct change type. null is kept as its own value, so
        // selecting an ADDNEW row and a row with no change type counts as two types.
        Set<Object> changeTypes = new HashSet<>(8);
        for (int idx = 0; idx < rowIndexs.length; ++idx) {
            int curRow = rowIndexs[idx];
            changeTypes.add(xBill.getValue(xBillEntry.get("changetype"), curRow));
        }
        // Mixed change types cancel the whole deletion, for example one ADDNEW row and one UPDATE
        // row selected together.
        if (changeTypes.size() > 1) {
            //行不删除提示只显示一次
            if ("true".equals(this.getPageCache().get(DELETEROWNOTSHOWMSG))) {
                this.getPageCache().remove(DELETEROWNOTSHOWMSG);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择变更方式相同的分录行。", "XBillChangePlugin_2", "mpscmm-msbd-changemodel", new Object[0]));
            }
            evt.setCancel(true);
        } else {
            // Reached only when all selected rows share one change type, so either every row is
            // turned into a cancellation or none is.
            int[] indexs = evt.getRowIndexs();

            for (int idx = 0; idx < indexs.length; ++idx) {
                int curRow = indexs[idx];
                if (ChangeTypeEnum.UPDATE.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow)) || ChangeTypeEnum.CANCEL.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow))) {
                    xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.CANCEL.getValue(), curRow);
                    this.getView().setEnable(Boolean.valueOf(false), curRow, allEntryProperties);
                    // Cancelling the event keeps the row in the model. For example, deleting two
                    // UPDATE rows leaves both rows present, marked CANCEL and locked.
                    evt.setCancel(true);
                }
            }

        }
    }

    /**
     * Registers this plugin as data-bind and row-click listener on each configured entry grid, and
     * as item-click listener on each entry's toolbar and on xsadvcontoolbarap.
     */
    public void registerListener(EventObject e) {
        Map<String, Map<String, String>> xBillEntrys = this.getXBillEntryAndOp();
        Iterator<Map.Entry<String, Map<String, String>>> entryIterator = xBillEntrys.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = entryIterator.next();
            String entryEntity = entry.getKey();
            Control entryGrid = this.getView().getControl(entryEntity);
            // The instanceof check also excludes null and non-grid controls registered under an
            // entry key, so the casts below cannot fail.
            if (entryGrid != null && entryGrid instanceof EntryGrid) {
                ((EntryGrid) entryGrid).addDataBindListener(this);
                ((EntryGrid) entryGrid).addRowClickListener(this);
                this.addItemClickListeners(new String[]{entry.getValue().get("entry_toolbar")});
            }
        }
        // The xsadvcontoolbarap toolbar is always registered, whether or not any entry is
        // configured, so beforeItemClick sees its buttons, including deleteentry_xsattentry.
        this.addItemClickListeners("xsadvcontoolbarap");

    }

    /**
     * Adds the data-bind listener to every configured entry grid during form initialization.
     */
    public void initialize() {
        Map<String, Map<String, String>> xBillEntrys = this.getXBillEntryAndOp();
        Iterator<Map.Entry<String, Map<String, String>>> entryIterator = xBillEntrys.entrySet().iterator();

        while (entryIterator.hasNext()) {
            Map.Entry<String, Map<String, String>> entry = entryIterator.next();
            String entryEntity = entry.getKey();
            Control entryGrid = this.getView().getControl(entryEntity);
            if (entryGrid != null && entryGrid instanceof EntryGrid) {
                ((EntryGrid) entryGrid).addDataBindListener(this);
            }
        }

    }

    /**
     * Runs both pre-click checks in order. A cancel set by the first check is not undone by the
     * second.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        this.beforeModifyDeleteClick(evt);
        this.beforeXSAttDeleteClick(evt);
    }

    /**
     * Handles the attachment delete button. New rows are removed, and older rows are marked CANCEL
     * only when the change model has enabledelatt set.
     */
    private void beforeXSAttDeleteClick(BeforeItemClickEvent evt) {
        if (evt.getItemKey().equals("deleteentry_xsattentry")) {
            Control entryGrid = this.getView().getControl("xsattentry");
            if (entryGrid == null || !(entryGrid instanceof EntryGrid)) {
                return;
            }
            int[] selectRows = ((EntryGrid) entryGrid).getSelectRows();
            // Clicking with no row selected shows a tip and cancels the click.
            if (selectRows.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "XBillChangePlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
                evt.setCancel(true);
            } else {
                IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
                String xbillEntityName = dt.getName();
                DynamicObject changemodel = ChangeModelHelper.getChangeModel4XBill(xbillEntityName);
                // Without a change model the click is left alone: no rows are changed and the
                // event is not cancelled.
                if (changemodel == null) {
                    return;
                }
                boolean enabledelatt = changemodel.getBoolean("enabledelatt");
                boolean showMsg = false;
                // Walking the selection from the end means that deleting a row cannot shift the
                // indexes of lower-indexed selected rows still to be visited.
                for (int i = selectRows.length - 1; i >= 0; i--) {
                    String changeType = (String) this.getModel().getValue("xsattchangetype", selectRows[i]);
                    if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                        this.getModel().deleteEntryRow("xsattentry", selectRows[i]);
                    } else {
                        if (enabledelatt) {
                            this.getModel().setValue("xsattchangetype", ChangeTypeEnum.CANCEL.getValue(), selectRows[i]);
                        } else {
                            // The tip is deferred and shown once after the loop, however many rows
                            // were refused.
                            showMsg = true;
                        }
                    }
                }
                if (showMsg) {
                    this.getView().showTipNotification(ResManager.loadKDString("变更方案中设置不允许删除附件，请检查。", "PM-W-686705", "mpscmm-msbd-changemodel", new Object[0]));
                }

            }
        }
    }

    /**
     * For each configured entry whose btn_modify or btn_delete key equals the clicked item,
     * cancels the click with a tip when that grid has no selected row.
     */
    private void beforeModifyDeleteClick(BeforeItemClickEvent evt) {
        String evtItemKey = evt.getItemKey();
        Map<String, Map<String, String>> result = this.getXBillEntryAndOp();
        Iterator<Map.Entry<String, Map<String, String>>> entryIterator = result.entrySet().iterator();

        while (true) {
            Map.Entry<String, Map<String, String>> entry;
            do {
                if (!entryIterator.hasNext()) {
                    return;
                }

                entry = entryIterator.next();
            } while (!evtItemKey.equals(entry.getValue().get("btn_modify")) && !evt.getItemKey().equals(entry.getValue().get("btn_delete")));

            String entryEntity = entry.getKey();
            Control entryGrid = this.getView().getControl(entryEntity);
            if (entryGrid != null && entryGrid instanceof EntryGrid) {
                int[] selectRows = ((EntryGrid) entryGrid).getSelectRows();
                if (selectRows.length <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "XBillChangePlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
            }
        }
    }

    /**
     * Reacts to changes of xsattchangetype by refreshing the cancel-delete styling, and to changes
     * of xsattachment by keeping the name, upload time and uploader fields in step with the file.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        if ("xsattchangetype".equals(fieldName)) {
            this.updateCancelDeleteOpVisable();
        } else if ("xsattachment".equals(fieldName)) {

            // Only the first entry of the change set is used, so the row index and the values come
            // from that single change.
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // Clearing the attachment, with a null value or an empty collection, also clears the
            // row's name, upload time and uploader.
            if(newValue == null || ((DynamicObjectCollection)newValue).size() == 0){
                getModel().setValue("xsattachname", null, rowIndex);
                getModel().setValue("xsuploadtime", null, rowIndex);
                getModel().setValue("xsuploader",null, rowIndex);
            }

            // When old and new both hold a file with the same primary key, compared ignoring case,
            // and the new file's name equals the stored xsattachname, the method returns so the
            // original upload time and uploader are kept.
            if (oldValue instanceof DynamicObjectCollection && ((DynamicObjectCollection) oldValue).size() > 0) {
                if(((DynamicObjectCollection) oldValue).get(0).getDynamicObject("fbasedataid")!=null){
                    if (newValue instanceof DynamicObjectCollection && ((DynamicObjectCollection) newValue).size() > 0) {
                        DynamicObject newfbasedataid = ((DynamicObjectCollection) newValue).get(0).getDynamicObject("fbasedataid");
                        String newPk = newfbasedataid.getPkValue().toString();
                        DynamicObject oldfbasedataid = ((DynamicObjectCollection) oldValue).get(0).getDynamicObject("fbasedataid");
                        String oldPk = oldfbasedataid.getPkValue().toString();
                        String oldName = (String) getModel().getValue("xsattachname", rowIndex);
                        if (StringUtils.isNotEmpty(oldPk)) {
                            if (oldPk.equalsIgnoreCase(newPk) && newfbasedataid.getString("name").equals(oldName)) return;
                        }
                    }
                }

            }
            // Any other non-empty value, such as a different file or a renamed one, restamps the
            // row with the first file's name, the current time and the current user id.
            DynamicObjectCollection xsattachment = (DynamicObjectCollection)newValue;
            if (xsattachment != null && xsattachment.size() > 0) {
                DynamicObject dynamicObject = xsattachment.get(0);
                if (dynamicObject != null){
                    DynamicObject fbasedataid = dynamicObject.getDynamicObject("fbasedataid");
                    getModel().setValue("xsattachname", fbasedataid.get("name"), rowIndex);
                    getModel().setValue("xsuploadtime", new Date(), rowIndex);
                    getModel().setValue("xsuploader",RequestContext.get().getCurrUserId(), rowIndex);
                }
            }
        }
    }

    /**
     * Handles the modify button of a configured entry. Selected rows that are neither ADDNEW nor
     * UPDATE become UPDATE rows and get the UPDATE field locks.
     */
    public void itemClick(ItemClickEvent evt) {
        Map<String, Map<String, String>> result = this.getXBillEntryAndOp();
        IDataModel xBill = this.getModel();
        Iterator<Map.Entry<String, Map<String, String>>> entryIterator = result.entrySet().iterator();

        while (true) {
            Map.Entry<String, Map<String, String>> entry;
            do {
                if (!entryIterator.hasNext()) {
                    return;
                }

                entry = entryIterator.next();
            } while (!evt.getItemKey().equals(entry.getValue().get("btn_modify")));

            String entryEntity = entry.getKey();
            Control entryGrid = this.getView().getControl(entryEntity);
            if (entryGrid != null && entryGrid instanceof EntryGrid) {
                int[] selectRows = ((EntryGrid) entryGrid).getSelectRows();
                // An empty selection does nothing here. beforeModifyDeleteClick has already shown
                // a tip for that case.
                if (selectRows.length > 0) {
                    boolean nocanmodidataflag = true;
                    IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
                    String daterangeitems = this.getPageCache().get("daterangeitems");
                    Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
                    if (StringUtils.isNotBlank(daterangeitems)) {
                        allDateRangeItems = (Map<String, List<String>>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
                    }

                    String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, entryEntity, allDateRangeItems);
                    String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, entryEntity, allDateRangeItems);

                    for (int idx = 0; idx < selectRows.length; ++idx) {
                        int selectRow = selectRows[idx];
                        // ADDNEW and UPDATE rows are left as they are. For example, selecting one
                        // CANCEL row and one ADDNEW row converts only the CANCEL row.
                        if (!ChangeTypeEnum.ADDNEW.getValue().equals(this.getModel().getValue(result.get(entryEntity).get("changetype"), selectRow)) && !ChangeTypeEnum.UPDATE.getValue().equals(this.getModel().getValue(result.get(entryEntity).get("changetype"), selectRow))) {
                            xBill.setValue(result.get(entryEntity).get("changetype"), ChangeTypeEnum.UPDATE.getValue(), selectRow);
                            this.getView().setEnable(Boolean.valueOf(false), selectRow, unEnableProperty);
                            this.getView().setEnable(Boolean.valueOf(true), selectRow, enableProperty);
                            nocanmodidataflag = false;
                        }
                    }

                    // When no selected row qualified, the tip names the display text of the CANCEL
                    // combo item, falling back to the localized "取消" when no combo item has the
                    // CANCEL value.
                    if (nocanmodidataflag) {
                        ComboProp comboProp = (ComboProp) this.getModel().getProperty(result.get(entryEntity).get("changetype"));
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        String cancleMsg = ResManager.loadKDString("取消", "ChangeTypeEnum_2", "mpscmm-msbd-changemodel", new Object[0]);
                        Iterator<ValueMapItem> comboItemIterator = comboItems.iterator();
                        while (comboItemIterator.hasNext()) {
                            ValueMapItem comboItem = comboItemIterator.next();
                            if (ChangeTypeEnum.CANCEL.getValue().equals(comboItem.getValue())) {
                                cancleMsg = comboItem.getName().getLocaleValue();
                                break;
                            }
                        }
                        String msg = String.format(ResManager.loadKDString("请选择变更方式为“%s”状态的分录行进行修改操作。", "MSBD-W-678204", "mpscmm-msbd-changemodel", new Object[0]), cancleMsg);
                        this.getView().showTipNotification(msg);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Before an operation runs, lifecycle operations require a change model and carry the
     * change-resume switch forward. Then bizchangeresume and bizchangelog open their history forms
     * for a saved bill.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String xBillEntity = getModel().getDataEntityType().getName();
        switch (operate.getOperateKey()) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "bizvalid":
                DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
                if (changeModel == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。", "SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]));
                    args.setCancel(true);
                }else {
                    // The switch is resolved in order: form custom parameter, then page cache,
                    // then a default of "true" that is stored in the cache so later operations see
                    // the same value.
                    FormShowParameter showParameter = getView().getFormShowParameter();
                    String enableChangeResume = (String) showParameter.getCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME);

                    if(CommonUtils.isNull(enableChangeResume)){
                        enableChangeResume = getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                        if (CommonUtils.isNull(enableChangeResume)) {
                            enableChangeResume = "true";
                            getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                        }
                    }
                    // The resolved string is passed to the operation as an option variable under
                    // the same constant key.
                    operate.getOption().setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                }
                break;
        }

            Long xBillID = (Long) this.getModel().getValue("id");
            // These checks run for every operation after the switch. A bill with no id skips both
            // history branches and the operation goes ahead unchanged.
            if (xBillID == null || !"bizchangeresume".equals(operate.getOperateKey())) {
                if (xBillID != null && "bizchangelog".equals(operate.getOperateKey())) {
                    QFilter qf = new QFilter("xbillid", "=", xBillID);

                    String xBillLogEntityKey = "plat_xbilllog";

                    // The log entity defaults to plat_xbilllog. A change model that references an
                    // xbilllog entity supplies that entity's primary key as the log entity name
                    // instead.
                    DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
                    if(changeModel !=null && changeModel.getDynamicObject("xbilllog") !=null){
                        xBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
                    }

                    DynamicObject xBillLog = BusinessDataServiceHelper.loadSingleFromCache(xBillLogEntityKey, new QFilter[]{qf});
                    // A log with a null xmdjson_tag opens nothing and does not cancel the
                    // operation. Only a missing log shows the tip and cancels.
                    if (xBillLog != null) {
                        String xMDJson = xBillLog.getString("xmdjson_tag");
                        if (xMDJson != null) {
                            FormShowParameter fsp = new FormShowParameter();
                            fsp.setFormId("plat_xbilllogshow");
                            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            fsp.setCustomParam("mdlog", xMDJson);
                            this.getView().showForm(fsp);
                        }
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录日志。", "XBillChangeListPlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
                        args.setCancel(true);
                    }
                }
            } else {
                QFilter qFilter = new QFilter("xbillid", "=", xBillID);
                // Only resume records with a current change number other than 0 count, so a bill
                // whose only records have number 0 gets the "no resume" tip.
                QFilter qFilter2 = new QFilter("currentchangenumber", "!=", 0);

                DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume", new QFilter[]{qFilter, qFilter2});
                if (changerecord != null) {
                    FormShowParameter changeResume = new FormShowParameter();
                    changeResume.setFormId("msbd_changeresumeform");
                    changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // The resume form opens read-only in a new main tab with the source bill id,
                    // source bill number and this bill's id as parameters.
                    changeResume.setStatus(OperationStatus.VIEW);
                    changeResume.setCustomParam("srcbillid", changerecord.get("srcbillid"));
                    changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                    changeResume.setCustomParam("xbillid", xBillID);
                    this.getView().showForm(changeResume);
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更履历信息。", "XBillChangeListPlugin_2", "mpscmm-msbd-changemodel", new Object[0]));
                    args.setCancel(true);
                }
            }
    }


    /**
     * After an operation runs, may chain bizvalid after a successful audit, and clears the change
     * type of the current attachment row after cancel_xsattrowdelete.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // bizvalid is started from the form only when the database parameter for running audit and
        // bizvalid in the same transaction is false. It also requires a successful audit and a
        // change model whose updatetype is "auto".
        if(!MsbdDbParamServiceHelper.getBoolean(MsbdDbParamConst.AUDIT_BIZVALID_SAME_TX)){
            if ("audit".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
                DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
                if (changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
                    this.getView().invokeOperation("bizvalid");
                }
            }
        }
            // Setting the change type to "" takes the row out of CANCEL, so it no longer matches
            // CANCEL when updateCancelDeleteOpVisable next styles the cancel-delete column.
            if (args.getOperateKey().equals("cancel_xsattrowdelete")) {
                int rowIndex = this.getModel().getEntryCurrentRowIndex("xsattentry");
                this.getModel().setValue("xsattchangetype", "", rowIndex);
            }
    }
}
