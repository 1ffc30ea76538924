package kd.bos.message.service.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import loopback.LoopbackServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WeixinqyHandlerTest {

    private LoopbackServer server;

    private MsgChannelInfo channel;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        channel = new MsgChannelInfo();
        channel.setCorpid("ww01");
        channel.setAgentid("1000002");
        channel.setAppsecret("secret");
        // getWeiXinQyDomain appends API paths straight onto this value, so it is the root URL with
        // its trailing slash.
        channel.setConfig("{\"domain\": \"" + server.url("/") + "\"}");
        MsgServiceCache.putMsgChannel("weixinqy", channel);
    }

    @After
    public void tearDown() {
        MsgServiceCache.putMsgChannel("weixinqy", null);
        server.stop();
    }

    private static WeixinqyMessageInfo message(String msgId, String msgType, boolean link) {
        WeixinqyMessageInfo info = new WeixinqyMessageInfo();
        info.setMsgId(msgId);
        info.setMsgType(msgType);
        info.setLinkMsg(link);
        info.setUserIds("zhangsan");
        info.setTitle("Leave request");
        info.setContent("Please approve");
        info.setMsgUrl("http://host/ierp/m.html?appId=wf&formId=wf_form&pCaption=Leave&id=5");
        // The uid param is joined to the msgId to form the card's task_id: msgId 100 with uid 7
        // gives 1007.
        info.setParams(Collections.singletonMap("uid", "7"));
        return info;
    }

    private JSONObject sent(int i) {
        return server.weixinqy.messages.get(i);
    }

    @Test
    public void sendMessageSendsTaskCard() throws Exception {
        Map<String, Object> result = WeixinqyHandler.sendMessage(message("100", "todo", true));

        assertEquals("success", result.get("description"));
        // msgid in the result echoes the message's own msgId.
        assertEquals("100", result.get("msgid"));
        assertEquals(1, server.weixinqy.messages.size());
        assertEquals("taskcard", sent(0).getString("msgtype"));
        assertEquals("zhangsan", sent(0).getString("touser"));
        JSONObject card = sent(0).getJSONObject("taskcard");
        assertEquals("1007", card.getString("task_id"));
        assertEquals("todoBtn", card.getJSONArray("btn").getJSONObject(0).getString("key"));
        assertEquals("handledBtn", card.getJSONArray("btn").getJSONObject(1).getString("key"));
        // The link keeps id=5 and drops appId, formId and pCaption. It adds apptype, corpid ww01
        // and agentid 1000002 ahead of id and appends device=mob, then is URL-encoded into an
        // OAuth authorize URL with the corp id as appid.
        String link = "http://host/ierp/m.html?apptype=wxqyh&corpid=ww01&agentid=1000002&id=5&device=mob";
        assertEquals("https://open.weixin.qq.com/connect/oauth2/authorize?appid=ww01&redirect_uri="
                + URLEncoder.encode(link, StandardCharsets.UTF_8.name())
                + "&response_type=code&scope=snsapi_base&state=STATE#wechat_redirect", card.getString("url"));
        assertEquals("todoBtn", server.weixinqy.clickedKeys.get("1007"));
    }

    @Test
    public void dealTodoMarksCardHandled() {
        WeixinqyHandler.sendMessage(message("100", "todo", true));

        // A second message with the same msgId and uid gives the same task_id 1007, so dealTodo
        // updates the card sent above to its handled button.
        Map<String, Object> result = WeixinqyHandler.dealTodo(message("100", "todo", true));

        assertEquals("success", result.get("description"));
        assertEquals("handledBtn", server.weixinqy.clickedKeys.get("1007"));
    }

    @Test
    public void channelAndTokenRules() {
        String token = "accessToken is null, send messsgae is terminated";
        // An empty app secret yields no access token, and both calls stop with the same text
        // before sending anything.
        channel.setAppsecret("");
        assertEquals(token, WeixinqyHandler.sendMessage(message("200", "todo", true)).get("description"));
        assertEquals(token, WeixinqyHandler.dealTodo(message("200", "todo", true)).get("description"));
        assertTrue(server.weixinqy.messages.isEmpty());

        // With no channel cached, both calls return the not-configured text.
        MsgServiceCache.putMsgChannel("weixinqy", null);
        String none = "未配置企业微信服务，请前往“公共设置>消息设置”检查。";
        assertEquals(none, WeixinqyHandler.sendMessage(message("201", "todo", true)).get("description"));
        assertEquals(none, WeixinqyHandler.dealTodo(message("201", "todo", true)).get("description"));
    }

    @Test
    public void messageKinds() {
        // Without a link the message goes as plain text carrying the content, and no card is
        // created.
        Map<String, Object> text = WeixinqyHandler.sendMessage(message("300", "message", false));
        assertEquals("success", text.get("description"));
        assertEquals("300", text.get("msgid"));
        assertTrue(server.weixinqy.clickedKeys.isEmpty());
        assertEquals("text", sent(0).getString("msgtype"));
        assertEquals("Please approve", sent(0).getJSONObject("text").getString("content"));

        WeixinqyMessageInfo read = message("301", "message", true);
        // With no params the task_id falls back to msgId followed by the user ids (301 and
        // zhangsan), and a message of type "message" gets unread/read buttons.
        read.setParams(null);
        WeixinqyHandler.sendMessage(read);
        JSONObject card = sent(1).getJSONObject("taskcard");
        assertEquals("301zhangsan", card.getString("task_id"));
        assertEquals("unreadBtn", card.getJSONArray("btn").getJSONObject(0).getString("key"));
        assertEquals("readBtn", card.getJSONArray("btn").getJSONObject(1).getString("key"));
        assertEquals("unreadBtn", server.weixinqy.clickedKeys.get("301zhangsan"));
        WeixinqyHandler.dealTodo(read);
        assertEquals("readBtn", server.weixinqy.clickedKeys.get("301zhangsan"));

        // msgType in the config switches linked messages to a textcard. domain must stay in this
        // JSON, otherwise getWeiXinQyDomain falls back to the public API domain.
        channel.setConfig("{\"domain\": \"" + server.url("/") + "\", \"msgType\": \"textcard\"}");
        assertEquals("success", WeixinqyHandler.sendMessage(message("302", "todo", true)).get("description"));
        assertEquals("textcard", sent(2).getString("msgtype"));
        assertEquals("Leave request", sent(2).getJSONObject("textcard").getString("title"));
    }

    @Test
    public void updateOfUnknownCardFails() {
        // No card 4007 was sent in this test, so the server rejects the update and the handler
        // returns its failure text with the server's errmsg.
        Map<String, Object> result = WeixinqyHandler.dealTodo(message("400", "todo", true));

        assertEquals("推送企业微信消息失败，原因：unknown task_id 4007。", result.get("description"));
    }
}
