// Replaces the host configuration of the maker's ws-log library (cn.lannolin.ws.log); written from
// its callers, the web shell commands log and limiting (getHost()).
package cn.lannolin.ws.log.configuration;

/**
 * The name of this portal node among the nodes whose logs can be followed: property
 * portal.ws-log.host, else "&lt;host name&gt;:&lt;server.port&gt;".
 */
public class ShellLogHostConfig {
    private final String host;

    public ShellLogHostConfig(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
