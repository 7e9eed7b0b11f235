// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.ForgetPasswordDisplayVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * A way to modify a forgotten password offered on the login page.
 */
@Data
public class ForgetPasswordDisplayVO {

    /** see PasswordModifyEnum */
    private String type;
    private Integer length;
    private Integer timeout;
    private String tips;
}
