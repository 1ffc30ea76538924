// Stand-in for the platform's channel cache: the channels the host registered, by number.
package kd.bos.message.channel.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.message.channel.model.MsgChannelInfo;

public class MsgServiceCache {

    private static final Map<String, MsgChannelInfo> CHANNELS = new ConcurrentHashMap<>();

    /** Registers the channel under the number; a null channel removes it. */
    public static void putMsgChannel(String number, MsgChannelInfo channel) {
        if (channel == null) {
            CHANNELS.remove(number);
        } else {
            CHANNELS.put(number, channel);
        }
    }

    public static MsgChannelInfo getMsgChannel(String number) {
        return CHANNELS.get(number);
    }
}
