package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

/* Stand-in of the platform's IFormView: an open form as its plug-ins see it. */
public interface IFormView {
    IDataModel getModel();

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();

    Control getControl(String key);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int rowIndex, String... keys);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);

    OperationResult invokeOperation(String operateKey);
}
