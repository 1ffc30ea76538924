/*
 * Drives the public enterprise-WeChat message handler against a local loopback gateway and checks
 * what that gateway records. setUp points the config-center value for KEY at the loopback server
 * URL, registers a channel under "kingdee_sky" with an agent id and a mobile-app config JSON, and
 * empties the token cache. Each test then calls sendMessage or dealMessage and reads the gateway's
 * recorded notices, its per-bizId card button states and its token fetch counter. tearDown stops
 * the server and clears the channel and the token cache, so no test sees another test's token or
 * channel.
 */
package kd.bos.message.service.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import loopback.LoopbackServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WeixinqyPublicHandlerTest {

    /**
     * Config-center key whose value the handler is expected to use as the gateway base URL.
     */
    private static final String KEY = "msg.kingdee_sky.domain";

    private LoopbackServer server;

    private MsgChannelInfo channel;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        // Deleting any earlier row first leaves exactly one row for KEY, so the handler resolves
        // the URL of this test's server and not one left by an earlier run.
        QFilter[] byKey = { new QFilter("key", "=", KEY) };
        DeleteServiceHelper.delete("wf_confcenter", byKey);
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("wf_confcenter");
        row.set("key", KEY);
        row.set("value", server.url("/lightservice"));
        SaveServiceHelper.save(new DynamicObject[] { row });
        channel = new MsgChannelInfo();
        channel.setAgentid("app1");
        channel.setMobileappconfig("{\"eid\":\"e1\",\"accountId\":\"a1\",\"secret\":\"s1\"}");
        // The handler finds its channel under this name; tearDown and stopsWithoutChannelOrToken
        // remove it by storing null.
        MsgServiceCache.putMsgChannel("kingdee_sky", channel);
        // Storing a null token with a zero lifetime forces the first send to fetch a token, which
        // the tokenFetches assertions then count.
        MsgServiceCacheHelper.putWxqyPublicTokenCache(null, 0);
    }

    @After
    public void tearDown() {
        server.stop();
        MsgServiceCache.putMsgChannel("kingdee_sky", null);
        MsgServiceCacheHelper.putWxqyPublicTokenCache(null, 0);
    }

    private static WeixinqyMessageInfo message(boolean link, String type, Map<String, Object> params) {
        WeixinqyMessageInfo info = new WeixinqyMessageInfo();
        info.setMsgId(String.valueOf(DBServiceHelper.genGlobalLongId()));
        info.setUserIds("u1");
        info.setTitle("Leave request");
        info.setContent("Please approve");
        info.setLinkMsg(link);
        info.setMsgType(type);
        info.setParams(params);
        return info;
    }

    /**
     * Returns the content object of the most recently recorded notice, and throws if no notice has
     * been recorded yet.
     */
    private JSONObject lastContent() {
        return server.gateway.notices.get(server.gateway.notices.size() - 1).getJSONObject("content");
    }

    @Test
    public void sendsTodoCardAndFetchesTokenOnce() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", "77");
        WeixinqyMessageInfo info = message(true, "todo", params);
        String domain = UrlService.getDomainContextUrl();
        // Expected rewrite of this URL: the domain prefix is stripped, formId, appId and pCaption
        // are dropped, id=5 and mb_formId=m1 are kept, and device=mob&ado=view is appended, giving
        // the query on the next assertion block.
        info.setMsgUrl(domain + "/index.html?formId=wf_msg&appId=wf&id=5&pCaption=x&mb_formId=m1");

        Map<String, Object> result = WeixinqyPublicHandler.sendMessage(info);

        assertEquals("success", result.get("description"));
        assertEquals(info.getMsgId(), result.get("msgid"));
        JSONObject notice = server.gateway.notices.get(0);
        // With a uid param the bizId is the message id followed by "77"; without it the tests
        // expect the message id followed by the user ids, as in "u1".
        String bizId = info.getMsgId() + "77";
        assertEquals(bizId, notice.getString("bizId"));
        assertEquals("u1", notice.getString("toUser"));
        JSONObject content = notice.getJSONObject("content");
        assertEquals(5, content.getIntValue("msgType"));
        assertEquals("Please approve", content.getString("content"));
        assertEquals("todoBtn", content.getJSONObject("option").getJSONArray("cardButton").getJSONObject(0).get("key"));
        assertEquals("handledBtn", content.getJSONObject("option").getJSONArray("cardButton").getJSONObject(1).get("key"));
        String query = "index.html?id=5&mb_formId=m1&device=mob&ado=view";
        JSONObject link = content.getJSONObject("link");
        assertEquals(query, link.getString("query"));
        // The link parameter is the Base64 of domain + "/" + query, so a decode must give back the
        // full absolute URL.
        assertEquals(domain + "/" + query, new String(Base64.getDecoder().decode(link.getString("parameter"))));
        assertEquals("todoBtn", server.gateway.cardButtons.get(bizId));

        // A second send reuses the cached token: two notices are recorded but only one token
        // fetch.
        info.setMsgUrl(domain + "/index.html?id=6");
        assertEquals("success", WeixinqyPublicHandler.sendMessage(info).get("description"));
        assertEquals(2, server.gateway.notices.size());
        assertEquals(1, server.gateway.tokenFetches);
    }

    @Test
    public void dealMessageMarksCardHandled() {
        WeixinqyMessageInfo info = message(true, "todo", null);
        info.setMsgUrl(UrlService.getDomainContextUrl() + "/index.html?id=5");
        WeixinqyPublicHandler.sendMessage(info);

        Map<String, Object> result = WeixinqyPublicHandler.dealMessage(info);

        assertEquals("success", result.get("description"));
        assertEquals("handledBtn", server.gateway.cardButtons.get(info.getMsgId() + "u1"));
    }

    @Test
    public void sendRules() {
        // a non-todo link message under the params domain: read buttons, bizId by user ids
        Map<String, Object> params = new HashMap<>();
        params.put("domain", "http://host.test/app");
        WeixinqyMessageInfo info = message(true, "notice", params);
        info.setMsgUrl("http://host.test/app/m.html?appId=a&id=9");
        assertEquals("success", WeixinqyPublicHandler.sendMessage(info).get("description"));
        assertEquals("m.html?id=9&device=mob&ado=view", lastContent().getJSONObject("link").getString("query"));
        assertEquals("unreadBtn", server.gateway.cardButtons.get(info.getMsgId() + "u1"));

        // a plain message goes as msgType 1 without a link
        WeixinqyMessageInfo plain = message(false, null, null);
        assertEquals("success", WeixinqyPublicHandler.sendMessage(plain).get("description"));
        assertEquals(1, lastContent().getIntValue("msgType"));
        assertEquals(null, lastContent().get("link"));
        assertEquals(plain.getMsgId() + "u1", lastContent().getString("bizId"));

        // a token the gateway never issued: the send is refused, with its error code and message
        MsgServiceCacheHelper.putWxqyPublicTokenCache("forged", 60);
        String refused = (String) WeixinqyPublicHandler.sendMessage(message(false, null, null)).get("description");
        assertEquals("推送企业微信消息失败：“10401”，“invalid access token”。", refused);
        assertEquals(2, server.gateway.notices.size());
    }

    @Test
    public void stopsWithoutChannelOrToken() {
        String stopped = "accessToken is null, send messsgae is terminated";
        // A blank secret means no token can be obtained, so the send stops with the stopped
        // description before any notice is recorded.
        channel.setMobileappconfig("{\"eid\":\"e1\",\"accountId\":\"a1\",\"secret\":\" \"}");
        assertEquals(stopped, WeixinqyPublicHandler.sendMessage(message(false, null, null)).get("description"));
        // Even with a valid-looking token cached, a null mobile config still stops both send and
        // deal; the assertions show no token fetch and no notice.
        channel.setMobileappconfig(null);
        MsgServiceCacheHelper.putWxqyPublicTokenCache("cached", 60);
        assertEquals(stopped, WeixinqyPublicHandler.sendMessage(message(false, null, null)).get("description"));
        assertEquals(stopped, WeixinqyPublicHandler.dealMessage(message(true, "todo", null)).get("description"));
        assertEquals(0, server.gateway.tokenFetches);
        assertTrue(server.gateway.notices.isEmpty());

        // With no channel registered at all, both calls return the "not configured" description
        // instead of the stopped one.
        MsgServiceCache.putMsgChannel("kingdee_sky", null);
        String none = "未配置企业微信服务，请前往“公共设置>消息设置”检查。";
        assertEquals(none, WeixinqyPublicHandler.sendMessage(message(false, null, null)).get("description"));
        assertEquals(none, WeixinqyPublicHandler.dealMessage(message(true, "todo", null)).get("description"));
    }
}
