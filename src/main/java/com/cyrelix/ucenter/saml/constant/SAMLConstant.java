/*
 * Path constants for the SAML endpoints; CONFIRM_URL equals this controller's /saml prefix plus
 * its /confirm mapping.
 */
package com.cyrelix.ucenter.saml.constant;

public interface SAMLConstant {

    String CONFIRM_URL = "/saml/confirm";

    String SSO_URL = "/saml/SSO";

}
