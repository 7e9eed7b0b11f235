package com.cyrelix.nea.core.monitor;

/**
 *
 * 对某个类型的结点的操作的监听器
 */
public interface SchemaActionListener {
  /**
   * 在类型定义改变，过程完成后调用
   */
  public void onAction(ObjectActionEvent e) throws Exception;
}
