/*
 * Wraps one NotationDTO for sending as a MessagingWrapper, building the body from the held
 * reference on each getBody call.
 */
package com.cyrelix.ucenter.wrapper;

import cn.lannolin.messaging.support.MessagingWrapper;
import cn.lannolin.ucenter.domain.dto.NotationDTO;

import com.cyrelix.nea.core.util.JsonUtil;

import java.nio.charset.StandardCharsets;

public class KickMessagingWrapper implements MessagingWrapper {
    private NotationDTO notationDTO;

    public KickMessagingWrapper(NotationDTO notationDTO) {
        this.notationDTO = notationDTO;
    }

    @Override
    public String getMessagingType() {
        // LogoutMessagingWrapper returns this same string, so the type alone does not tell the two
        // apart.
        return "system_inner_notation";
    }

    @Override
    public byte[] getBody() {
        // UTF-8 is fixed here rather than the platform default charset.
        return JsonUtil.writeValueAsString(notationDTO).getBytes(StandardCharsets.UTF_8);
    }
}
