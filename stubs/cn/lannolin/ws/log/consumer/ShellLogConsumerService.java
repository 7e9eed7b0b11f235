// Replaces the consumer service interface of the maker's ws-log library (cn.lannolin.ws.log); written
// from its callers, the web shell commands log and limiting (reloadHosts()).
package cn.lannolin.ws.log.consumer;

/**
 * The consumer side of the shell log.
 */
public interface ShellLogConsumerService {
    /**
     * Rebuilds the list of the nodes: drops it and has every running node register again.
     */
    void reloadHosts();
}
