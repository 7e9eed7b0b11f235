package com.cyrelix.ucenter.saml;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;
import lombok.Getter;
import lombok.Setter;

/**
 * Where SAMLController sends the browser after a SAML login: saml.success-redirect-url (with
 * ?token=...) and saml.fail-redirect-url (with ?error_message=...; empty: the success url).
 */
@Component
@ConfigurationProperties(prefix = "saml")
@Getter
@Setter
public class SAMLProperties {

    /**
     * Spring binds the kebab-case keys under the saml prefix to these fields, so renaming a field
     * renames its key.
     */
    private String successRedirectUrl;

    private String failRedirectUrl;
}
