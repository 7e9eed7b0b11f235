// Stand-in for the SAML identity provider (an outside service): it issues the SAML Response that the
// identity provider posts to the service provider's /saml/SSO after the user signed in there.
package com.cyrelix.standin.saml;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

/**
 * Issues unsigned SAML 2.0 Responses with the NameID of a signed-in user, as the form value
 * SAMLResponse of a POST to /saml/SSO.
 */
public class SamlIdpStandIn {

    private SamlIdpStandIn() {
    }

    /**
     * @return Base64 of a successful Response of issuer for nameId
     */
    public static String response(String issuer, String nameId) {
        String now = Instant.now().toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
                + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"_" + UUID.randomUUID() + "\""
                + " Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + escape(issuer) + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">"
                + "<saml:Issuer>" + escape(issuer) + "</saml:Issuer>"
                + "<saml:Subject><saml:NameID>" + escape(nameId) + "</saml:NameID></saml:Subject>"
                + "</saml:Assertion></samlp:Response>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
