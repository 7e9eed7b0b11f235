package com.cyrelix.nea.core.monitor;

import java.util.List;

/**
 * 类型定义更改过程的监听器，比如更改记录的修改信息，上载LATEST变更日志给其它节点，可使用此类型的监听器
 */
public interface SchemaPendingActionListener extends SchemaActionListener {
  /**
   * 此操作在消息总线异步方式和事务方式下，消息队列执行完成后被调用，此时如果客户端需要等待完成的状态，可通过web socket通知
   * @return 消息队列中异步执行过程中的实例
   */
  public List<Exception> handleLocalPendingEvents();

  /**
   * 此操作在消息总线异步方式和事务方式下，本地LOCAL消息队列中的消息被清除后被调用,可用户本地相关资源，比如TABLE的CACHE字段信息，如需后续
   * 操作，则在handleLocalPendingEvents中处理
   */
  public void clearLocalPendingEvents();
}
