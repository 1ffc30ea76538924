// Stand-in for the platform's multi-language message helpers.
package kd.bos.message.mutilLange;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.lang.Lang;

public class MessageMultilangageUtils {

    public static List<Lang> getSupportLangs() {
        return Arrays.asList(Lang.values());
    }

    /** Cuts each value longer than max to its first max characters. */
    public static void clipLocaleString(ILocaleString text, int max) {
        if (text == null) {
            return;
        }
        for (Map.Entry<String, String> entry : text.entrySet()) {
            if (entry.getValue() != null && entry.getValue().length() > max) {
                entry.setValue(entry.getValue().substring(0, max));
            }
        }
    }
}
