/*
 * Declares a listener bound to one client and table that is initialised per client and called with
 * object action events.
 */
package com.cyrelix.nea.core.monitor;

/**
 *
 * 对某个类型的结点的操作的监听器
 */
public interface ObjectActionListener {
  public void init(int adClientId) throws Exception;

  public int getId();

  public int getTableId();

  public int getAdClientId();

  public void onAction(ObjectActionEvent e) throws Exception;
}
