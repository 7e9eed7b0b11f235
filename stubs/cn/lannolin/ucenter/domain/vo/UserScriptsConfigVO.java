// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserScriptsConfigVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * User scripts to inject in the client.
 */
@Data
public class UserScriptsConfigVO {

    private boolean enable;
    private String scripts;
}
