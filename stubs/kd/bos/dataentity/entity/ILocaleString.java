// Stand-in for the platform's multi-language text: language key to text.
package kd.bos.dataentity.entity;

import java.util.Map;

public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    String getItem(String lang);

    void setItem(String lang, String value);
}
