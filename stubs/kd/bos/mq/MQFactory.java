// Stand-in for the platform's MQ: in-memory queues by name, which the host can read.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private static final Map<String, List<Object>> QUEUES = new ConcurrentHashMap<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    /** The live queue of that name. */
    public static List<Object> getQueue(String queue) {
        return QUEUES.computeIfAbsent(queue, q -> Collections.synchronizedList(new ArrayList<>()));
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(getQueue(queue));
    }
}
