// Replaces the maker's common library type cn.lannolin.common.domain.sms.SmsParams, written from the callers.
package cn.lannolin.common.domain.sms;

/**
 * An SMS to send from a provider template.
 */
public class SmsParams {

    private String phone;
    private String templateId;
    /** template parameters in order */
    private String[] params;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String[] getParams() {
        return params;
    }

    public void setParams(String[] params) {
        this.params = params;
    }
}
