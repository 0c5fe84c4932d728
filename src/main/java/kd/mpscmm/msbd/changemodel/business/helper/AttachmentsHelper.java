/*
 * Copies or clears attachments between bills through the platform attachment service.
 * removeAttachments lists the target field's attachments and removes each one by its uid. The two
 * copyAttachments overloads copy each source file again: they read it from the attachment file
 * service, stage it in the temp file cache, save it to the file service under the target form's
 * app, and then upload the rewritten attachment maps to the target field in one call.
 * copyAttachments2XsAttEntry instead adds one xsattentry row per source attachment to a bill the
 * caller holds, and each row points at a new bd_attachment record. Errors in both copy methods are
 * logged and rethrown as one generic localized business exception.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.util.StringUtils;

public class AttachmentsHelper {

    private static final Log log = LogFactory.getLog(AttachmentsHelper.class);

    /**
     * 删除目标单据附件字段上的所有附件
     * @param targetFormId 附件所在目标的单据标识
     * @param targetPkId   目标单据主键
     * @param tarAttachKey 目标单据的附件字段标识
     */
    public static void removeAttachments(String targetFormId, Object targetPkId, String tarAttachKey){
        // An empty form id, an empty field key or a null primary key makes the call a silent
        // no-op.
        if(StringUtils.isEmpty(targetFormId) || null == targetPkId || StringUtils.isEmpty(tarAttachKey)){
            return;
        }
        List<Map<String, Object>> tgtAttachments = AttachmentServiceHelper.getAttachments(targetFormId, targetPkId, tarAttachKey);
        if(tgtAttachments == null || tgtAttachments.isEmpty()){
            return;
        }
        // Removal is keyed by form, primary key and uid only, so tarAttachKey serves just to list
        // what to remove.
        for (Map<String, Object> attachItem : tgtAttachments){
            //根据uid去删除
            AttachmentServiceHelper.remove(targetFormId, targetPkId, attachItem.get("uid"));
        }
    }

    /**
     * 附件复制通用,用于源单所有的附件复制到目标单上,同时附件也会重新上传文件系统
     * @param srcFormId 附件所在源单据的单据标识
     * @param srcPkId 源单据主键
     * @param srcAttachKey 源单据的附件字段标识
     * @param targetFormId 附件所在目标的单据标识
     * @param targetPkId 目标单据主键
     * @param tarAttachKey 目标单据的附件字段标识
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey,
                                       String targetFormId, Object targetPkId, String tarAttachKey){
        // Passes a null remark, so the source descriptions are copied unchanged.
        copyAttachments(srcFormId, srcPkId, srcAttachKey, targetFormId, targetPkId, tarAttachKey, null);
    }

    /**
     * 将源单附件复制到目标单据的附件分录xsattentry
     * @param srcFormId 附件所在源单据的单据标识
     * @param srcPkId 源单据主键
     * @param srcAttachKey 源单据的附件字段标识
     * @param targetBill 目标单据
     */
    public static void copyAttachments2XsAttEntry(String srcFormId, Object srcPkId, String srcAttachKey,
                                                  DynamicObject targetBill){
        // A null targetBill returns before anything is logged or read.
        if(StringUtils.isEmpty(srcFormId) || null == srcPkId || StringUtils.isEmpty(srcAttachKey) || null == targetBill){
            return;
        }
        log.info("AttachmentsHelper:开始拷贝附件");
        // The attachment records are saved inside this new transaction, apart from any transaction
        // the caller holds; the early return below also closes the handle.
        try(TXHandle tx = TX.requiresNew()){
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcAttachKey);
            if(attachments == null || attachments.isEmpty()){
                return;
            }
            DynamicObjectCollection xsAttEntry = targetBill.getDynamicObjectCollection("xsattentry");
            // seq is both the row sequence and, minus one, the index into idLists; e.g. the third
            // attachment gets seq 3 and idLists[2].
            int seq = 1;
            List<DynamicObject> attachmentObjs = new ArrayList<>(attachments.size());
            // One id is generated per attachment up front, so the array length matches the number
            // of loop passes.
            long[] idLists = DB.genLongIds("bd_attachment", attachments.size());
            for(Map<String, Object> attachItem : attachments){
                DynamicObject xsAttEntryRow = xsAttEntry.addNew();
                DynamicObjectCollection xsAttachments = xsAttEntryRow.getDynamicObjectCollection("xsattachment");
                // The multi-valued xsattachment field of each new row gets exactly one item, whose
                // base data is the new record.
                DynamicObject xsAttachment = xsAttachments.addNew();
                DynamicObject attachmentObj = getAttachmentObj(attachItem, idLists[seq - 1]);
                attachmentObjs.add(attachmentObj);
                xsAttachment.set("fbasedataid", attachmentObj);
                xsAttEntryRow.set("seq", seq++);
                xsAttEntryRow.set("xsattchangetype", "");
                //拷贝源附件uid
                xsAttEntryRow.set("xsattachmentuid", attachItem.get("uid"));
                xsAttEntryRow.set("xsattachname", attachItem.get("name"));
                xsAttEntryRow.set("srcattachcomment", attachItem.get("description"));
                // Uploader and upload time come from the source attachment map, not from the
                // current user or clock.
                xsAttEntryRow.set("xsuploader", attachItem.get("createUserId"));
                xsAttEntryRow.set("xsuploadtime", attachItem.get("lastModified"));
            }
            // Only the new bd_attachment records are saved here, and targetBill itself is not, so
            // the caller must persist the bill for the new rows to be stored.
            SaveServiceHelper.save(attachmentObjs.toArray(new DynamicObject[]{}));
            log.info("AttachmentsHelper:维护附件和文件的关系，附件拷贝完毕");
        } catch (Exception ex){
            // The full exception is logged before it is replaced by the generic message, so the
            // original cause survives only in the log.
            log.error(ex);
            log.error("AttachmentsHelper:拷贝文件错误：" + ex.getMessage());
            throw new KDBizException(ResManager.loadKDString("附件拷贝失败。", "AttachmentsHelper_2", "mpscmm-msbd-changemodel", new Object[]{}));
        }
    }

    /**
     * bd_attachment获取主数据
     * @param attachItem 附件项
     * @param id id
     * @return DynamicObject
     */
    private static DynamicObject getAttachmentObj(Map<String, Object> attachItem, Long id){
        // Builds an unsaved bd_attachment record for one source attachment.
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        attObj.set("name", attachItem.get("name"));
        attObj.set("size", attachItem.get("size"));
        // uid and number share the generated id; e.g. id 123 gives uid "rc-upload-123" and number
        // "123".
        attObj.set("uid", "rc-upload-" + id);
        // url takes the source's relativeUrl, so the new record refers to the already stored file
        // and no bytes are copied.
        attObj.set("url", attachItem.get("relativeUrl"));
        attObj.set("type", attachItem.get("type"));
        attObj.set("tempfile", 1);
        attObj.set("id", id);
        attObj.set("pageid", "");
        attObj.set("number", id.toString());
        attObj.set("status", "B");
        Date now = new Date();
        // modifytime is the epoch milliseconds at build time.
        attObj.set("modifytime", now.getTime());
        attObj.set("creator", attachItem.get("createUserId"));
        return attObj;
    }

    /**
     * 附件复制通用,用于源单所有的附件复制到目标单上,同时附件也会重新上传文件系统
     * @param srcFormId 附件所在源单据的单据标识
     * @param srcPkId 源单据主键
     * @param srcAttachKey 源单据的附件字段标识
     * @param targetFormId 附件所在目标的单据标识
     * @param targetPkId 目标单据主键
     * @param tarAttachKey 目标单据的附件字段标识
     * @param appendRemark 附件拷贝时候需要一次性填充备注时，在描述之前添加前缀补全
     */
    public static void copyAttachments(String srcFormId, Object srcPkId, String srcAttachKey,
                                       String targetFormId, Object targetPkId, String tarAttachKey,
                                       String appendRemark){
        if(StringUtils.isEmpty(srcFormId) || null == srcPkId || StringUtils.isEmpty(srcAttachKey) ||
                StringUtils.isEmpty(targetFormId) || null == targetPkId || StringUtils.isEmpty(tarAttachKey)){
            return;
        }
        log.info("AttachmentsHelper:开始拷贝附件");
        try{
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(srcFormId, srcPkId, srcAttachKey);
            if(attachments == null || attachments.isEmpty()){
                return;
            }
            //批量获取uid
            long[] uidList = DB.genLongIds("bos_attachment", attachments.size());
            int count = 0;
            for(Map<String, Object> attachItem : attachments){
                // The source uid is cast to String to find the attachment record, whose primary
                // key then yields the storage path.
                DynamicObject obj = AttachmentServiceHelper.getAttCreatorByUID((String) attachItem.get("uid"));
                //根据主键查询附件
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(obj.getPkValue());

                //附件真实存储路径
                String resourcePath = attachmentDto.getResourcePath();
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                // try-with-resources closes each source stream once its file has been staged, so
                // each stream stays open for one attachment only.
                try(InputStream inputStream = fileService.getInputStream(resourcePath)){
                    //将源单附件转存临时目录
                    String tempUrl = cache.saveAsUrl((String)attachItem.get("name"), inputStream, 60 * 60 * 2);
                    // An empty cache URL is raised as an error here, but the outer catch replaces
                    // this message with the generic copy failure.
                    if (StringUtils.isEmpty(tempUrl)) {
                        throw new KDBizException(ResManager.loadKDString("附件存储缓存失败。", "AttachmentsHelper_0", "mpscmm-msbd-changemodel", new Object[]{}));
                    }
                    // The temp URL is encrypted with the session before saveTempToFileService uses
                    // it.
                    tempUrl = EncreptSessionUtils.encryptSession(tempUrl);
                    log.info("AttachmentsHelper:存储文件至缓存");

                    // The target form's app id is passed with the form id and primary key to
                    // decide where the file is stored.
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetFormId);
                    String appId = dataEntityType.getAppId();
                    String name = (String) attachItem.get("name");
                    //利用缓存地址保存
                    String path = AttachmentServiceHelper.saveTempToFileService(tempUrl, appId, targetFormId, targetPkId, name);

                    if(StringUtils.isEmpty(path)){
                        throw new KDBizException(ResManager.loadKDString("附件上传服务器失败。", "AttachmentsHelper_1", "mpscmm-msbd-changemodel", new Object[]{}));
                    }
                    log.info("AttachmentsHelper:存储文件至服务器");
                    // Each map is changed in place: new uid, the new storage path as url, and the
                    // current time as lastModified; this changed list is what gets uploaded.
                    attachItem.put("uid", "rc-upload-" + uidList[count++]);
                    attachItem.put("url", path);
                    attachItem.put("lastModified", getTime());
                    //描述信息增加标示
                    if(StringUtils.isNotEmpty(appendRemark)){
                        Object description = attachItem.get("description");
                        if(description != null && StringUtils.isNotEmpty((String)description)){
                            attachItem.put("description", appendRemark + description);
                        } else {
                            attachItem.put("description", appendRemark);
                        }
                    }
                }
            }
            //附件字段也需要进行填充值的
            AttachmentServiceHelper.upload(targetFormId, targetPkId, tarAttachKey, attachments);
            log.info("AttachmentsHelper:维护附件和文件的关系，附件拷贝完毕");
        } catch (Exception ex){
            // Unlike the entry-row copy, only the message is logged here, not the exception
            // itself.
            log.error("AttachmentsHelper:拷贝文件错误：" + ex.getMessage());
            throw new KDBizException(ResManager.loadKDString("附件拷贝失败。", "AttachmentsHelper_2", "mpscmm-msbd-changemodel", new Object[]{}));
        }
    }

    /**
     * Returns the current time in epoch milliseconds, used as the lastModified value of copied
     * attachments.
     */
    private static long getTime(){
        return new Date().getTime();
    }

}
