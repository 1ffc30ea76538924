// Stand-in for the platform's attachment store: an in-memory file store, one URL a file.
package kd.bos.message.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageAttachmentUtils {

    /** Stored bytes by URL. */
    public static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    /** Stores each attachment's bytes and returns one URL a name. */
    public static List<String> putAttachmentData(MessageInfo message) {
        MessageAttachment attachment = message.getAttachment();
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < attachment.getAttachmentNames().size(); i++) {
            String url = "memfile://attachment/" + DBServiceHelper.genGlobalLongId() + "/"
                    + attachment.getAttachmentNames().get(i);
            FILES.put(url, attachment.getAttachments().get(i));
            urls.add(url);
        }
        return urls;
    }

    /** Reads the files in params attachmentUrls back into the message's attachment. */
    public static void downloadAttachmentData(MessageInfo message) {
        List<String> names = new ArrayList<>();
        List<byte[]> files = new ArrayList<>();
        List<Object> urls = (List<Object>) message.getParams().get("attachmentUrls");
        List<Object> storedNames = (List<Object>) message.getParams().get("attachmentNames");
        for (int i = 0; i < urls.size(); i++) {
            names.add(String.valueOf(storedNames.get(i)));
            files.add(FILES.get(String.valueOf(urls.get(i))));
        }
        MessageAttachment attachment = new MessageAttachment();
        attachment.setAttachmentNames(names);
        attachment.setAttachments(files);
        message.setAttachment(attachment);
    }

    /** Removes the files in params attachmentUrls. */
    public static void deleteAttachmentData(MessageInfo message) {
        for (Object url : (List<Object>) message.getParams().get("attachmentUrls")) {
            FILES.remove(String.valueOf(url));
        }
    }
}
