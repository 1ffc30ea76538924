import com.alibaba.fastjson.JSONObject;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.handler.EmailHandler;
import kd.bos.message.service.handler.MessageHandler;
import kd.bos.message.service.handler.WeixinqyHandler;
import kd.bos.message.service.handler.WeixinqyPublicHandler;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tenant.TenantInfo;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import loopback.LoopbackServer;

/**
 * Does the host's part: sets up the request context, starts GreenMail and the loopback server on
 * 127.0.0.1, registers the channels and store rows that point at them, calls each job once and
 * prints its result and the records it made.
 */
public class MessageServiceExample {

    public static void main(String[] args) throws Exception {
        // The tenant, account and trace id are set on RequestContext first, ahead of every store
        // and handler call below.
        TenantInfo tenant = new TenantInfo();
        tenant.setName("demo");
        RequestContext.get().setTenantInfo(tenant);
        RequestContext.get().setAccountId("1001");
        RequestContext.get().setTraceId("example-trace");

        // Port 0 lets GreenMail take any free port; the real port is read back from getSmtp() and
        // handed to the email channel.
        GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        greenMail.start();
        // This mailbox user must match the channel's username and password. The channel asks for
        // auth, and EmailHandlerTest shows that a wrong password refuses the send.
        greenMail.setUser("sender@example.test", "mailer", "s3cret");
        LoopbackServer server = new LoopbackServer();
        try {
            // Must run before the first send: without a cached channel the handlers return a
            // not-configured text instead of sending.
            registerChannels(greenMail.getSmtp().getPort(), server);

            EmailInfo email = new EmailInfo();
            // Two To receivers and one Cc: GreenMail stores one copy per receiver, so three copies
            // are expected, each with the same header recipients.
            email.setReceiver(Arrays.asList("alice@example.test", "bob@example.test"));
            email.setCopyReceiver(Collections.singletonList("carol@example.test"));
            email.setTitle("Monthly report");
            email.setContent("<p>The report is attached.</p>");
            // Attachment bytes and names are paired by position; EmailHandlerTest shows that no
            // attachment part is added when the two lists differ in size.
            email.setAttachments(Collections.singletonList("total;42".getBytes(StandardCharsets.UTF_8)));
            email.setAttachmentNames(Collections.singletonList("report.csv"));
            print("1 sendEmail", EmailHandler.sendEmail(email));
            // mails[0] is read without a length check, so this line relies on the send above
            // having gone out.
            MimeMessage[] mails = greenMail.getReceivedMessages();
            System.out.println("   GreenMail received " + mails.length + " copies of \"" + mails[0].getSubject()
                    + "\" to " + Arrays.toString(mails[0].getAllRecipients()));

            ShortMessageInfo sms = new ShortMessageInfo();
            sms.setMessageId(DBServiceHelper.genGlobalLongId());
            // A number written as code-dash-number goes out under that country code (1 with
            // 5550100); a plain number goes under code 86, as MessageHandlerTest checks.
            sms.setPhone(Arrays.asList("13800000001", "1-5550100"));
            sms.setMessage("Your order has shipped.");
            // Ties a phone to a user id so the wf_smsinfo row for that number carries it; the
            // second number has no entry.
            sms.getUseridAndPhone().put("13800000001", 7L);
            print("2 sendShortMessage (SMS platform)", MessageHandler.sendShortMessage(sms));
            // One wf_smsinfo row is written per number, each with its own non-zero smsid and state
            // 0 on success.
            for (DynamicObject row : BusinessDataServiceHelper.rows("wf_smsinfo").values()) {
                System.out.println("   wf_smsinfo: smsid=" + row.get("smsid") + " userId=" + row.get("userId")
                        + " state=" + row.get("state"));
            }
            // The channel object held in the cache is changed in place, so the same sms info is
            // now posted to the weigoutong path instead of the platform path.
            MsgServiceCache.getMsgChannel("sms").setSmsProvider("weigoutong");
            print("3 sendShortMessage (WeiGouTong)", MessageHandler.sendShortMessage(sms));
            System.out.println("   WeiGouTong received: " + server.sms.weiGouTong);

            WeixinqyMessageInfo todo = weixinqyMessage();
            print("4 WeixinqyHandler.sendMessage", WeixinqyHandler.sendMessage(todo));
            System.out.println("   task card: " + server.weixinqy.messages.get(0).getJSONObject("taskcard").get("task_id"));
            // The same message object is passed, so the same msgId addresses the card from step 4
            // and its clicked key moves to the handled button.
            print("5 WeixinqyHandler.dealTodo", WeixinqyHandler.dealTodo(todo));
            System.out.println("   clicked keys: " + server.weixinqy.clickedKeys);

            WeixinqyMessageInfo notice = weixinqyMessage();
            print("6 WeixinqyPublicHandler.sendMessage", WeixinqyPublicHandler.sendMessage(notice));
            System.out.println("   gateway notice: " + server.gateway.notices.get(0).getString("bizId"));
            // dealMessage gets the same message as step 6, so it acts on the notice just sent; the
            // gateway's card buttons are printed after.
            print("7 WeixinqyPublicHandler.dealMessage", WeixinqyPublicHandler.dealMessage(notice));
            System.out.println("   card buttons: " + server.gateway.cardButtons);

            runFailMessageJobs();
        } finally {
            // Runs even when a job throws, so both local servers release their ports.
            server.stop();
            greenMail.stop();
        }
    }

    /**
     * Registers the four channels the handlers look up by number and saves the gateway domain row;
     * every URL points at the local servers.
     */
    private static void registerChannels(int smtpPort, LoopbackServer server) {
        MsgChannelInfo email = new MsgChannelInfo();
        email.setSmtphost("127.0.0.1");
        email.setSmtpport(String.valueOf(smtpPort));
        email.setUsername("mailer");
        // The stored password is a fixed prefix followed by Base64 of the plain text, and that
        // plain text must equal the GreenMail user's password.
        email.setPassword("d@f*g:" + java.util.Base64.getEncoder().encodeToString("s3cret".getBytes(StandardCharsets.UTF_8)));
        email.setMobileappconfig("{\"auth\": true}");
        email.setFromaccount("sender@example.test");
        email.setFromusername("Message service");
        MsgServiceCache.putMsgChannel("email", email);

        MsgChannelInfo sms = new MsgChannelInfo();
        // Both SMS providers are filled in on one channel. The provider setting chooses which URL
        // and credentials a send uses; with none set, the platform URL is used.
        sms.setSmsapiurl(server.url("/sms"));
        sms.setSmscode("10725");
        sms.setClientid("client");
        sms.setClientsecret("secret");
        sms.setWeiGouTongSmsApiUrl(server.url("/weigoutong"));
        sms.setWeiGouTongClientId("account");
        sms.setWeiGouTongClientSecret("password");
        sms.setWeiGouTongExtNo("01");
        MsgServiceCache.putMsgChannel("sms", sms);

        MsgChannelInfo weixinqy = new MsgChannelInfo();
        // AccessTokenUtils appends API paths straight onto this domain, so the value must end with
        // a slash, which the "/" path gives.
        weixinqy.setConfig("{\"domain\": \"" + server.url("/") + "\"}");
        weixinqy.setCorpid("corp1");
        weixinqy.setAgentid("1000002");
        weixinqy.setAppsecret("secret");
        MsgServiceCache.putMsgChannel("weixinqy", weixinqy);

        MsgChannelInfo publicAccount = new MsgChannelInfo();
        publicAccount.setAgentid("app1");
        publicAccount.setMobileappconfig("{\"eid\": \"e1\", \"accountId\": \"a1\", \"secret\": \"s1\"}");
        MsgServiceCache.putMsgChannel("kingdee_sky", publicAccount);
        // The gateway address is stored as a key/value row in wf_confcenter, not as a field of the
        // channel object.
        DynamicObject domain = BusinessDataServiceHelper.newDynamicObject("wf_confcenter");
        domain.set("key", "msg.kingdee_sky.domain");
        domain.set("value", server.url("/lightservice"));
        SaveServiceHelper.save(new DynamicObject[] { domain });
    }

    private static WeixinqyMessageInfo weixinqyMessage() {
        WeixinqyMessageInfo info = new WeixinqyMessageInfo();
        info.setMsgId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        info.setUserIds("zhangsan");
        info.setTitle("Leave request");
        info.setContent("Please approve the leave request.");
        info.setLinkMsg(true);
        info.setMsgType("todo");
        // The id parameter of this URL is carried into the card's mobile link, while appId and
        // formId are dropped, as WeixinqyHandlerTest checks.
        info.setMsgUrl("http://localhost:8080/ierp/index.html?formId=wf_approvalbill&appId=wf&id=42");
        return info;
    }

    private static void runFailMessageJobs() {
        long senderId = DBServiceHelper.genGlobalLongId();
        // The sender is saved as a bos_user row first, so getSenderName has a name to find for
        // senderId.
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("id", senderId);
        user.set("name", new LocaleString("Zhang San"));
        SaveServiceHelper.save(new DynamicObject[] { user });

        MessageInfo message = new MessageInfo();
        message.setId(DBServiceHelper.genGlobalLongId());
        message.setUserIds(new ArrayList<>(Arrays.asList(senderId)));
        message.setSenderId(senderId);
        message.setTitle("Invoice overdue");
        message.setContent("Invoice 42 is overdue.");
        message.setType("notice");
        // Three channels in one notify type. wrapChannelMessage returns one copy per channel, and
        // the code below takes index 0 as the email copy and index 1 as the sms copy, following
        // this order.
        message.setNotifyType("email,sms,mcenter");
        message.setAttachment(new MessageAttachment());

        System.out.println("13 getSenderName: " + FailMessageUtil.getSenderName(message).getLocaleValue());
        List<MessageInfo> channelMessages = FailMessageUtil.wrapChannelMessage(message);
        for (MessageInfo channelMessage : channelMessages) {
            System.out.println("14 wrapChannelMessage: " + channelMessage.getNotifyType() + " channelMsgId="
                    + channelMessage.getChannelMsgId() + " attachment=" + (channelMessage.getAttachment() != null));
        }
        MessageInfo sms = channelMessages.get(1);
        // The sms copy loses its attachment and gets the phone list under the "phone" param before
        // it is stored as a failure.
        sms.setAttachment(null);
        sms.putParam("phone", new ArrayList<>(Collections.singletonList("13800000001")));
        FailMessageUtil.saveFailMessage(Collections.singletonList(sms));
        // row() loads the stored failure by the copy's channelMsgId.
        System.out.println("8 saveFailMessage: " + row(sms.getChannelMsgId()));
        System.out.println("9 getFailMessageById: " + FailMessageUtil.getFailMessageById(sms.getChannelMsgId()));
        // The resend publishes to the messagecenter_service queue; the last entry published there
        // is the one just resent.
        List<Long> resent = FailMessageUtil.batchResendFailMessage(Collections.singletonList(sms.getChannelMsgId()), null);
        System.out.println("10 batchResendFailMessage: resent " + resent);
        List<Object> published = MQFactory.getQueue("messagecenter_service");
        MessageInfo resentMessage = (MessageInfo) published.get(published.size() - 1);
        System.out.println("   published: " + resentMessage.getNotifyType() + " to users " + resentMessage.getUserIds()
                + ", title " + resentMessage.getMessageTitle());
        // Marks the resent message as failed with a reason; the row is printed again to show its
        // retry, state and reason afterwards.
        System.out.println("11 updateFailMessage: " + FailMessageUtil.updateFailMessage(resentMessage, false, "gateway timeout")
                + " -> " + row(sms.getChannelMsgId()));

        // success maps message id to channel to message. failures maps the same id, as a string,
        // to channel to an object holding the message and FAILREASON. Here sms succeeded and email
        // failed.
        Map<Long, Map<String, MessageInfo>> success = new HashMap<>();
        success.put(sms.getId(), Collections.singletonMap("sms", sms));
        JSONObject failures = new JSONObject();
        JSONObject emailFailure = new JSONObject();
        emailFailure.put("message", channelMessages.get(0));
        emailFailure.put(FailMessageUtil.FAILREASON, "mailbox full");
        JSONObject channels = new JSONObject();
        channels.put("email", emailFailure);
        failures.put(String.valueOf(sms.getId()), channels);
        FailMessageUtil.dealFailMessage(failures, success);
        // row() returns null once the sms row is gone, which is how "deleted" and "kept" are told
        // apart.
        System.out.println("12 dealFailMessage: sms row " + (row(sms.getChannelMsgId()) == null ? "deleted" : "kept"));
        for (DynamicObject row : BusinessDataServiceHelper.rows("wf_msg_failmessage").values()) {
            System.out.println("   wf_msg_failmessage: channel=" + row.get("channel") + " state=" + row.get("state")
                    + " retry=" + row.get("retry") + " reason=" + row.get("reason"));
        }
    }

    /**
     * Copies a fixed set of fields of one wf_msg_failmessage row into a map for printing; null
     * when no row has that id.
     */
    private static Map<String, Object> row(long id) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, "wf_msg_failmessage");
        if (row == null) {
            return null;
        }
        Map<String, Object> shown = new HashMap<>();
        for (String field : new String[] { "messageid", "channel", "userids", "retry", "state", "reason", "title" }) {
            shown.put(field, row.get(field));
        }
        return shown;
    }

    private static void print(String job, Map<String, Object> result) {
        System.out.println(job + ": " + result);
    }
}
