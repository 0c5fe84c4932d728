package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/* Stand-in of the platform's FormShowParameter: which form to open, how, in which state and with which custom parameters. */
public class FormShowParameter {
    private String formId;
    private String caption;
    private Object pkId;
    private OperationStatus status = OperationStatus.EDIT;
    private FormConfig formConfig;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() { return formId; }

    public void setFormId(String formId) { this.formId = formId; }

    public void setCaption(String caption) { this.caption = caption; }

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }

    public OperationStatus getStatus() { return status; }

    public void setStatus(OperationStatus status) { this.status = status; }

    public FormConfig getFormConfig() { return formConfig; }

    public void setFormConfig(FormConfig formConfig) { this.formConfig = formConfig; }

    public OpenStyle getOpenStyle() { return openStyle; }

    public Object getCustomParam(String key) { return customParams.get(key); }

    public void setCustomParam(String key, Object value) { customParams.put(key, value); }

    public Map<String, Object> getCustomParams() { return customParams; }
}
