package kd.bos.message.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the message service, read once from the classpath file messageservice.properties.
 * A missing key gives "".
 */
public class MessageServiceProperties {

    public static String smsSalt;

    public static String weixinqyCloudId;

    public static String weixinqyClientSecret;

    static {
        Properties props = new Properties();
        try (InputStream in = MessageServiceProperties.class.getResourceAsStream("/messageservice.properties")) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            // unreadable settings leave every value ""
        }
        smsSalt = props.getProperty("smsSalt", "");
        weixinqyCloudId = props.getProperty("weixinqyCloudId", "");
        weixinqyClientSecret = props.getProperty("weixinqyClientSecret", "");
    }
}
