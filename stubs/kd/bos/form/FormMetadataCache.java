// Stand-in for the platform's form metadata: the captions the host registered.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;

public class FormMetadataCache {

    private static final Map<String, FormConfig> FORMS = new ConcurrentHashMap<>();

    public static void register(String number, LocaleString caption) {
        FORMS.put(number, new FormConfig(caption));
    }

    public static FormConfig getFormConfig(String number) {
        FormConfig config = FORMS.get(number);
        if (config == null) {
            throw new IllegalArgumentException("form not found: " + number);
        }
        return config;
    }
}
