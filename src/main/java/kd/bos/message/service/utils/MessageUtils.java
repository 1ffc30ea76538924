package kd.bos.message.service.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the result map that every channel handler returns.
 */
public class MessageUtils {

    /**
     * A new mutable map holding the text under "description", so callers may add entries such as
     * msgid.
     */
    public static Map<String, Object> wrapResult(String description) {
        Map<String, Object> result = new HashMap<>();
        result.put("description", description);
        return result;
    }
}
