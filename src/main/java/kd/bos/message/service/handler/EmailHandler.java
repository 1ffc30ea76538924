/*
 * Sends an email through the cached "email" message channel using JavaMail. sendEmail reads the
 * channel settings and lets an optional runtime configuration replace the sender. It then builds
 * SMTP properties from fixed timeouts, an optional NTLM domain, auth and SSL/TLS flags from one
 * JSON option, and free-form additions and removals from another JSON option. Next it opens a
 * session whose authenticator supplies the channel credentials and assembles a multipart message
 * from the body and any attachments whose names and byte arrays line up. Failures during message
 * assembly and sending are caught and returned as a result map built by MessageUtils.wrapResult.
 * The remaining helpers download attachment bytes over HTTP.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.config.ChannelRuntimeConfig;
import kd.bos.message.service.handler.config.DyanmicChannelConfig;
import kd.bos.message.service.utils.MessageUtils;

public class EmailHandler {
	
    private static Log logger = LogFactory.getLog(EmailHandler.class);

    // 邮件连接超时时间
    private static final String CONNECTIONTIMEOUT = "30000";
    
    // 邮件超时时间
    private static final String TIMEOUT = "30000";

    private static final String PORT465 = "465";

    /**
     * Returns a wrapped result holding "success", a localized missing-configuration text, a
     * no-receiver text, or the message of the exception that stopped sending.
     */
    public static Map<String, Object> sendEmail(EmailInfo emailInfo) {

        logger.info("sendEmail--postemail");

        // 获取邮件消息通道配置
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("email");

        // Without a channel nothing can be sent, so a localized message is returned instead of
        // throwing.
        if (msgChannelInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString("未配置消息服务，无法发送邮件/短信。", "EmailHandler_0", "bos-mservice-message", new Object[0]));
        }

        String fromaccount = msgChannelInfo.getFromaccount();

        String fromusername = msgChannelInfo.getFromusername();
        
        // Non-null only when the channel config JSON has dynamicModifyConfig set to true. Its
        // non-blank sender fields replace the channel defaults and blank ones leave them, so a
        // runtime fromAccount of "" keeps the channel's account.
        ChannelRuntimeConfig emailRuntimeConfig = getEmailRuntimeConfig(msgChannelInfo.getConfig(), emailInfo);
        if (emailRuntimeConfig != null) {

            if (StringUtils.isNotBlank(emailRuntimeConfig.getFromAccount())) {
                fromaccount = emailRuntimeConfig.getFromAccount();
            }

            if (StringUtils.isNotBlank(emailRuntimeConfig.getFromUserName())) {
                fromusername = emailRuntimeConfig.getFromUserName();
            }

            logger.debug(String.format("get emailRuntimeConfig fromaccount:[%s], fromusername:[%s]", fromaccount, fromusername));
        }

        // 消息配置
        final Properties props = new Properties();
        // Host and port must be non-null, because Properties rejects null values and these calls
        // run before the try block.
        props.setProperty("mail.smtp.host", msgChannelInfo.getSmtphost());
        props.setProperty("mail.smtp.port", msgChannelInfo.getSmtpport());
        // Timeouts are in milliseconds, so 30000 is 30 seconds.
        props.setProperty("mail.smtp.connectiontimeout", CONNECTIONTIMEOUT);
        props.setProperty("mail.smtp.timeout", TIMEOUT);


        String domain = msgChannelInfo.getDomain();
        // A non-blank domain sets the NTLM domain and raises both timeouts to 40 seconds.
        // Otherwise the 30-second defaults are written again and any domain entry is removed.
        if (domain != null && StringUtils.isNotBlank(domain)) {
            props.setProperty("mail.smtp.connectiontimeout", "40000");
            props.setProperty("mail.smtp.timeout", "40000");
            props.setProperty("mail.smtp.auth.ntlm.domain", domain);
            logger.debug("sendEmail--email domain is setted");
        } else {
            props.setProperty("mail.smtp.connectiontimeout", CONNECTIONTIMEOUT);
            props.setProperty("mail.smtp.timeout", TIMEOUT);
            props.remove("mail.smtp.auth.ntlm.domain");
        }

        // Also writes the auth and SSL/TLS keys into props, so it has to run before the session is
        // built from them; the returned flag decides whether the authenticator hands out
        // credentials.
        final boolean auth = setAuthAndProtocol(msgChannelInfo.getMobileappconfig(), props);

        logger.debug(String.format("EmailHandlerTest- mail.smtp.starttls.enable value is %s", props.getProperty("mail.smtp.starttls.enable")));

        // The socket factory port mirrors the SMTP port so an SSL factory set above connects on
        // the same port; fallback false stops JavaMail from retrying with a plain socket when the
        // factory fails.
        props.setProperty("mail.smtp.socketFactory.fallback", "false");
        props.setProperty("mail.smtp.socketFactory.port", msgChannelInfo.getSmtpport());
        props.setProperty("java.net.preferIPv4Stack", "true");
        // Keeps long MIME parameters, such as encoded attachment file names, in a single parameter
        // rather than splitting them RFC 2231 style.
        props.setProperty("mail.mime.splitlongparameters", "false");
        props.setProperty("mail.mime.charset", "UTF-8");

        // JavaMail calls this authenticator only when the server requires login, so the
        // credentials are read from the channel at that moment.
        Session session = Session.getInstance(props, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                String userName = "";
                String pw = "";
                // When auth is false, both the user name and the password stay empty strings.
                if (auth) {
                    pw = msgChannelInfo.getPassword();
                    userName = msgChannelInfo.getUsername();
                }
                String pwAfterDcode = "";
                // Passwords that start with the marker prefix are stored encoded and go through
                // Encrypters.decode; other passwords are used as they are, and a null or blank one
                // becomes empty.
                if (pw != null && StringUtils.isNotBlank(pw)) {
                    // 解析密码
                    if (pw.startsWith("d@f*g:")) {
                        pwAfterDcode = Encrypters.decode(pw);
                    } else {
                        pwAfterDcode = pw;
                    }
                }
                return new PasswordAuthentication(userName, pwAfterDcode);
            }
        });
        session.setDebug(false);
        // Applies the channel config's mailSmtpProps after the auth and protocol defaults, so its
        // entries can override or delete those keys and can switch on session debug.
        wrapProps(msgChannelInfo.getConfig(), props, session);
        try {
            MimeMessage mimeMessage = new MimeMessage(session);

            // 设置发件人地址
            mimeMessage.setFrom(new InternetAddress(fromaccount, fromusername));

            // 设置收件人
            InternetAddress[] receiverAddress = null;
            // getInternetAddress drops blank and duplicate receivers and yields null when every
            // entry is blank.
            if (emailInfo.getReceiver() != null && !emailInfo.getReceiver().isEmpty()) {
                receiverAddress = getInternetAddress(emailInfo.getReceiver());
            }

            // Returns early without sending when no usable TO address remains.
            if (receiverAddress == null || receiverAddress.length == 0) {
                logger.debug("sendEmail--email receiver is null and stop send email");
                return MessageUtils.wrapResult("email receiver is null and stop send email");
            }
            mimeMessage.setRecipients(Message.RecipientType.TO, receiverAddress);

            // 设置抄送用户
            if (emailInfo.getCopyReceiver() != null && !emailInfo.getCopyReceiver().isEmpty()) {
                mimeMessage.setRecipients(Message.RecipientType.CC, getInternetAddress(emailInfo.getCopyReceiver()));
            }

            // 设置暗送用户
            if (emailInfo.getSecretReceiver() != null && !emailInfo.getSecretReceiver().isEmpty()) {
                mimeMessage.setRecipients(Message.RecipientType.BCC, getInternetAddress(emailInfo.getSecretReceiver()));
            }

            // 设置主题
            mimeMessage.setSubject(emailInfo.getTitle());
            Multipart multipart = new MimeMultipart();// 创建邮件的容器对象MimeMultipart对象

            // 设置邮件正文
            MimeBodyPart contentMimeBody = new MimeBodyPart();
            // Only "TEXT", in any case, gives plain text; any other value, including null, gives
            // HTML.
            String contentType = "TEXT".equalsIgnoreCase(emailInfo.getContentMimeType())
                    ? "text/plain;charset=UTF-8"
                    : "text/html;charset=UTF-8";
            contentMimeBody.setContent(emailInfo.getContent(), contentType);

            // The body is always the first part, and attachments follow in list order.
            multipart.addBodyPart(contentMimeBody);

            // 判断邮件是否带附件
            if (isAttachment(emailInfo)) {

                // Reached only when the names list and bytes list are both non-empty and equal in
                // size, so index i pairs each byte array with its name.
                wrapEmailAttachments(emailInfo, multipart);

            }

            mimeMessage.setContent(multipart);

            // The sent date is stamped right before Transport.send, which connects using the
            // session properties.
            mimeMessage.setSentDate(new Date());
            // 邮件发送
            Transport.send(mimeMessage);
        } catch (Exception e) {
            // Logs the full stack trace and reports only the exception message to the caller.
            logger.error(kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
            return MessageUtils.wrapResult(e.getMessage());
        }

        return MessageUtils.wrapResult("success");
    }

    /**
     * 是否采用身份验证及安全连接协议(SSL/TLS)
     * 
     * @param mobileAppConfig 消息服务定义的高级配置项,用于服务端的API功能
     * @param props           系统邮件服务定义
     * @return 是否需要身份验证
     */
    private static boolean setAuthAndProtocol(String mobileAppConfig, final Properties props) {

        // Defaults to true: a blank option, unparsable JSON or a null parse result return true and
        // leave props untouched.
        boolean auth = Boolean.TRUE;
        if (StringUtils.isBlank(mobileAppConfig)) {
            return auth;
        }

        // 是否采用身份验证及安全连接协议
        JSONObject jsonConfig;
        try {
            jsonConfig = JSONObject.parseObject(mobileAppConfig);
        } catch (JSONException e) {
            return auth;
        }
        if (jsonConfig == null) {
            return auth;
        }

        // An explicit auth value is also written as mail.smtp.auth; when the key is absent,
        // mail.smtp.auth is left as it was.
        if (jsonConfig.getBoolean("auth") != null) {
            auth = jsonConfig.getBoolean("auth");
            props.setProperty("mail.smtp.auth", String.valueOf(auth));
        }
        String smtpProtocol = jsonConfig.getString("smtpProtocol");
        // "ssl" enables implicit SSL, "tls" enables STARTTLS and "all" enables both; any other or
        // missing value removes all three keys. For example, {"auth":false,"smtpProtocol":"TLS"}
        // sets starttls to true and returns false.
        if ("ssl".equalsIgnoreCase(smtpProtocol)) {
            // 采用ssl连接
            props.setProperty("mail.smtp.ssl.enable", "true");
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        } else if ("tls".equalsIgnoreCase(smtpProtocol)) {
            // 采用tls连接
            props.setProperty("mail.smtp.starttls.enable", "true");
        } else if ("all".equalsIgnoreCase(smtpProtocol)) {
            // 兼容tls和ssl连接
            props.setProperty("mail.smtp.starttls.enable", "true");
            props.setProperty("mail.smtp.ssl.enable", "true");
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
        } else {
            // 默认不使用ssl/tls，删除相关配置
            props.remove("mail.smtp.ssl.enable");
            props.remove("mail.smtp.socketFactory.class");
            props.remove("mail.smtp.starttls.enable");
        }

        return auth;
    }

    /**
     * Expects config shaped like {"mailSmtpProps":{"addProps":{...},"deleteProps":[...]}}.
     * Additions run before deletions, so a key listed in both ends up removed. Any exception is
     * logged as a warning and skips the remaining steps.
     */
    private static void wrapProps(String config, Properties props, Session session) {
        try {
            if (StringUtils.isBlank(config)) {
                return;
            }

            // 解析配置
            JSONObject jsonConfig = JSONObject.parseObject(config);
            if (jsonConfig == null) {
                return;
            }

            // 获取邮件配置项
            JSONObject jsonProps = jsonConfig.getJSONObject("mailSmtpProps");
            if (jsonProps == null) {
                return;
            }

            // 追加props
            JSONObject addProps = jsonProps.getJSONObject("addProps");
            if (addProps != null) {
                Set<Map.Entry<String, Object>> entrySet = addProps.entrySet();
                for (Map.Entry<String, Object> entry : entrySet) {
                    // session.debug is not a mail property; its value must be a JSON boolean and
                    // is applied straight to the session.
                    if ("session.debug".equalsIgnoreCase(entry.getKey())) {
                        session.setDebug((Boolean)entry.getValue());
                    } else {
                        // Values are stored as strings via getString, so a numeric 25000 becomes
                        // "25000".
                        props.setProperty(entry.getKey(), addProps.getString(entry.getKey()));
                    }
                }
            }

            // 删除props
            JSONArray deleteProps = jsonProps.getJSONArray("deleteProps");
            if (deleteProps != null) {
                for (int i = 0; i < deleteProps.size(); i++) {
                    props.remove(deleteProps.get(i));
                }
            }

        } catch (Exception e) {
            logger.warn("wrapProps is error");
        }

    }

    /**
     * 设置邮件的附件
     * 
     * @param emailInfo
     * @param multipart
     * @throws UnsupportedEncodingException
     * @throws MessagingException
     */
    private static void wrapEmailAttachments(EmailInfo emailInfo, Multipart multipart)
            throws UnsupportedEncodingException, MessagingException {
        List<byte[]> attachments = emailInfo.getAttachments();
        List<String> attachmentNames = emailInfo.getAttachmentNames();
        // When the attachments are beyond the limit, none of them are added and the mail still
        // goes out with the body alone.
        if (kd.bos.message.utils.MessageUtils.isAttachmentBeyondLimit(attachments)) {
            logger.debug("sendEmail--attachment size beyond limit");
            return;
        }
        for (int i = 0; i < attachments.size(); i++) {
            // 添加附件内容
            byte[] bt = attachments.get(i);
            // A null or empty byte array is skipped together with its name, since both lists share
            // index i.
            if (bt == null || bt.length == 0) {
                continue;
            }
            MimeBodyPart attachmentBody = new MimeBodyPart();
            DataHandler dataHandler =
                new DataHandler(new ByteArrayDataSource(bt, "application/octet-stream"));
            attachmentBody.setDataHandler(dataHandler);
            // 设置附件的标题
            attachmentBody.setFileName(MimeUtility.encodeText(attachmentNames.get(i)));
            multipart.addBodyPart(attachmentBody);
        }
    }

    /**
     * 判断是否含有附件
     * 
     * @param emailInfo
     * @return
     */
    private static boolean isAttachment(EmailInfo emailInfo) {
        // True only when both lists are non-null, non-empty and the same size. For example, 2
        // names and 3 byte arrays give false, and the mail is sent without attachments.
        boolean isAttachment = false;
        List<byte[]> attachments = emailInfo.getAttachments();
        List<String> attachmentNames = emailInfo.getAttachmentNames();
        if (attachmentNames != null && !attachmentNames.isEmpty() && attachments != null && !attachments.isEmpty()) {
            if (attachmentNames.size() == attachments.size()) {
                isAttachment = true;
            }
        }
        return isAttachment;
    }

    /**
     * 获取邮件地址InternetAddress
     * 
     * @param userAddress
     * @return
     * @throws AddressException
     */
    private static InternetAddress[] getInternetAddress(List<String> userAddress) throws AddressException {
        Set<String> addresses = new LinkedHashSet<String>();
        for (String ua : userAddress) {
            if (StringUtils.isNotBlank(ua)) {
                addresses.add(ua);
            }
        }
        // Stays null when every entry is blank; a malformed address makes the InternetAddress
        // constructor throw an AddressException, which sendEmail catches.
        InternetAddress[] ia = null;
        if (!addresses.isEmpty()) {
            int i = 0;
            ia = new InternetAddress[addresses.size()];
            for (String address : addresses) {
                ia[i++] = new InternetAddress(address);
            }
        }
        return ia;
    }

    /**
     * 获取附件的二进制
     * 
     * @param attachmentWebUrls
     * @return
     */
    private static List<byte[]> getEmailAttachementByte(List<String> attachmentWebUrls) {
        // Downloads each URL in order. The first failure ends the loop and returns the bytes
        // fetched so far, so the result can be shorter than the URL list.
        List<byte[]> attachments = new ArrayList<byte[]>();
        try {
            for (String path : attachmentWebUrls) {
                attachments.add(getDataByte(path));
            }

        } catch (Exception e) {
            logger.warn("sendEmail--get attachment byte data error by attachmentWebUrls");
        }
        return attachments;
    }

    /**
     * Opens an HTTP connection with 5-second connect and read timeouts. The stream is closed in
     * finally, and a read failure is logged and yields null.
     */
    private static byte[] getDataByte(String path) throws IOException {
        URL url = new URL(path);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoInput(true);
        conn.setReadTimeout(5000);
        conn.setConnectTimeout(5000);
        conn.connect();
        InputStream is = conn.getInputStream();
        byte[] bt = null;
        try {
            bt = input2byte(is);
        } catch (Exception e) {
            logger.error(e.getMessage());
            return bt;
        } finally {
            is.close();
        }
        return bt;

    }

    /**
     * 将二进制数据读入到字节数组流中
     * 
     * @param inStream
     * @return
     * @throws IOException
     */
    private static byte[] input2byte(InputStream inStream) throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int rc = 0;
        // Copies 1024-byte chunks until read returns -1 at end of stream, or 0.
        while ((rc = inStream.read(buff, 0, 1024)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        byte[] in2b = swapStream.toByteArray();
        return in2b;
    }

    /**
     * 这里获取动态修改邮件配置的有效性
     *
     * @param config 后台配置信息
     * @return 配置信息对应的实体bean[ChannelRuntimeConfig]
     */
    private static ChannelRuntimeConfig getEmailRuntimeConfig(String config, EmailInfo emailInfo) {
        // Returns null when config is blank, when it does not parse to an object, when the
        // dynamicModifyConfig flag is absent or false, or on any error. The flag must be a JSON
        // boolean, because any other type fails the cast and returns null after logging.
        try {
            if (StringUtils.isBlank(config)) {
                return null;
            }
            JSONObject jc = JSONObject.parseObject(config);
            if (jc == null) {
                return null;
            }

            if (jc.get("dynamicModifyConfig") == null || (!(Boolean)jc.get("dynamicModifyConfig"))) {
                return null;
            }

            String dynamicConfigClass = "kd.bos.message.service.handler.config.DyanmicChannelConfig";
            // The class is created by its fixed name through its no-arg constructor and is then
            // given the email's params to build the runtime sender settings.
            DyanmicChannelConfig dyanmicChannelConfig = (DyanmicChannelConfig)Class
                .forName(dynamicConfigClass).newInstance();

            return dyanmicChannelConfig.getChannelRuntimeConfig(emailInfo.getParams());
        } catch (Exception e) {
            logger.error(String.format("getRuntimeEmailConfig is error [%s]", e.getMessage()));
            return null;
        }
    }
}
