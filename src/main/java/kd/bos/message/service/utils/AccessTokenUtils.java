package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.util.HttpClientUtils;

/**
 * Reads the WeChat Work API domain of a channel and fetches its access token.
 */
public class AccessTokenUtils {

    private static Log logger = LogFactory.getLog(AccessTokenUtils.class);

    private static final String WEIXINQY_DOMAIN = "https://qyapi.weixin.qq.com/";

    /**
     * The "domain" of the channel's config JSON when not blank, else the public API domain. Callers
     * append the API path directly, so the value ends with "/".
     */
    public static String getWeiXinQyDomain(MsgChannelInfo channel) {
        if (channel != null && StringUtils.isNotBlank(channel.getConfig())) {
            JSONObject config = JSONObject.parseObject(channel.getConfig());
            if (config != null && StringUtils.isNotBlank(config.getString("domain"))) {
                return config.getString("domain");
            }
        }
        return WEIXINQY_DOMAIN;
    }

    /**
     * Returns the access_token when errcode is 0, else null. Every failure is logged and gives
     * null.
     */
    public static String getDinddingAccessToken(String channelNumber, String appId, String appSecret, String corpId) {
        try {
            String url = getWeiXinQyDomain(MsgServiceCache.getMsgChannel(channelNumber)) + "cgi-bin/gettoken?corpid="
                    + URLEncoder.encode(Objects.toString(corpId, ""), StandardCharsets.UTF_8) + "&corpsecret="
                    + URLEncoder.encode(Objects.toString(appSecret, ""), StandardCharsets.UTF_8);
            JSONObject result = JSONObject.parseObject(HttpClientUtils.get(url));
            if (result.getIntValue("errcode") == 0) {
                return result.getString("access_token");
            }
            logger.warn(String.format("getAccessToken is error [%s], [%s]", result.get("errcode"), result.getString("errmsg")));
        } catch (Exception e) {
            logger.warn(String.format("getAccessToken is error [%s]", e.getMessage()));
        }
        return null;
    }
}
