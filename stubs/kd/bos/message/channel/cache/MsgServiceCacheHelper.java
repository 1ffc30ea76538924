// Stand-in for the platform's message cache: in memory, entries may expire.
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MsgServiceCacheHelper {

    private static final String WXQY_PUBLIC_TOKEN = "msg_wxqy_public_token";

    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();

    public static String getWxqyPublicToken() {
        return getCache(WXQY_PUBLIC_TOKEN);
    }

    /** Keeps the token for the given seconds; a null token or no time clears it. */
    public static void putWxqyPublicTokenCache(String token, Integer expireInSeconds) {
        if (token == null || expireInSeconds == null || expireInSeconds <= 0) {
            deleteCache(new String[] { WXQY_PUBLIC_TOKEN });
            return;
        }
        VALUES.put(WXQY_PUBLIC_TOKEN, token);
        EXPIRES.put(WXQY_PUBLIC_TOKEN, System.currentTimeMillis() + expireInSeconds * 1000L);
    }

    public static String getDealMessageKey(String messageId, String userIds, String channel) {
        return "msg_deal_" + messageId + "_" + userIds + "_" + channel;
    }

    public static String getCache(String key) {
        Long expire = EXPIRES.get(key);
        if (expire != null && expire <= System.currentTimeMillis()) {
            deleteCache(new String[] { key });
        }
        return VALUES.get(key);
    }

    public static void putDealMessageCache(String key, String value) {
        VALUES.put(key, value);
    }

    public static void deleteCache(String[] keys) {
        for (String key : keys) {
            VALUES.remove(key);
            EXPIRES.remove(key);
        }
    }
}
