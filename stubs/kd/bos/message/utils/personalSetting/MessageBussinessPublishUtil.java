// Stand-in for the platform's business message publisher: publishes through the MQ stand-in on a queue of its own.
package kd.bos.message.utils.personalSetting;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class MessageBussinessPublishUtil {

    public static final String QUEUE = "messagecenter_bizmessage";

    public static void publishBizMessage(MessageBussinessInfo info) {
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", QUEUE);
        try {
            publisher.publish(info);
        } finally {
            publisher.close();
        }
    }
}
