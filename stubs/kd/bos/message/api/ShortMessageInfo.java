// Stand-in for the platform's SMS message bean.
package kd.bos.message.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShortMessageInfo {

    private List<String> phone;

    private String countryCode;

    private String message;

    private String signature;

    private String entityNumber;

    private Long bizDataId;

    private String tag;

    private Map<String, Object> useridAndPhone = new HashMap<>();

    private Long messageId;

    private String type;

    public List<String> getPhone() {
        return phone;
    }

    public void setPhone(List<String> phone) {
        this.phone = phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Map<String, Object> getUseridAndPhone() {
        return useridAndPhone;
    }

    public void setUseridAndPhone(Map<String, Object> useridAndPhone) {
        this.useridAndPhone = useridAndPhone;
    }

    public Long getMessageId() {
        return messageId;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
