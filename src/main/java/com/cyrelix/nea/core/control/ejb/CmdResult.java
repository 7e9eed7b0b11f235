/*
 * Holds a command's outcome: a numeric code, a message, a result object, and a separate data
 * object. The no-argument and one-argument constructors set code 0 and the message "@complete@".
 */
package com.cyrelix.nea.core.control.ejb;

import org.json.JSONObject;

/**
 * the result of command
 */
public class CmdResult {
  /**
   * One shared instance; calling its setters changes it for every caller that uses it.
   */
  public final static CmdResult SUCCESS = new CmdResult();

  /**
   * Every empty result returns this same object from getObject.
   */
  private final static JSONObject defaultBlank = new JSONObject();

  private int code;

  private String message;

  private Object object;

  /**
   * No constructor sets it, so it stays null until setDataObject is called.
   */
  private Object dataObject;

  public CmdResult() {
    this.code = 0;
    this.message = "@complete@";
    this.object = null;
  }

  public CmdResult(Object obj) {
    this.code = 0;
    this.message = "@complete@";
    this.object = obj;
  }

  public CmdResult(int code, String message, Object obj) {
    this.code = code;
    this.message = message;
    this.object = obj;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public Object getObject() {
    // never returns null, an empty json object instead
    return object == null ? defaultBlank : object;
  }
  /**
   * java data object
   */
  public Object getDataObject() {
    return dataObject;
  }

  public void setObject(Object object) {
    this.object = object;
  }

  public void setDataObject(Object data) {
    this.dataObject = data;
  }

}
