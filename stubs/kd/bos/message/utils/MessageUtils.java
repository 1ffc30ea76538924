// Stand-in for the platform's message helpers.
package kd.bos.message.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MessageUtils {

    private static final long ATTACHMENT_LIMIT = 50L * 1024 * 1024;

    /** Null, blank text, an empty collection, or a map with no non-blank value. */
    public static boolean isEmpty(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).values().stream().allMatch(StringUtils::isBlank);
        }
        return StringUtils.isBlank(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    public static String getExceptionStacktrace(Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** True past 50 MB in all. */
    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        long size = 0;
        for (byte[] attachment : attachments) {
            size += attachment == null ? 0 : attachment.length;
        }
        return size > ATTACHMENT_LIMIT;
    }

    /** {"id": id} of the msg_type row with that number, an empty map when there is none. */
    public static Map<String, Object> getMessageTypeInfo(String number) {
        Map<String, Object> info = new HashMap<>();
        DynamicObject type = BusinessDataServiceHelper.loadSingle("msg_type", "id",
                new QFilter[] { new QFilter("number", "=", number) });
        if (type != null) {
            info.put("id", type.get("id"));
        }
        return info;
    }
}
