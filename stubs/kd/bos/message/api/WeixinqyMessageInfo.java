// Stand-in for the platform's WeChat Work message bean.
package kd.bos.message.api;

import java.util.Map;

public class WeixinqyMessageInfo {

    private boolean linkMsg;

    private String msgUrl;

    private String userIds;

    private String msgId;

    private String msgType;

    private String title;

    private String content;

    private Map<String, Object> params;

    public boolean isLinkMsg() {
        return linkMsg;
    }

    public void setLinkMsg(boolean linkMsg) {
        this.linkMsg = linkMsg;
    }

    public String getMsgUrl() {
        return msgUrl;
    }

    public void setMsgUrl(String msgUrl) {
        this.msgUrl = msgUrl;
    }

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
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

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public String toString() {
        return "WeixinqyMessageInfo[msgId=" + msgId + ", msgType=" + msgType + ", userIds=" + userIds + ", title="
                + title + ", linkMsg=" + linkMsg + ", msgUrl=" + msgUrl + "]";
    }
}
