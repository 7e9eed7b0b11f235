package com.cyrelix.nea.core.security.auth;

/**
 * USB key (ePass) check: the key code the browser reads from the user's USB key must equal
 * users.usbkey (or c_store.usbkey). Same check as MacAddrAuthenticator, which logs under this
 * class name.
 */
public class EPassAuthenticator extends MacAddrAuthenticator {
}
