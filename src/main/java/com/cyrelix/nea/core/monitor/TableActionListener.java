/*
 * Declares a listener keyed by table name that receives object action events for that table.
 */
package com.cyrelix.nea.core.monitor;

/**
 * 类型的操作监听器
 */
public interface TableActionListener {
  /**
   * 表名
   * 
   * @return 表名
   */
  public String getTableName();

  public void onAction(ObjectActionEvent e) throws Exception;
}
