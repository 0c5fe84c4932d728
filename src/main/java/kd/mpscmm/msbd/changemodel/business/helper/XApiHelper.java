/*
 * Static helpers for API plugins: getFormIdByUrl resolves the business object number bound to the
 * current OpenAPI request URL, and getOperateOption builds an option set for operations run from
 * such APIs.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * XApi工具
 */
public class XApiHelper {

    /**
     * 通过OpenApi请求当前连接获取FormId
     */
    public static String getFormIdByUrl() {
        String url = RequestContext.get().getClientUrl();
        // Everything from the first "/v2" onward, e.g. a URL whose path holds "/v2/abc" yields
        // "/v2/abc", is matched exactly against urlformat.
        int startIndex = url.indexOf("/v2");
        // A URL without "/v2" returns null, while a URL with no matching API record throws.
        if (startIndex == -1) {
            return null;
        }

        String urlFormat = url.substring(startIndex);
        DynamicObject apiObject = BusinessDataServiceHelper.loadSingleFromCache("openapi_apilist",
                "id,bizobject.number",
                new QFilter("urlformat", "=", urlFormat).toArray());
        // Only APIs registered in openapi_apilist with a bound business object resolve; the cached
        // record supplies bizobject.number.
        if (apiObject != null) {
            return (String) apiObject.get("bizobject.number");
        } else {
            String msg = ResManager.loadKDString("没找到对应的业务对象，插件只支持零代码配置API。",
                    "MSBD-E-341246", "mpscmm-msbd-changemodel");
            throw new KDBizException(msg);
        }
    }


    /**
     * 创建表单模式操作选项对象
     */
    public static OperateOption getOperateOption() {
        // 获取操作选项
        OperateOption option = OperateOption.create();
        // 跳过校验
        option.setVariableValue("ignoreValidation", "true");
        // 有权限
        option.setVariableValue("ishasright", "true");
        // 关闭工作流
        option.setVariableValue("WF", Boolean.FALSE.toString());
        // Each call returns a new option carrying the three variables set above.
        return option;
    }
}
