/*
 * Sends messages and to-do items to enterprise WeChat users through its HTTP message API, and
 * later flips the state buttons on the task cards it sent. sendMessage reads the weixinqy channel
 * from MsgServiceCache and rewrites link URLs into an OAuth2 authorize redirect. It then gets an
 * access token, posts the body built by wrapMessageBodyJson and, for task cards, calls
 * updateMessage. dealTodo reuses updateMessage alone to mark a card handled or read. Card style
 * comes from getMsgType on each call, and the task_id that ties an update to its card is built the
 * same way in both request builders, so the two must stay in step.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.utils.AccessTokenUtils;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.util.HttpClientUtils;

/**
 * All members are static and hold no per-message state; channel settings are fetched through
 * MsgServiceCache inside each call.
 */
public class WeixinqyHandler {

	private static Log logger = LogFactory.getLog(WeixinqyHandler.class);
	private static final String WEIXINQY = "weixinqy";
	/**
	 * Value of messageInfo.getMsgType() that marks a to-do; any other type is handled as a plain
	 * message with unread/read buttons.
	 */
	private static final String TODO = "todo";
	private static final String COMMON = "common";
    private static final String BTN_KEY = "key";
    private static final String BTN_NAME = "name";
    private static final String BTN_REPLACENAME = "replace_name";
    /**
     * Name of the status field in each JSON reply; both entry points treat 0 as success, and
     * sendMessage also lets 42014 pass.
     */
    private static final String ERRORCODE = "errcode";
    private static final String TASK_ID = "task_id";
    /**
     * Card styles the channel config can select; task card is used whenever the setting is absent,
     * unreadable or anything other than textcard.
     */
    private static final String WXQY_MSGTYPE_TASKCARD = "taskcard";
    private static final String WXQY_MSGTYPE_TEXTCARD = "textcard";

    /**
     * <p>
     * 发送消息，支持消息和待办两种。使用任务卡片时，发送成功后会调用更新消息卡片接口设置按钮状态。
     * 发送或更新接口返回错误时，返回包含错误原因的结果。
     * <p>
     *
     * @param messageInfo
     *                        消息以及待办信息
     * @return 返回信息Map
     */
    public static Map<String, Object> sendMessage(WeixinqyMessageInfo messageInfo){
        logger.info("WeixinqyHandler--sendMessage--推送微信消息" + messageInfo);
        MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);
        if(weixinCacheInfo == null){
            return MessageUtils.wrapResult(
                    ResManager.loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。",
                            "WeixinqyHandler_0", "bos-mservice-message"));
        }
        // Link messages get their URL rewritten before the token is fetched, so messageInfo is
        // already changed even if the send later fails; plain text messages carry no link.
        if(messageInfo.isLinkMsg())
        {
            wrapWeixinqyMessageUrl(messageInfo, weixinCacheInfo);

            logger.debug("WeixinqyHandler--sendMessage--微信消息链接：" + messageInfo.getMsgUrl());
        }

        String corpId = weixinCacheInfo.getCorpid();
        String appId = weixinCacheInfo.getAgentid();
        String appSecret = weixinCacheInfo.getAppsecret();
        Map<String, Object> rs = new HashMap<String, Object>();
        try
        {
            // The token is requested for each send with the agent id, secret and corp id of the
            // channel; a blank token stops the send before any HTTP request.
            String accessToken = AccessTokenUtils.getDinddingAccessToken(WEIXINQY, appId, appSecret, corpId);
            if (StringUtils.isBlank(accessToken)) {
                return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
            }

            JSONObject msgResult = pushMessage(messageInfo, accessToken,weixinCacheInfo);
            // Only 0 and 42014 pass; any other code, including the 101 that pushMessage sets when
            // the request itself throws, is returned together with errmsg.
            if (msgResult.getInteger(ERRORCODE) != 0
                    && msgResult.getInteger(ERRORCODE) != 42014)
            {
                return MessageUtils.wrapResult(String.format(
                        ResManager.loadKDString("推送企业微信消息失败，原因：%s。", "WeixinqyHandler_1",
                                                       "bos-mservice-message"),
                        msgResult.getString("errmsg")));
            }
            String weixinqyMsgType = getMsgType(weixinCacheInfo);
            if (messageInfo.isLinkMsg() && WXQY_MSGTYPE_TASKCARD.equalsIgnoreCase(weixinqyMsgType)){
                String taskCardType;
                if (TODO.equals(messageInfo.getMsgType())) {
                    taskCardType = "todoBtn";
                } else {
                    taskCardType = "unreadBtn";
                }
                JSONObject updateBtnResult = updateMessage(messageInfo, accessToken, weixinCacheInfo, taskCardType);
                if (updateBtnResult.getInteger(ERRORCODE) != 0
                        && updateBtnResult.getInteger(ERRORCODE) != 42014) {
                    return MessageUtils.wrapResult(String.format(
                            ResManager.loadKDString("推送企业微信消息-更新状态失败，原因：%s。", "WeixinqyHandler_6",
                                    "bos-mservice-message"),
                            updateBtnResult.getString("errmsg")));
                }
                logger.debug("sendMessage--推送企业微信消息success");
                updateMessage(messageInfo, accessToken, weixinCacheInfo, taskCardType);
            }
            // On success the map also carries the message id, which is the prefix of the card's
            // task_id.
            rs = MessageUtils.wrapResult("success");
            rs.put("msgid", messageInfo.getMsgId());
        }
        catch (Exception e)
        {
            // Exceptions thrown inside the try, for example by the token request, are returned as
            // the result message instead of being rethrown.
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * Returns textcard only when the msgType key of the channel's JSON config equals textcard
     * ignoring case; for example {"msgType":"TextCard"} gives textcard, while {"msgType":"news"},
     * an empty config or invalid JSON give taskcard.
     */
    private static String getMsgType(MsgChannelInfo weixinCacheInfo) {
        if (weixinCacheInfo == null) {
            return WXQY_MSGTYPE_TASKCARD;
        }
        String config = weixinCacheInfo.getConfig();
        if (kd.bos.message.utils.MessageUtils.isEmpty(config)) {
            return WXQY_MSGTYPE_TASKCARD;
        }
        try {
            JSONObject jsonConfig = JSONObject.parseObject(weixinCacheInfo.getConfig());
            String msgType = jsonConfig.getString("msgType");
            if (msgType == null || !WXQY_MSGTYPE_TEXTCARD.equalsIgnoreCase(msgType)) {
                return WXQY_MSGTYPE_TASKCARD;
            }
            return WXQY_MSGTYPE_TEXTCARD;
        }
        catch (Exception e) {
            // A parse failure is logged and falls back to task cards so the send can go on.
            logger.warn(String.format("getMsgType is error:[%s]", e.getMessage()));
            return WXQY_MSGTYPE_TASKCARD;
        }
    }

    /**
     * <p>
     * 调用企业微信发送消息接口。
     * <p>
     *
     * @param messageInfo
     *                        消息信息
     * @param accessToken
     *                        请求token
     * @return msgResult
     *                        获取到的returnjson结果
     */
    private static JSONObject pushMessage(WeixinqyMessageInfo messageInfo, String accessToken, MsgChannelInfo weixinCacheInfo)
    {
        // The URL is the domain from AccessTokenUtils followed directly by the send path, with the
        // token as query parameter, so the domain must end with a slash to form a valid path.
        StringBuilder url = new StringBuilder();
        String domain = AccessTokenUtils.getWeiXinQyDomain(weixinCacheInfo);
        logger.info("pushMessage domain:"+domain);
        url.append(domain).append("cgi-bin/message/send?access_token=");
        url.append(accessToken);
        Map<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/json;charset=UTF-8");
        header.put("Content-Type", "application/json;charset=UTF-8");

        JSONObject messageBody = wrapMessageBodyJson(messageInfo,weixinCacheInfo);
        String result = "";
        JSONObject msgResult = new JSONObject();
        try
        {
            // Network or parse errors become a reply-shaped object with errcode "101" and the
            // exception text, so callers handle transport failures the same way as API errors.
            result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
            msgResult = JSONObject.parseObject(result);
        }
        catch (Exception e)
        {
            logger.warn("pushMessage--take exception by user weixin sendMessage api, msg:" + e.getMessage());
            msgResult.put(ERRORCODE, "101");
            msgResult.put("errmsg", e.getMessage());
        }
        return msgResult;
    }

    /**
     * <p>
     * 构造发送消息--链接消息按配置生成任务卡片或文本卡片，否则生成文本消息。
     * <p>
     *
     * @param messageInfo
     *                        消息信息
     * @return messageBody
     *                        json结果
     */
    private static JSONObject wrapMessageBodyJson(WeixinqyMessageInfo messageInfo,MsgChannelInfo weixinCacheInfo){
        // touser is the user id string as given; the same string also feeds task_id and the
        // userids list in updateMessage.
        JSONObject messageBody = new JSONObject();
        messageBody.put("touser", messageInfo.getUserIds());
        logger.info(String.format("wxqy-u-%s",messageInfo.getUserIds()));
        // agentid is sent as a number here, so a non-numeric agent id throws
        // NumberFormatException, which the try in sendMessage catches.
        messageBody.put("agentid", Long.valueOf(weixinCacheInfo.getAgentid()));
        messageBody.put("enable_id_trans", "0");
        if (messageInfo.isLinkMsg()) {
            JSONObject textBody = new JSONObject();
            textBody.put("title", messageInfo.getTitle());
            textBody.put("description", messageInfo.getContent());
            textBody.put("url",messageInfo.getMsgUrl());
            String weixinqyMsgType = getMsgType(weixinCacheInfo);
            if (WXQY_MSGTYPE_TASKCARD.equalsIgnoreCase(weixinqyMsgType)) {
                // task_id is msgId followed by the uid param when it is present, otherwise by the
                // user ids; msgId 123 with uid u9 gives 123u9. updateMessage builds it the same
                // way, and an update only reaches this card when both agree.
                if(messageInfo.getParams() != null && StringUtils.isNotBlank(messageInfo.getParams().get("uid")))
                {
                    textBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getParams().get("uid"));
                }
                else
                {
                    textBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getUserIds());
                }
                // The button set depends on whether the message is a to-do; its keys are the
                // values later sent as clicked_key.
                JSONArray btnBody = buildTaskCardBody(messageInfo.getMsgType());
                textBody.put("btn", btnBody);
                messageBody.put("taskcard", textBody);
                messageBody.put("msgtype", WXQY_MSGTYPE_TASKCARD);
            }
            else if (WXQY_MSGTYPE_TEXTCARD.equalsIgnoreCase(weixinqyMsgType)) {
                textBody.put("btntxt", ResManager.loadKDString("详情",
                        "WeixinqyHandler_2", "bos-mservice-message"));
                messageBody.put("textcard", textBody);
                messageBody.put("msgtype", WXQY_MSGTYPE_TEXTCARD);
            }
        }
        else {
            // Non-link messages are sent as plain text with the content only; title and URL are
            // not used.
            JSONObject textBody = new JSONObject();
            textBody.put("content", messageInfo.getContent());
            messageBody.put("msgtype","text");
            messageBody.put("safe","0");
            messageBody.put("text",textBody);
        }
        return messageBody;

    }

    private static JSONArray buildTaskCardBody(String type){
        JSONArray btns = new JSONArray();
        if (TODO.equals(type)) {
            JSONObject todo = new JSONObject();
            todo.put(BTN_KEY, "todoBtn");
            todo.put(BTN_NAME, ResManager.loadKDString("待处理",
                    "WeixinqyHandler_7", "bos-mservice-message"));
            todo.put(BTN_REPLACENAME, ResManager.loadKDString("待处理",
                    "WeixinqyHandler_7", "bos-mservice-message"));
		    JSONObject handled = new JSONObject();
		    handled.put(BTN_KEY, "handledBtn");
            handled.put(BTN_NAME, ResManager.loadKDString("已处理",
                    "WeixinqyHandler_3", "bos-mservice-message"));
            handled.put(BTN_REPLACENAME, ResManager.loadKDString("已处理",
                    "WeixinqyHandler_3", "bos-mservice-message"));
            btns.add(todo);
            btns.add(handled);
		}else{
            JSONObject unread = new JSONObject();
            unread.put(BTN_KEY, "unreadBtn");
            unread.put(BTN_NAME, ResManager.loadKDString("未读",
                    "WeixinqyHandler_4", "bos-mservice-message"));
            unread.put(BTN_REPLACENAME, ResManager.loadKDString("未读",
                    "WeixinqyHandler_4", "bos-mservice-message"));
		    JSONObject read = new JSONObject();
            read.put(BTN_KEY, "readBtn");
            read.put(BTN_NAME, ResManager.loadKDString("已读",
                    "WeixinqyHandler_5", "bos-mservice-message"));
            read.put(BTN_REPLACENAME, ResManager.loadKDString("已读",
                    "WeixinqyHandler_5", "bos-mservice-message"));
            btns.add(unread);
            btns.add(read);
		}
        return btns;
    }
    /**
     * Rebuilds the link so it opens in mobile mode through the enterprise WeChat OAuth2 authorize
     * page, then stores the result back into messageInfo.
     */
    private static void wrapWeixinqyMessageUrl(WeixinqyMessageInfo messageInfo, MsgChannelInfo weixinCacheInfo) {
        String msgUrl = messageInfo.getMsgUrl();
        int index = msgUrl.indexOf('?');
        // Without a '?' the URL just gains one and the query is empty; split then yields a single
        // empty part, which is kept, so page becomes page?&device=mob.
        String msgUrlPart1 = index < 0 ? msgUrl + "?" : msgUrl.substring(0, index + 1);
        String msgUrlPart2 = index < 0 ? "" : msgUrl.substring(index + 1);
        String[] msgUrlParts = msgUrlPart2.split("&");
        StringBuilder sb = new StringBuilder(msgUrlPart1);
        for (String up : msgUrlParts) {
            // Parts naming appId, formId or pCaption are dropped unless they are exactly
            // formId=msg_openmessageurl or contain mb_formId. Example:
            // page?formId=bos_list&mb_formId=x&id=5 keeps mb_formId=x and id=5 and ends as
            // page?mb_formId=x&id=5&device=mob.
            if ((up.contains("appId=") || up.contains("formId=") || up.contains("pCaption="))
                    && !("formId=msg_openmessageurl".equals(up))) {
                if (up.contains("mb_formId")) {
                    sb.append(up).append("&");
                }
            } else {
                sb.append(up).append("&");
            }
        }

        sb.append("device=mob");
        // The third-party mode flag comes from the mobile app config of the channel.
        if (isReplaceAppModel()) {
            sb.append("&").append("wxqyhMode=thirdPartyMode");
        }
        msgUrl = sb.toString();
        String channelQuery = "apptype=wxqyh&corpid=" + weixinCacheInfo.getCorpid() + "&agentid=" + weixinCacheInfo.getAgentid();
        String urlPart = "?" + channelQuery + "&";
        // String.replace swaps every '?', so the channel query is inserted at the head of the
        // query string; page?mb_formId=x becomes
        // page?apptype=wxqyh&corpid=C&agentid=A&mb_formId=x.
        String originalUrl = msgUrl.replace("?", urlPart);
        logger.info("wrapWeixinqyMessageUrl: " + msgUrl);

        String encodedUrl = "";
        try {
            // The whole rewritten URL is percent-encoded in UTF-8 so it can travel as
            // redirect_uri; the corp id is passed as appid and the snsapi_base scope is requested.
            encodedUrl = URLEncoder.encode(originalUrl, StandardCharsets.UTF_8.name());
            StringBuilder afterEncodeUrl = new StringBuilder();
            afterEncodeUrl.append("https://open.weixin.qq.com/connect/oauth2/authorize?appid=");
            afterEncodeUrl.append(weixinCacheInfo.getCorpid());
            afterEncodeUrl.append("&redirect_uri=");
            afterEncodeUrl.append(encodedUrl);
            afterEncodeUrl.append("&response_type=code&scope=snsapi_base&state=STATE#wechat_redirect");
            messageInfo.setMsgUrl(afterEncodeUrl.toString());
        }
        catch (UnsupportedEncodingException e) {
            // When encoding fails the message keeps its original, unrewritten URL.
            logger.warn("wrapWeixinqyMessageUrl--企业微信链接encode异常，msg:" + e.getMessage());
        }
    }

    /**
     * Reads isreplaceapp from the mobile app config JSON of the channel; an empty config, a
     * missing key or any exception, including a missing channel, gives false.
     */
    private static boolean isReplaceAppModel() {
        boolean isReplaceApp = false;
        try {
            MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);
            String mobileappconfig = weixinCacheInfo.getMobileappconfig();
            if (kd.bos.message.utils.MessageUtils.isNotEmpty(mobileappconfig)) {
                JSONObject config = JSONObject.parseObject(mobileappconfig);
                isReplaceApp = config.getBooleanValue("isreplaceapp");
            }
        }
        catch (Exception e) {
            logger.error(String.format("WeixinqyServiceHandler-error:%s",
                    kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
        }
        return isReplaceApp;
    }

    /**
     * <p>
     * 待办更新卡片状态，区分待办和消息两种类型设置点击后的按钮。
     * <p>
     *
     * @param messageInfo
     *                        待办/消息信息
     * @return 返回信息Map
     */
    public static Map<String, Object> dealTodo(WeixinqyMessageInfo messageInfo){
        logger.info("WeixinqyHandler--sendMessage--消息卡片状态更新" + messageInfo.toString());
        MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel(WEIXINQY);
        if(weixinCacheInfo == null){
            return MessageUtils.wrapResult(
                    ResManager.loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。",
                            "WeixinqyHandler_0", "bos-mservice-message"));
        }
        Map<String, Object> rs = new HashMap<String, Object>();
        try
        {
            // Only task-card channels send a request; with text cards the method reports success
            // without contacting the server.
            String msgType = getMsgType(weixinCacheInfo);
            if (WXQY_MSGTYPE_TASKCARD.equalsIgnoreCase(msgType)) {
                String corpId = weixinCacheInfo.getCorpid();
                String appId = weixinCacheInfo.getAgentid();
                String appSecret = weixinCacheInfo.getAppsecret();
                String accessToken = AccessTokenUtils.getDinddingAccessToken(WEIXINQY, appId, appSecret, corpId);
                if (StringUtils.isBlank(accessToken)) {
                    return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
                }
                String clickedKey;
                // The clicked key is the second button of the pair from buildTaskCardBody, so the
                // card switches to handled or read.
                if (TODO.equals(messageInfo.getMsgType())) {
                    clickedKey = "handledBtn";
                } else {
                    clickedKey = "readBtn";
                }
                JSONObject msgResult = updateMessage(messageInfo, accessToken, weixinCacheInfo, clickedKey);
                // Unlike sendMessage, only errcode 0 counts as success here.
                if (msgResult.getInteger(ERRORCODE) != 0) {
                    return MessageUtils.wrapResult(String.format(
                            ResManager.loadKDString("推送企业微信消息失败，原因：%s。", "WeixinqyHandler_1",
                                    "bos-mservice-message"),
                            msgResult.getString("errmsg")));
                }
                logger.debug("dealtodo-- 企微任务卡片更新成功");
                updateMessage(messageInfo, accessToken, weixinCacheInfo, clickedKey);
            }
            rs = MessageUtils.wrapResult("success");
            rs.put("msgid", messageInfo.getMsgId());
        }
        catch (Exception e)
        {
            rs = MessageUtils.wrapResult(e.getMessage());
        }
        return rs;
    }

    /**
     * <p>
     * 根据点击参数更新任务卡片按钮状态。任务id由消息id和uid（无uid时为userid）拼接。
     * <p>
     *
     * @param messageInfo
     *                        消息信息
     * @param accessToken
     *                        请求token
     * @param clickedKey
     *                        点击参数
     * @return msgResult
     *                        获取到的returnjson结果
     */
    private static JSONObject updateMessage(WeixinqyMessageInfo messageInfo, String accessToken, MsgChannelInfo weixinCacheInfo, String clickedKey)
    {
        // Posts agentid, task_id, a one-element userids list and clicked_key to the
        // update_taskcard endpoint; the card is found by task_id, built exactly as in
        // wrapMessageBodyJson.
        logger.debug("update taskcard start ,type is " + messageInfo.getMsgType());
        StringBuilder url = new StringBuilder();
        String domain = AccessTokenUtils.getWeiXinQyDomain(weixinCacheInfo);
        logger.debug("updateMessage domain:"+domain);
        url.append(domain).append("cgi-bin/message/update_taskcard?access_token=");
        url.append(accessToken);
        Map<String, String> header = new HashMap<String, String>();
        header.put("Accept", "application/json;charset=UTF-8");
        header.put("Content-Type", "application/json;charset=UTF-8");

        JSONObject messageBody = new JSONObject();
        messageBody.put("agentid", weixinCacheInfo.getAgentid());
        if(messageInfo.getParams() != null && StringUtils.isNotBlank(messageInfo.getParams().get("uid")))
        {
            messageBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getParams().get("uid"));
        }
        else
        {
            messageBody.put(TASK_ID, messageInfo.getMsgId() + messageInfo.getUserIds());
        }
        List<String> userArray = new ArrayList<>();
        // The user id string is added as a single element, so several ids held in one string stay
        // one list entry.
        userArray.add(messageInfo.getUserIds());

        messageBody.put("userids", userArray);
        messageBody.put("clicked_key", clickedKey);

        JSONObject msgResult = new JSONObject();
        String result;
        try
        {
            logger.info("updateMessage-- messageinfo is :" + messageBody.toJSONString());
            result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
            logger.debug("updateMessage-- update taskcard get post result is :" + result);
            msgResult = JSONObject.parseObject(result);
        }
        catch (Exception e)
        {
            logger.warn("updateMessage taskcard is wrong, error info is: " + e.getMessage());
            // Same fallback as pushMessage: a thrown request or parse error becomes errcode 101
            // with the exception message.
            msgResult.put(ERRORCODE, "101");
            msgResult.put("errmsg", e.getMessage());
        }
        return msgResult;
    }

    
}
