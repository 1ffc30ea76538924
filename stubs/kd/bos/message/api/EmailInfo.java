// Stand-in for the platform's email message bean.
package kd.bos.message.api;

import java.util.List;
import java.util.Map;

public class EmailInfo {

    private List<String> receiver;

    private List<String> copyReceiver;

    private List<String> secretReceiver;

    private String title;

    private String content;

    private String contentMimeType;

    private List<byte[]> attachments;

    private List<String> attachmentNames;

    private Map<String, Object> params;

    public List<String> getReceiver() {
        return receiver;
    }

    public void setReceiver(List<String> receiver) {
        this.receiver = receiver;
    }

    public List<String> getCopyReceiver() {
        return copyReceiver;
    }

    public void setCopyReceiver(List<String> copyReceiver) {
        this.copyReceiver = copyReceiver;
    }

    public List<String> getSecretReceiver() {
        return secretReceiver;
    }

    public void setSecretReceiver(List<String> secretReceiver) {
        this.secretReceiver = secretReceiver;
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

    public String getContentMimeType() {
        return contentMimeType;
    }

    public void setContentMimeType(String contentMimeType) {
        this.contentMimeType = contentMimeType;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
