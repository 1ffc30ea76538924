// Stand-in for the platform's send context: entity and sender names preloaded by the caller.
package kd.bos.message;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;

public class SendMessageContext {

    private final Map<String, MainEntityType> entityMapping = new HashMap<>();

    private final Map<Long, ILocaleString> senderMapping = new HashMap<>();

    public Map<String, MainEntityType> getEntityMapping() {
        return entityMapping;
    }

    public Map<Long, ILocaleString> getSenderMapping() {
        return senderMapping;
    }
}
