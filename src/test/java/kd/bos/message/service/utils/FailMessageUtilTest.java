/*
 * Exercises FailMessageUtil, which keeps one row per channel copy of a failed message in FAIL and
 * republishes those rows through MQ queues. saveFailMessage writes a row whose id is the message's
 * channelMsgId, updateFailMessage records each send attempt's outcome on that row, and
 * batchResendFailMessage rebuilds messages from rows and publishes them. dealFailMessage records
 * deal failures and removes the rows of channels that succeeded. setUp fixes the language and
 * trace id and empties both queues, and the helpers at the end seed rows, build messages and read
 * rows back.
 */
package kd.bos.message.service.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;
import kd.bos.message.SendMessageContext;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class FailMessageUtilTest {

    /**
     * Failure entity; failRow loads a row by the channel message id, which the assertions show is
     * the row's own id.
     */
    private static final String FAIL = "wf_msg_failmessage";

    /**
     * Queue that ordinary resends are published to; deal-failure resends go to
     * MessageBussinessPublishUtil.QUEUE instead.
     */
    private static final String QUEUE = "messagecenter_service";

    @Before
    public void setUp() {
        // With zh_CN, getLocaleValue and getFailMessageById return the Chinese text, such as "甲,乙"
        // rather than "A,B".
        RequestContext.get().setLang(Lang.zh_CN);
        // This trace id is expected to reappear in resent params and in runtimeconfig.
        RequestContext.get().setTraceId("trace-fm");
        // Both queues are cleared so that get(0) and size() see only what the current test
        // publishes.
        MQFactory.getQueue(QUEUE).clear();
        MQFactory.getQueue(MessageBussinessPublishUtil.QUEUE).clear();
    }

    @Test
    public void saveFailMessageStoresOneRowPerMessage() {
        long sender = id(), u1 = id(), u2 = id();
        put("bos_user", "id", sender, "name", ls("张三", "Zhang"));
        FormMetadataCache.register("fm_bill", ls("单据", "Bill"));
        MessageInfo a = msg(id(), "email", u1, u2);
        a.setSenderId(sender);
        a.setEntityNumber("fm_bill");
        a.setSignleEmail(true);
        Object biz = new Object();
        a.putParam("email", "a@x.test");
        a.putParam(FailMessageUtil.BIZENTITYOBJECT, biz);
        MessageInfo b = msg(id(), "sms");
        b.setMessageTitle(ls("标题", "Title"));
        FailMessageUtil.saveFailMessage(Arrays.asList(a, b));

        DynamicObject ra = failRow(a.getChannelMsgId());
        assertEquals(a.getId(), ra.get("messageid"));
        // The user ids are stored joined by commas, in list order.
        assertEquals(u1 + "," + u2, ra.get("userids"));
        // A freshly saved row starts with retry -1.
        assertEquals(-1, ra.getInt("retry"));
        assertEquals("normal", ra.get("state"));
        // The plain title "T" and content "C" set by msg become the locale values of the title and
        // channelcontent fields.
        assertEquals("T", ra.getLocaleString("title").getLocaleValue());
        assertEquals("C", ra.getLocaleString("channelcontent").getLocaleValue());
        assertEquals("Zhang", ra.getLocaleString("sendername").get("en_US"));
        assertEquals("Bill", ra.getLocaleString("entityname").get("en_US"));
        // config is JSON built from the params plus isSignleEmail; the business entity object is
        // left out of the JSON, yet assertSame shows the same instance is still on the message.
        JSONObject cfg = JSON.parseObject(ra.getString("config"));
        assertEquals("a@x.test", cfg.get("email"));
        assertEquals(true, cfg.get("isSignleEmail"));
        assertFalse(cfg.containsKey(FailMessageUtil.BIZENTITYOBJECT));
        assertSame(biz, a.getParams().get(FailMessageUtil.BIZENTITYOBJECT));
        DynamicObject rb = failRow(b.getChannelMsgId());
        assertEquals("Title", rb.getLocaleString("title").get("en_US"));
        // A message with no sender and no params gets the default sender name and a null config.
        assertEquals("系统发送", rb.getLocaleString("sendername").getLocaleValue());
        assertNull(rb.get("config"));
    }

    @Test
    public void saveFailMessageTakesNamesFromContextAndEmbedsUnsavedMessage() {
        long sender = id(), typeId = id();
        put("bos_user", "id", sender, "name", ls("用户", "User"));
        put("msg_type", "id", typeId, "number", "fm_t8", "name", ls("类", "Kind"));
        SendMessageContext ctx = new SendMessageContext();
        // This mapped name is 150 characters long; the row keeps only the first 100 (checked
        // below), while "Boss" in en_US is kept whole.
        ctx.getSenderMapping().put(sender, ls(String.join("", Collections.nCopies(150, "n")), "Boss"));
        MainEntityType entity = new MainEntityType();
        entity.setDisplayName(ls("实体", "Entity"));
        ctx.getEntityMapping().put("fm_ctx", entity);
        MessageInfo m = msg(id(), "email", id());
        m.setSenderId(sender);
        m.setEntityNumber("fm_ctx");
        m.setType("fm_t8");
        m.setMessageTag(ls("标签", "Tag"));
        // With NOSAVEMESSAGE set, the whole message is embedded in config under "messageInfo": the
        // sender as a string and the type number "fm_t8" resolved to its msg_type id.
        m.putParam(FailMessageUtil.NOSAVEMESSAGE, true);
        FailMessageUtil.saveFailMessage(Collections.singletonList(m), ctx);

        DynamicObject row = failRow(m.getChannelMsgId());
        assertEquals(100, row.getLocaleString("sendername").getLocaleValue().length());
        assertEquals("Boss", row.getLocaleString("sendername").get("en_US"));
        assertEquals("Entity", row.getLocaleString("entityname").get("en_US"));
        JSONObject info = JSON.parseObject(row.getString("config")).getJSONObject("messageInfo");
        assertEquals(m.getId(), info.getLong("id"));
        assertEquals(String.valueOf(sender), info.get("sender"));
        assertEquals(typeId, info.getLongValue("type"));
        assertEquals("Tag", info.getJSONObject("tag").get("en_US"));
    }

    @Test
    public void getFailMessageByIdShowsNamesFromStore() {
        long u1 = id(), u2 = id(), sender = id(), typeId = id(), mid = id();
        put("bos_user", "id", u1, "name", ls("甲", "A"));
        put("bos_user", "id", u2, "name", ls("乙", "B"));
        put("bos_user", "id", sender, "name", ls("发", "S"));
        put("msg_type", "id", typeId, "number", "fm_t9", "name", ls("类型", "Type"));
        put("msg_tplscene", "id", id(), "number", "fm_scene", "name", ls("场景", "Scene"));
        put("msg_template", "id", id(), "number", "fm_tpl", "name", ls("模板", "Tpl"));
        // This stored message supplies the type, sender, tag and content shown by
        // getFailMessageById; the fail message itself has its content cleared on the next lines.
        put("wf_msg_message", "id", mid, "type", typeId, "sender", String.valueOf(sender),
                "tag", ls("标", "Tg"), "content", ls("正文", "Body"), "mobcontenturl", "http://m/9");
        FormMetadataCache.register("fm_bill9", ls("单", "Bill"));
        MessageInfo m = msg(mid, "email", u1, u2);
        m.setContent(null);
        m.setSenderId(sender);
        m.setEntityNumber("fm_bill9");
        m.setTplScene("fm_scene");
        m.setTemplateNumber("fm_tpl");
        FailMessageUtil.saveFailMessage(Collections.singletonList(m));

        // Ids are turned into zh_CN names; tpl comes back as a locale string, unlike the other
        // name fields.
        Map<String, Object> info = FailMessageUtil.getFailMessageById(m.getChannelMsgId());
        assertEquals("甲,乙", info.get("receiver").toString());
        assertEquals("类型", info.get("type"));
        assertEquals("场景", info.get("tplscene"));
        assertEquals("Tpl", ((ILocaleString) info.get("tpl")).get("en_US"));
        assertEquals("发", info.get("sendername"));
        assertEquals("单", info.get("entityname"));
        assertEquals("email", info.get("channel"));
        assertEquals("标", info.get("tag"));
        assertEquals("T", info.get("title"));
        assertEquals("正文", info.get("content"));
        assertEquals("normal", info.get("state"));
        // An id with no row gives an empty map rather than null.
        assertTrue(FailMessageUtil.getFailMessageById(id()).isEmpty());
    }

    @Test
    public void getFailMessageByIdReadsEmbeddedMessageAndRawReceivers() {
        put("msg_type", "id", id(), "number", "fm_t9b", "name", ls("嵌入", "Embedded"));
        MessageInfo m = msg(id(), "sms");
        m.setContent(String.join("", Collections.nCopies(2100, "c"))); // config past 2000 characters
        m.setType("fm_t9b");
        m.setMessageTag(ls("嵌标", "ETag"));
        m.putParam(FailMessageUtil.NOSAVEMESSAGE, true);
        // The phone param is expected back as "param", and the message has no user ids, so the
        // receiver is an empty string.
        m.putParam("phone", "13800000000");
        FailMessageUtil.saveFailMessage(Collections.singletonList(m));

        Map<String, Object> info = FailMessageUtil.getFailMessageById(m.getChannelMsgId());
        assertEquals("嵌入", info.get("type"));
        assertEquals("嵌标", info.get("tag"));
        assertEquals("13800000000", info.get("param"));
        assertEquals("", info.get("receiver").toString());
    }

    @Test
    public void batchResendPublishesStoredRowsWithoutUsersAlreadySent() {
        long u1 = id(), u2 = id(), u3 = id(), sender = id(), mid = id();
        put("wf_msg_message", "id", mid, "sender", String.valueOf(sender), "content", ls("正文", "Body"));
        MessageInfo m = msg(mid, "email", u1, u2, u3);
        m.setMessageTitle(ls("标题", "Title"));
        m.setSignleEmail(true);
        m.putParam("email", "x@y.test");
        FailMessageUtil.saveFailMessage(Collections.singletonList(m));
        // Recording u1 as already sent through updateFailMessage makes the later resend carry only
        // u2 and u3.
        m.putParam(FailMessageUtil.SUCCESSSENDUSER, Arrays.asList(u1));
        FailMessageUtil.updateFailMessage(m, false, "partly");

        // Returns the ids it published; here the rows are chosen by id and the message list is
        // null.
        List<Long> ids = FailMessageUtil.batchResendFailMessage(Arrays.asList(m.getChannelMsgId()), null);
        assertEquals(Arrays.asList(m.getChannelMsgId()), ids);
        List<Object> queue = MQFactory.getQueue(QUEUE);
        assertEquals(1, queue.size());
        MessageInfo r = (MessageInfo) queue.get(0);
        assertEquals(Long.valueOf(mid), r.getId());
        assertEquals(Arrays.asList(u2, u3), r.getUserIds());
        assertEquals(Long.valueOf(sender), r.getSenderId());
        assertEquals("Title", r.getMessageTitle().get("en_US"));
        assertTrue(r.isSignleEmail());
        assertEquals("x@y.test", r.getParams().get("email"));
        // The resent message carries the current trace id in its params.
        assertEquals("trace-fm", r.getParams().get("traceId"));
    }

    @Test
    public void batchResendSendsDealFailToBusinessQueueAndSavesMissingInfos() {
        long u = id();
        MessageInfo d = msg(id(), "sms", u);
        // fails builds messageId → channel → {reason, message}; for a message without a row this
        // creates a dealfail row.
        FailMessageUtil.dealFailMessage(fails(d, "no route"), null);
        long dealRow = rowsOf(d.getId())[0].getLong("id");
        // A dealfail row is published as a "dealMessage" business message with userId, messageIds
        // and channel, and nothing goes to QUEUE.
        assertEquals(Arrays.asList(dealRow), FailMessageUtil.batchResendFailMessage(Arrays.asList(dealRow), null));
        assertTrue(MQFactory.getQueue(QUEUE).isEmpty());
        MessageBussinessInfo biz = (MessageBussinessInfo) MQFactory.getQueue(MessageBussinessPublishUtil.QUEUE).get(0);
        assertEquals("dealMessage", biz.getType());
        assertEquals(u, biz.getData().get("userId"));
        assertEquals(Arrays.asList(d.getId()), biz.getData().get("messageIds"));
        assertEquals("sms", biz.getData().get("channel"));

        MessageInfo saved = msg(id(), "email", u);
        FailMessageUtil.saveFailMessage(Collections.singletonList(saved));
        MessageInfo fresh = msg(id(), "sms", u);
        // Messages given directly are published in order; "fresh" has no row yet, so a row is
        // saved for it first, and its copy lands at queue index 1 after "saved".
        List<Long> ids = FailMessageUtil.batchResendFailMessage(null, Arrays.asList(saved, fresh));
        assertEquals(Arrays.asList(saved.getChannelMsgId(), fresh.getChannelMsgId()), ids);
        assertEquals("T", failRow(fresh.getChannelMsgId()).getLocaleString("title").getLocaleValue());
        MessageInfo r = (MessageInfo) MQFactory.getQueue(QUEUE).get(1);
        assertEquals("T", r.getMessageTitle().get("en_US"));
        assertEquals("C", r.getMessageContent().get("en_US"));
    }

    @Test
    public void updateFailMessageRecordsOutcomeAndStoresAttachmentOnce() {
        long u1 = id();
        MessageInfo m = msg(id(), "email", u1, id());
        FailMessageUtil.saveFailMessage(Collections.singletonList(m));
        LocaleString title = new LocaleString();
        // A title under COMMONLANG is stored under "GLang", and the COMMONLANG key itself does not
        // appear on the row.
        title.setItem(FailMessageUtil.COMMONLANG, "通用");
        m.setMessageTitle(title);
        m.setMobContentUrl("http://m/11");
        m.putParam(FailMessageUtil.USERFILTER, "f");
        m.putParam(FailMessageUtil.SUCCESSSENDUSER, Arrays.asList(u1));
        m.setAttachment(attachment());

        // First update after save: retrysize 0, state fail with the reason, and runtimeconfig
        // holds msgUrl, traceId, userFilter and successSendUser.
        assertEquals(0, FailMessageUtil.updateFailMessage(m, false, "timeout").get("retrysize"));
        DynamicObject row = failRow(m.getChannelMsgId());
        assertEquals("fail", row.get("state"));
        assertEquals("timeout", row.get("reason"));
        assertEquals("通用", row.getLocaleString("title").get("GLang"));
        assertFalse(row.getLocaleString("title").containsKey(FailMessageUtil.COMMONLANG));
        JSONObject runtime = JSON.parseObject(row.getString("runtimeconfig"));
        assertEquals("http://m/11", runtime.get("msgUrl"));
        assertEquals("trace-fm", runtime.get("traceId"));
        assertEquals("f", runtime.get("userFilter"));
        assertEquals(u1, runtime.getJSONArray("successSendUser").getLongValue(0));
        String config = row.getString("config");
        String url = JSON.parseObject(config).getJSONArray("attachmentUrls").getString(0);
        // The attachment bytes are stored through MessageAttachmentUtils under the URL listed in
        // config's attachmentUrls.
        assertArrayEquals(bytes(), MessageAttachmentUtils.FILES.get(url));

        // A second update with a null reason raises retrysize to 1, sets state success and clears
        // the reason; config is unchanged, so the still-set attachment is not stored again.
        assertEquals(1, FailMessageUtil.updateFailMessage(m, false, null).get("retrysize"));
        row = failRow(m.getChannelMsgId());
        assertEquals("success", row.get("state"));
        assertNull(row.get("reason"));
        assertEquals(config, row.getString("config"));
    }

    @Test
    public void updateFailMessageDeletesResentRowAndItsAttachments() {
        MessageInfo m = msg(id(), "email", id());
        m.setMessageTitle(ls("标题", "Title"));
        FailMessageUtil.saveFailMessage(Collections.singletonList(m));
        m.setAttachment(attachment());
        FailMessageUtil.updateFailMessage(m, false, "x");
        // Resending restores the attachment bytes and the attachmentUrls param on the published
        // copy.
        FailMessageUtil.batchResendFailMessage(Arrays.asList(m.getChannelMsgId()), null);
        MessageInfo r = (MessageInfo) MQFactory.getQueue(QUEUE).get(0);
        assertArrayEquals(bytes(), r.getAttachment().getAttachments().get(0));
        String url = String.valueOf(((List<?>) r.getParams().get("attachmentUrls")).get(0));

        // Reporting the resent copy as successful (true) deletes the row and its stored attachment
        // file.
        FailMessageUtil.updateFailMessage(r, true, null);
        assertNull(failRow(m.getChannelMsgId()));
        assertFalse(MessageAttachmentUtils.FILES.containsKey(url));
    }

    @Test
    public void dealFailMessageDeletesRowOfSuccessfulChannel() {
        long mid = id(), u = id();
        MessageInfo e = msg(mid, "email", u), s = msg(mid, "sms", u);
        FailMessageUtil.saveFailMessage(Arrays.asList(e, s));
        Map<Long, Map<String, MessageInfo>> ok = new HashMap<>();
        ok.put(mid, Collections.singletonMap("email", e));
        // The success map is messageId → channel → message; only the email row is deleted, and the
        // sms row with the same message id stays.
        FailMessageUtil.dealFailMessage(null, ok);
        assertNull(failRow(e.getChannelMsgId()));
        assertNotNull(failRow(s.getChannelMsgId()));
    }

    @Test
    public void dealFailMessageCreatesThenUpdatesDealFailRowPerClaim() {
        long u = id();
        MessageInfo m = msg(id(), "sms", u);
        FailMessageUtil.dealFailMessage(fails(m, "r1"), null);
        DynamicObject row = rowsOf(m.getId())[0];
        assertEquals("dealfail", row.get("state"));
        assertEquals(-1, row.getInt("retry"));
        assertEquals("r1", row.get("reason"));
        assertEquals(String.valueOf(u), row.get("userids"));

        // Claim key for this message, user and channel in the deal-message cache.
        String key = MsgServiceCacheHelper.getDealMessageKey(m.getId().toString(), String.valueOf(u), "sms");
        // A second failure updates the same row instead of adding one: retry goes from -1 to 0 and
        // the reason becomes r2.
        FailMessageUtil.dealFailMessage(fails(m, "r2"), null);
        row = rowsOf(m.getId())[0];
        assertEquals(1, rowsOf(m.getId()).length);
        assertEquals(0, row.getInt("retry"));
        assertEquals("r2", row.get("reason"));

        // While the claim key is held in the cache, the third call changes nothing, so the reason
        // stays r2.
        MsgServiceCacheHelper.putDealMessageCache(key, "dealMessage"); // another handler holds the claim
        FailMessageUtil.dealFailMessage(fails(m, "r3"), null);
        MsgServiceCacheHelper.deleteCache(new String[] { key });
        assertEquals(1, rowsOf(m.getId()).length);
        assertEquals("r2", rowsOf(m.getId())[0].get("reason"));
    }

    @Test
    public void getSenderNameReadsUserRowAndKeepsItOnMessage() {
        long sender = id();
        put("bos_user", "id", sender, "name", ls("李四", "Li"));
        MessageInfo m = new MessageInfo();
        m.setSenderId(sender);
        // The name is read from bos_user, and the same instance is kept on the message.
        ILocaleString name = FailMessageUtil.getSenderName(m);
        assertEquals("Li", name.get("en_US"));
        assertSame(name, m.getMessageSenderName());
    }

    @Test
    public void getSenderNameUsesPlainNameOrOnlyTheContextMapping() {
        MessageInfo plain = new MessageInfo();
        plain.setSenderName("Ops");
        // A plain sender name is used as is.
        assertEquals("Ops", FailMessageUtil.getSenderName(plain).getLocaleValue());
        long sender = id();
        put("bos_user", "id", sender, "name", ls("王五", "Wang"));
        MessageInfo m = new MessageInfo();
        m.setSenderId(sender);
        // With a context, only its sender mapping is consulted; the mapping is empty, so the
        // default name is returned even though a bos_user row exists.
        assertEquals("系统发送", FailMessageUtil.getSenderName(m, new SendMessageContext()).getLocaleValue());
    }

    @Test
    public void wrapChannelMessageMakesOneCopyPerChannel() {
        // The channel list contains a space after the comma, yet the copies are "email" and "sms",
        // so the split names are trimmed.
        MessageInfo m = msg(id(), "email, sms", id());
        m.setAttachment(attachment());
        List<MessageInfo> copies = FailMessageUtil.wrapChannelMessage(m);
        assertEquals(2, copies.size());
        assertEquals("email", copies.get(0).getNotifyType());
        // Only the first copy keeps the attachment, and each copy gets its own new channel message
        // id.
        assertSame(m.getAttachment(), copies.get(0).getAttachment());
        assertEquals("sms", copies.get(1).getNotifyType());
        assertNull(copies.get(1).getAttachment());
        assertNotEquals(m.getChannelMsgId(), copies.get(0).getChannelMsgId());
        assertNotEquals(copies.get(0).getChannelMsgId(), copies.get(1).getChannelMsgId());
    }

    @Test
    public void wrapChannelMessageDropsMcenterAndKeepsSysnoticeForNoticesOnly() {
        // With type "normal", mcenter and sysnotice are dropped and only sms remains; with
        // "activity", sysnotice is kept as the first copy; "mcenter" alone yields no copies.
        MessageInfo m = msg(id(), "mcenter,sysnotice,sms");
        m.setType("normal");
        assertEquals(1, FailMessageUtil.wrapChannelMessage(m).size());
        m.setType("activity");
        assertEquals("sysnotice", FailMessageUtil.wrapChannelMessage(m).get(0).getNotifyType());
        m.setNotifyType("mcenter");
        assertTrue(FailMessageUtil.wrapChannelMessage(m).isEmpty());
    }

    private static long id() {
        return DBServiceHelper.genGlobalLongId();
    }

    private static LocaleString ls(String zh, String en) {
        LocaleString text = new LocaleString();
        text.setItem("zh_CN", zh);
        text.setItem("en_US", en);
        return text;
    }

    /**
     * values alternate field name and value; an odd count makes values[i + 1] throw.
     */
    private static void put(String entity, Object... values) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { row });
    }

    /**
     * Each call draws a new channel message id and uses a modifiable list, since Arrays.asList
     * alone has a fixed size; title "T" and content "C" are what the assertions expect.
     */
    private static MessageInfo msg(long messageId, String channels, Long... users) {
        MessageInfo m = new MessageInfo();
        m.setId(messageId);
        m.setChannelMsgId(id());
        m.setNotifyType(channels);
        m.setUserIds(new ArrayList<>(Arrays.asList(users)));
        m.setTitle("T");
        m.setContent("C");
        return m;
    }

    private static DynamicObject failRow(long id) {
        return BusinessDataServiceHelper.loadSingle(id, FAIL);
    }

    private static DynamicObject[] rowsOf(long messageId) {
        return BusinessDataServiceHelper.load(FAIL, "id", new QFilter[] { new QFilter("messageid", "=", messageId) });
    }

    /**
     * Builds the nested messageId → channel → {FAILREASON, message} JSON that dealFailMessage
     * reads, keyed by the message's notify type.
     */
    private static JSONObject fails(MessageInfo m, String reason) {
        JSONObject channel = new JSONObject();
        channel.put(FailMessageUtil.FAILREASON, reason);
        channel.put("message", m);
        JSONObject byChannel = new JSONObject();
        byChannel.put(m.getNotifyType(), channel);
        JSONObject all = new JSONObject();
        all.put(m.getId().toString(), byChannel);
        return all;
    }

    private static byte[] bytes() {
        return "hi".getBytes(StandardCharsets.UTF_8);
    }

    private static MessageAttachment attachment() {
        MessageAttachment attachment = new MessageAttachment();
        attachment.setAttachmentNames(new ArrayList<>(Arrays.asList("a.txt")));
        attachment.setAttachments(new ArrayList<>(Arrays.asList(bytes())));
        return attachment;
    }
}
