// Replaces the maker's messaging library type cn.lannolin.messaging.manager.MessagingManager, written from the callers.
package cn.lannolin.messaging.manager;

import cn.lannolin.messaging.pojo.MessagingInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The configured messaging types (the list messaging.types[*] of the settings, loaded by MessagingConfiguration).
 */
public class MessagingManager {

    private static volatile Map<String, MessagingInfo> messagingInfos = Collections.emptyMap();

    private MessagingManager() {
    }

    /**
     * @return the settings of the type, null when the type is not configured
     */
    public static MessagingInfo getMessagingInfo(String messagingType) {
        return messagingType == null ? null : messagingInfos.get(messagingType);
    }

    public static void setMessagingInfos(List<MessagingInfo> infos) {
        Map<String, MessagingInfo> map = new HashMap<>();
        for (MessagingInfo info : infos) {
            map.put(info.getType(), info);
        }
        messagingInfos = Collections.unmodifiableMap(map);
    }
}
