// Stand-in for the platform's channel helpers.
package kd.bos.message.channel;

import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;

public class MessageChannelUtils {

    public static MsgChannelInfo getChannelConfig(String number) {
        return MsgServiceCache.getMsgChannel(number);
    }

    public static boolean isEmailChannel(String notifyType, MsgChannelInfo channel) {
        return "email".equals(notifyType);
    }
}
