/*
 * Empty generic class: it declares type parameter T but has no members.
 */
package com.cyrelix.ops.model.template;

public class Resault<T> {

}
