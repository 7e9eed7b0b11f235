// Replaces the maker's common library type cn.lannolin.common.domain.sms.SmsParams, written from the callers.
package cn.lannolin.common.domain.sms;

import lombok.Data;

/**
 * An SMS to send from a provider template.
 */
@Data
public class SmsParams {

    private String phone;
    private String templateId;
    /** template parameters in order */
    private String[] params;
}
