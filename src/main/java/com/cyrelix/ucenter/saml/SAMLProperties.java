package com.cyrelix.ucenter.saml;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Where SAMLController sends the browser after a SAML login: saml.success-redirect-url (with
 * ?token=...) and saml.fail-redirect-url (with ?error_message=...; empty: the success url).
 */
@Component
@ConfigurationProperties(prefix = "saml")
public class SAMLProperties {

    private String successRedirectUrl;

    private String failRedirectUrl;

    public String getSuccessRedirectUrl() {
        return successRedirectUrl;
    }

    public void setSuccessRedirectUrl(String successRedirectUrl) {
        this.successRedirectUrl = successRedirectUrl;
    }

    public String getFailRedirectUrl() {
        return failRedirectUrl;
    }

    public void setFailRedirectUrl(String failRedirectUrl) {
        this.failRedirectUrl = failRedirectUrl;
    }
}
