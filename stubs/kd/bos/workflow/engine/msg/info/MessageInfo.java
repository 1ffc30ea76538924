// Stand-in for the platform's workflow message bean.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;

public class MessageInfo {

    private Long id;

    private Long channelMsgId;

    private Long senderId;

    private Long bizDataId;

    private List<Long> userIds;

    private String title;

    private String content;

    private String senderName;

    private String type;

    private String tag;

    private String contentUrl;

    private String mobContentUrl;

    private String entityNumber;

    private String operation;

    private String source;

    private String pubaccNumber;

    private String tplScene;

    private String notifyType;

    private String templateNumber;

    private ILocaleString messageTitle;

    private ILocaleString messageContent;

    private ILocaleString messageSenderName;

    private ILocaleString messageTag;

    private Map<String, Object> params = new HashMap<>();

    private boolean signleEmail;

    private boolean toAll;

    private MessageAttachment attachment;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getChannelMsgId() {
        return channelMsgId;
    }

    public void setChannelMsgId(Long channelMsgId) {
        this.channelMsgId = channelMsgId;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getPubaccNumber() {
        return pubaccNumber;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageSenderName() {
        return messageSenderName;
    }

    public void setMessageSenderName(ILocaleString messageSenderName) {
        this.messageSenderName = messageSenderName;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public boolean isSignleEmail() {
        return signleEmail;
    }

    public void setSignleEmail(boolean signleEmail) {
        this.signleEmail = signleEmail;
    }

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }

    public void putParam(String key, Object value) {
        params.put(key, value);
    }

    /** A new message with the same values and its own params map and user id list. */
    public MessageInfo copy() {
        MessageInfo copy = new MessageInfo();
        copy.id = id;
        copy.channelMsgId = channelMsgId;
        copy.senderId = senderId;
        copy.bizDataId = bizDataId;
        copy.title = title;
        copy.content = content;
        copy.senderName = senderName;
        copy.type = type;
        copy.tag = tag;
        copy.contentUrl = contentUrl;
        copy.mobContentUrl = mobContentUrl;
        copy.entityNumber = entityNumber;
        copy.operation = operation;
        copy.source = source;
        copy.pubaccNumber = pubaccNumber;
        copy.tplScene = tplScene;
        copy.notifyType = notifyType;
        copy.templateNumber = templateNumber;
        copy.messageTitle = messageTitle;
        copy.messageContent = messageContent;
        copy.messageSenderName = messageSenderName;
        copy.messageTag = messageTag;
        copy.signleEmail = signleEmail;
        copy.toAll = toAll;
        copy.attachment = attachment;
        copy.params = params == null ? null : new HashMap<>(params);
        copy.userIds = userIds == null ? null : new ArrayList<>(userIds);
        return copy;
    }
}
