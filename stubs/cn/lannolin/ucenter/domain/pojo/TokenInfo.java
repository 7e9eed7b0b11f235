// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.TokenInfo, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

/**
 * State of a token, cached as JSON in hash lifecycle:user:token:info:&lt;token&gt; field "basic".
 */
public class TokenInfo {

    private String token;
    /** see TokenStateEnum */
    private String state;
    /** token timeout in seconds */
    private Long expire;
    private Double refreshRatio;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Long getExpire() {
        return expire;
    }

    public void setExpire(Long expire) {
        this.expire = expire;
    }

    public Double getRefreshRatio() {
        return refreshRatio;
    }

    public void setRefreshRatio(Double refreshRatio) {
        this.refreshRatio = refreshRatio;
    }
}
