// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserMenuVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import java.util.List;
import lombok.Data;

/**
 * A menu entry of the user.
 */
@Data
public class UserMenuVO {

    private Long id;
    private Long parentId;
    private String name;
    private String code;
    private String url;
    private String icon;
    private String target;
    private String renderType;
    private String floatType;
    private Long seq;
    private String schema;
    private String imageUrl;
    private String style;
    private String textStyle;
    private List<UserMenuVO> children;
}
