/*
 * Empty interface with no declared constants or methods.
 */
package com.cyrelix.nea.core.schema;

public interface SchemaConstants {

}
