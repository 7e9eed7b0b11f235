package com.cyrelix.nea.core.control.web.binhandler;

/**
 * /servlets/binserv/Do: the JSON command entry posted to by the web client, LeapService and
 * PortalExecute (/inner/portal/execute); see Request for the request and answer forms.
 */
public class Do extends Request {

}
