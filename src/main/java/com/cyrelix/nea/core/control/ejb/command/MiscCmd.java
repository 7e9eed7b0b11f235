/*
 * Exposes the core MiscCmd in this command package without changes.
 */
package com.cyrelix.nea.core.control.ejb.command;

public class MiscCmd extends com.cyrelix.nea.core.control.ejb.MiscCmd {

}
