package kd.bos.message.service.handler.config;

import java.util.Map;

/**
 * Reads the runtime sender from a message's params. EmailHandler loads this class by name.
 */
public class DyanmicChannelConfig {

    public ChannelRuntimeConfig getChannelRuntimeConfig(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        ChannelRuntimeConfig config = new ChannelRuntimeConfig();
        config.setFromAccount(params.get("fromAccount") == null ? null : params.get("fromAccount").toString());
        config.setFromUserName(params.get("fromUserName") == null ? null : params.get("fromUserName").toString());
        return config;
    }
}
