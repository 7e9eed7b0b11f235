// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.pojo.UserAttr, written from the callers.
package cn.lannolin.ucenter.domain.pojo;

import lombok.Data;

/**
 * Value of one attribute of a login.
 */
@Data
public class UserAttr {

    private String value;
}
