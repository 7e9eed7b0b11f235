// Replaces the maker's user-centre SDK type cn.lannolin.ucenter.domain.vo.UserQrCodeVO, written from the callers.
package cn.lannolin.ucenter.domain.vo;

import lombok.Data;

/**
 * A WeChat QR code (data URI) and its scene sign to poll with.
 */
@Data
public class UserQrCodeVO {

    private String sign;
    private String url;
}
