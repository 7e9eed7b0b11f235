// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.TokenInfo, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import lombok.Data;

/**
 * State of a token, cached as JSON in hash lifecycle:user:token:info:&lt;token&gt; field "basic".
 */
@Data
public class TokenInfo {

    private String token;
    /** see TokenStateEnum */
    private String state;
    /** token timeout in seconds */
    private Long expire;
    private Double refreshRatio;
}
