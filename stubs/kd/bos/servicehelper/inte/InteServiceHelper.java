// Stand-in for the platform's language service: every Lang is enabled.
package kd.bos.servicehelper.inte;

import java.util.ArrayList;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;

public class InteServiceHelper {

    public static List<EnabledLang> getEnabledLang() {
        List<EnabledLang> langs = new ArrayList<>();
        for (Lang lang : Lang.values()) {
            langs.add(new EnabledLang(lang.name()));
        }
        return langs;
    }
}
