// Stand-in for the platform's resource manager: every text is returned as given.
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public class ResManager {

    public static String loadKDString(String text, String key, String bundle, Object... args) {
        return text;
    }

    public static LocaleString getLocaleString(String text, String key, String bundle) {
        return new LocaleString(text);
    }
}
