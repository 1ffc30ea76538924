// Stand-in for the platform's SMS provider names.
package kd.bos.message.utils;

public class SMSProvider {

    public static boolean isWeiGouTong(String provider) {
        return "weigoutong".equalsIgnoreCase(provider);
    }

    public static boolean isCloudPlat(String provider) {
        return "cloudplat".equalsIgnoreCase(provider);
    }
}
