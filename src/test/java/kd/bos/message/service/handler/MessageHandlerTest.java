/*
 * Tests MessageHandler.sendShortMessage against a loopback HTTP server that records each SMS
 * request it receives. setUp starts a new server, fills the request context with zh_CN and caches
 * an "sms" channel aimed at the server's platform path, with a signature per language. Each test
 * then changes that same channel object. Checks cover platform requests split by country code with
 * their store rows, the weigoutong provider, and channels refused before any request or row is
 * made.
 */
package kd.bos.message.service.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.tenant.TenantInfo;
import loopback.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MessageHandlerTest {

    private LoopbackServer server;

    private MsgChannelInfo channel;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        TenantInfo tenant = new TenantInfo();
        tenant.setName("tenant");
        RequestContext.get().setTenantInfo(tenant);
        RequestContext.get().setAccountId("100");
        // The context language picks the zh_CN signature out of the channel's mobile-app config.
        RequestContext.get().setLang(Lang.zh_CN);
        channel = new MsgChannelInfo();
        channel.setSmsapiurl(server.url("/sms"));
        channel.setSmscode("10725");
        channel.setClientid("client");
        channel.setClientsecret("secret");
        channel.setMobileappconfig("{\"signature\": {\"zh_CN\": \"签名\", \"en_US\": \"Other\"}}");
        MsgServiceCache.putMsgChannel("sms", channel);
    }

    @After
    public void tearDown() {
        // Drops the channel and stops the server, so each test starts with an empty cache and
        // fresh recordings.
        MsgServiceCache.putMsgChannel("sms", null);
        server.stop();
    }

    private static ShortMessageInfo message(String... phones) {
        ShortMessageInfo info = new ShortMessageInfo();
        info.setMessageId(DBServiceHelper.genGlobalLongId());
        info.setPhone(Arrays.asList(phones));
        info.setMessage("hello");
        return info;
    }

    /**
     * Finds the wf_smsinfo rows written for one message through its messageid.
     */
    private static DynamicObject[] rows(ShortMessageInfo info) {
        return BusinessDataServiceHelper.load("wf_smsinfo", "id",
                new QFilter[] { new QFilter("messageid", "=", info.getMessageId()) });
    }

    private static Object send(ShortMessageInfo info) {
        return MessageHandler.sendShortMessage(info).get("description");
    }

    @Test
    public void sendsOneSignedRequestPerCountryCodeAndRecordsEachNumber() {
        // smsSalt is a static setting, so this value stays in place for later tests in the same
        // JVM.
        MessageServiceProperties.smsSalt = "salt";
        // A code-dash prefix splits off the country code: "1-5550100" goes out as 5550100 under
        // code 1 and the two plain numbers under 86, giving two requests.
        ShortMessageInfo info = message("13800000001", "1-5550100", "13800000002");
        // A 1950-char text is sent whole in content, while each stored row keeps only its first
        // 1899 chars.
        String text = "x".repeat(1950);
        info.setMessage(text);
        Map<String, Object> users = new HashMap<>();
        users.put("13800000001", 11L);
        // The user map is keyed by the bare number, without the "1-" prefix, and that still finds
        // user 12.
        users.put("5550100", 12L);
        users.put("13800000002", 13L);
        info.setUseridAndPhone(users);

        assertEquals("success", send(info));

        // Requests may arrive in either order, so they are indexed by country_code.
        Map<String, JSONObject> byCode = new HashMap<>();
        for (JSONObject request : server.sms.platform) {
            byCode.put(request.getString("country_code"), request);
        }
        assertEquals(2, server.sms.platform.size());
        assertEquals(Arrays.asList("13800000001", "13800000002"), byCode.get("86").get("phones"));
        assertEquals(Arrays.asList("5550100"), byCode.get("1").get("phones"));
        for (JSONObject request : byCode.values()) {
            assertEquals("签名", request.getString("signature"));
            assertEquals("10725", request.getString("smscode"));
            assertEquals(Arrays.asList(text), request.get("content"));
        }

        DynamicObject[] rows = rows(info);
        // Three rows, one per number across both requests, each with state 0, its own non-zero
        // smsid and the user id of its number.
        assertEquals(3, rows.length);
        Set<Object> userIds = new HashSet<>();
        Set<Long> smsIds = new HashSet<>();
        for (DynamicObject row : rows) {
            userIds.add(row.get("userId"));
            smsIds.add(row.getLong("smsid"));
            assertEquals(0, row.getInt("state"));
            assertEquals(text.substring(0, 1899), row.getString("content"));
        }
        assertEquals(new HashSet<>(Arrays.asList(11L, 12L, 13L)), userIds);
        assertEquals(3, smsIds.size());
        assertTrue(!smsIds.contains(0L));
    }

    @Test
    public void sendsThroughWeiGouTongInOnePost() {
        // Switching the provider on the cached channel object sends through the weigoutong path
        // with its own account, password and ext number.
        channel.setSmsProvider("weigoutong");
        channel.setWeiGouTongSmsApiUrl(server.url("/weigoutong"));
        channel.setWeiGouTongClientId("account");
        channel.setWeiGouTongClientSecret("password");
        channel.setWeiGouTongExtNo("01");

        assertEquals("success", send(message("13800000001", "13800000002")));
        List<JSONObject> sent = server.sms.weiGouTong;
        // The server records one entry per mobile, in the order the numbers were given, and
        // nothing reaches the platform path.
        assertEquals(2, sent.size());
        assertEquals("13800000001", sent.get(0).getString("mobile"));
        assertEquals("13800000002", sent.get(1).getString("mobile"));
        assertEquals("hello", sent.get(1).getString("content"));
        assertEquals("01", sent.get(1).getString("extno"));
        assertTrue(server.sms.platform.isEmpty());

        // An empty password brings back a JSON refusal with a non-zero status that names the
        // password, returned as the description; nothing more is recorded.
        channel.setWeiGouTongClientSecret("");
        String refused = (String) send(message("13800000003"));
        assertNotEquals(0, JSON.parseObject(refused).getIntValue("status"));
        assertTrue(refused.contains("password"));
        assertEquals(2, sent.size());
    }

    @Test
    public void refusesUnusableChannelsAndRecordsNoRejectedRequest() {
        ShortMessageInfo info = message("13800000001", "13800000002");

        // Four refusals in turn: no channel, an unknown provider, a cloudplat channel set to the
        // standard service class and vendor URL (the padding spaces still trigger that text), and
        // an empty client secret.
        MsgServiceCache.putMsgChannel("sms", null);
        assertTrue(((String) send(info)).startsWith("未配置消息服务"));

        MsgServiceCache.putMsgChannel("sms", channel);
        channel.setSmsProvider("other");
        assertTrue(((String) send(info)).startsWith("It doesn't support"));

        channel.setSmsProvider("cloudplat");
        channel.setServiceclass(" " + MessageHandler.SMSSTANDERSERVICE + " ");
        channel.setSmsapiurl("https://api.vendor.example/msgsrv/sms2 ");
        assertTrue(((String) send(info)).startsWith("标准短信渠道"));

        channel.setSmsapiurl(server.url("/sms"));
        // The empty client secret stops the send before any request, so neither the server nor
        // wf_smsinfo records anything.
        channel.setClientsecret("");
        send(info);
        assertTrue(server.sms.platform.isEmpty());
        assertEquals(0, rows(info).length);
    }
}
