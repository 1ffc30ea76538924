// Stand-in for the platform's decoder, in its own format only: "d@f*g:" and the Base64 of the UTF-8 text.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encrypters {

    private static final String PREFIX = "d@f*g:";

    public static String decode(String value) {
        return new String(Base64.getDecoder().decode(value.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
