/*
 * Pushes notice messages to enterprise WeChat users through an HTTP gateway, and later changes the
 * button state of the task cards it sent. sendMessage and dealMessage are the entry points. Both
 * read the channel configuration from MsgServiceCache and get a bearer token through
 * getAccessToken, which is cached in MsgServiceCacheHelper. They then call pushMessage and/or
 * updateMessage, which post JSON to paths under getDomain(). For link messages, sendMessage
 * rewrites the message URL before the body is built, so the card link carries the cleaned URL.
 * Both entry points turn every outcome, exceptions included, into a MessageUtils.wrapResult map
 * instead of throwing.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.WeixinqyMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang.RandomStringUtils;

public class WeixinqyPublicHandler {

	private static Log logger = LogFactory.getLog(WeixinqyPublicHandler.class);


	private static final String TODO = "todo";
	/**
	 * JSON field names of one card button as built by buildTaskCardBody.
	 */
	private static final String BTN_KEY = "key";
	private static final String BTN_NAME = "name";
	private static final String BTN_REPLACENAME = "replace_name";

	private static final String DOMAIN = "https://api.gateway.example/lightservice";

	/**
	 * Sends one message and, for link messages, sets the card's initial button state. It returns a
	 * wrapResult map carrying "msgid" on success, or an error text when the channel, token, push
	 * or update fails.
	 */
	public static Map<String, Object> sendMessage(WeixinqyMessageInfo messageInfo) {
		logger.info("WeixinqyPublicHandler--sendMessage--推送微信消息" + messageInfo);
		MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel("kingdee_sky");

		if (weixinCacheInfo == null) {
			return MessageUtils.wrapResult(ResManager.loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。",
					"WeixinqyHandler_0", "bos-mservice-message", new Object[0]));
		}

		// The URL must be rewritten before pushMessage runs, because wrapMessageBodyJson
		// base64-encodes getMsgUrl() and getUrlPartBody strips the domain from that same rewritten
		// value.
		if (messageInfo.isLinkMsg()) {
			wrapWeixinqyMessageUrl(messageInfo);
			logger.debug("WeixinqyPublicHandler--sendMessage--微信消息链接：" + messageInfo.getMsgUrl());
		}
		// 获取accessToken
		Map<String, Object> rs = null;
		try {
			String accessToken = getAccessToken(weixinCacheInfo);
			if (accessToken == null) {
				return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
			}
			JSONObject msgResult = pushMessage(messageInfo, accessToken, weixinCacheInfo);
			// pushMessage returns an empty JSONObject when the HTTP call throws.
			// getBooleanValue("success") is then false, so that case is reported here with null
			// errorCode and message.
			if (!msgResult.getBooleanValue("success")) {
				return MessageUtils.wrapResult(
						String.format(ResManager.loadKDString("推送企业微信消息失败：“%1$s”，“%2$s”。",
								"WeixinqyPublicHandler_0", "bos-mservice-message", new Object[0]),
								msgResult.get("errorCode"), msgResult.getString("message")));
			}
			if (messageInfo.isLinkMsg()) {
				String taskCardType;
				if (TODO.equals(messageInfo.getMsgType())) {
					taskCardType = "todoBtn";
				} else {
					taskCardType = "unreadBtn";
				}
				JSONObject updateBtnResult = updateMessage(messageInfo, accessToken, weixinCacheInfo, taskCardType);

				if (!updateBtnResult.getBooleanValue("success")) {
					return MessageUtils.wrapResult(String.format(
							ResManager.loadKDString("推送企业微信消息-更新状态失败：“%1$s”，“%2$s”。",
									"WeixinqyPublicHandler_1", "bos-mservice-message", new Object[0]),
							updateBtnResult.get("errorCode"), updateBtnResult.getString("message")));
				}

			}
			logger.debug("sendMessage--推送企业微信消息success");
			rs = MessageUtils.wrapResult("success");
			rs.put("msgid", messageInfo.getMsgId());
		} catch (Exception e) {
			rs = MessageUtils.wrapResult(e.getMessage());
		}

		return rs;
	}

	/**
	 * Updates a card that was already sent to its finished state. The message must carry the same
	 * msgId and uid/userIds as when it was sent, because updateMessage rebuilds the same bizId
	 * from them.
	 */
	public static Map<String, Object> dealMessage(WeixinqyMessageInfo messageInfo) {
		logger.debug("WeixinqyPublicHandler--sendMessage--消息卡片状态更新" + messageInfo.toString());

		MsgChannelInfo weixinCacheInfo = MsgServiceCache.getMsgChannel("kingdee_sky");

		if (weixinCacheInfo == null) {
			return MessageUtils.wrapResult(ResManager.loadKDString("未配置企业微信服务，请前往“公共设置>消息设置”检查。",
					"WeixinqyHandler_0", "bos-mservice-message", new Object[0]));
		}

		// 获取accessToken
		Map<String, Object> rs = null;
		try {
			String accessToken = getAccessToken(weixinCacheInfo);
			if (accessToken == null) {
				return MessageUtils.wrapResult("accessToken is null, send messsgae is terminated");
			}

			String clickedKey;
			if (TODO.equals(messageInfo.getMsgType())) {
				clickedKey = "handledBtn";
			} else {
				clickedKey = "readBtn";
			}
			JSONObject msgResult = updateMessage(messageInfo, accessToken, weixinCacheInfo, clickedKey);

			if (!msgResult.getBooleanValue("success")) {
				return MessageUtils
						.wrapResult(String.format(ResManager.loadKDString("推送企业微信消息-更新状态失败：“%1$s”，“%2$s”。",
								"WeixinqyPublicHandler_1", "bos-mservice-message", new Object[0]),
								msgResult.get("errorCode"), msgResult.getString("message")));
			}
			logger.debug("dealMessage-- 企微任务卡片更新成功");
			rs = MessageUtils.wrapResult("success");
			rs.put("msgid", messageInfo.getMsgId());
		} catch (Exception e) {
			rs = MessageUtils.wrapResult(e.getMessage());
		}

		return rs;
	}

	/**
	 * Returns the gateway base URL. A value stored in the config center under this key overrides
	 * the built-in default. Any lookup failure is logged and the default is kept, so this method
	 * never throws.
	 */
	private static String getDomain() {
		String domain = DOMAIN; // 默认地址

		// 配置中心中有配置时使用配置的地址
		try {
			QFilter filter = new QFilter("key", "=", "msg.kingdee_sky.domain");

			DynamicObject domainConfig = BusinessDataServiceHelper.loadSingleFromCache("wf_confcenter", "value",
					new QFilter[] { filter });
			if (domainConfig != null) {
				domain = domainConfig.getString("value");
			}
		} catch (Exception e) {
			logger.warn("msg.kingdee_sky.domain has exception:"
					+ kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
		}

		return domain;
	}

	/**
	 * 获取accesstoken
	 */

	private static String getAccessToken(MsgChannelInfo weixinCacheInfo) {

		String mobileAppConfig = weixinCacheInfo.getMobileappconfig();
		// 判空
		if (!kd.bos.message.utils.MessageUtils.isNotEmpty(mobileAppConfig)) {
			return null;
		}
		String wxqyPublicToken = MsgServiceCacheHelper.getWxqyPublicToken();
		if (kd.bos.message.utils.MessageUtils.isNotEmpty(wxqyPublicToken)) {
			return wxqyPublicToken;
		}
		// eid, accountId and secret come from the channel's mobile app config JSON. The client id
		// and secret go in the query string, not the body.
		JSONObject config = JSONObject.parseObject(mobileAppConfig);
		StringBuilder url = new StringBuilder();
		url.append(getDomain()).append("/").append("connect/getAccessToken");
		url.append("?client_id=").append(getCloudClientId());
		url.append("&client_secret=").append(getClientSecret());
		// 包装http请求
		Map<String, String> header = new HashMap<>();
		header.put("Accept", "application/json;charset=UTF-8");
		header.put("Content-Type", "application/json;charset=UTF-8");
		JSONObject body = new JSONObject();
		body.put("eid", config.getString("eid"));
		body.put("entryRole", 1);
		body.put("accountId", config.getString("accountId"));
		body.put("secret", config.getString("secret"));
		body.put("erpRole", 1);
		body.put("timestamp", System.currentTimeMillis());

		JSONObject msgResult = new JSONObject();
		String result;
		try {
			result = HttpClientUtils.postjson(url.toString(), header, body.toJSONString());
			logger.debug("wxqyPublic gettoken response received");
			msgResult = JSONObject.parseObject(result);
			// Failure reports from the gateway, responses without "data" and exceptions all
			// produce null, which the callers turn into a terminated-send result.
			if (!msgResult.getBooleanValue("success")) {
				logger.debug(String.format("wxqyPublic gettoken is error [%s], [%s]", msgResult.get("errorCode"),
						msgResult.getString("message")));
				return null;
			}
			JSONObject data = msgResult.getJSONObject("data");
			if (data == null) {
				return null;
			}
			String accessToken = data.getString("accessToken");
			Integer expireIn = data.getInteger("expireIn");
			MsgServiceCacheHelper.putWxqyPublicTokenCache(accessToken, expireIn);
			return accessToken;
		} catch (Exception e) {
			logger.warn(String.format("wxqyPublic gettoken is error [%s]",
					kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
		}

		return null;
	}

	/**
	 * Posts the message body built by wrapMessageBodyJson. It returns the parsed response, or an
	 * empty JSONObject if the post or the parsing throws, so callers can always read "success".
	 */
	private static JSONObject pushMessage(WeixinqyMessageInfo messageInfo, String accessToken,
			MsgChannelInfo weixinCacheInfo) {

		StringBuilder url = new StringBuilder();
		url.append(getDomain()).append("/").append("connect/sendNoticeMessage");
		url.append("?client_id=").append(getCloudClientId());
		url.append("&client_secret=").append(getClientSecret());
		// 包装http请求
		Map<String, String> header = new HashMap<>();
		header.put("Accept", "application/json;charset=UTF-8");
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("Authorization", "Bearer " + accessToken);
		JSONObject messageBody = wrapMessageBodyJson(messageInfo, weixinCacheInfo);
		JSONObject msgResult = new JSONObject();
		String result;
		try {
			// 此API为用户微信推送消息
			result = HttpClientUtils.postjson(url.toString(), header, messageBody.toJSONString());
			logger.debug(String.format("pushMessage--res[%s]", result));
			msgResult = JSONObject.parseObject(result);
		} catch (Exception e) {
			logger.warn("pushMessage--take exception by user weixin sendMessage api, msg:"
					+ kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
		}

		return msgResult;
	}

	/**
	 * Sets a sent card's button to clickedKey. The bizId must be built exactly as in
	 * wrapMessageBodyJson, otherwise the gateway cannot match the card.
	 */
	private static JSONObject updateMessage(WeixinqyMessageInfo messageInfo, String accessToken,
			MsgChannelInfo weixinCacheInfo, String clickedKey) {
		logger.debug("update taskcard start ,type is " + messageInfo.getMsgType());

		StringBuilder url = new StringBuilder();
		url.append(getDomain()).append("/").append("connect/updateNoticeMessage");
		url.append("?client_id=").append(getCloudClientId());
		url.append("&client_secret=").append(getClientSecret());
		// The URL is logged only up to "&client_secret=", so the secret query parameter never
		// appears in the log.
		logger.info("updateMessage-- url is :" + url.substring(0, url.indexOf("&client_secret=")));
		
		// 包装http请求头
		Map<String, String> header = new HashMap<>();
		header.put("Accept", "application/json;charset=UTF-8");
		header.put("Content-Type", "application/json;charset=UTF-8");
		header.put("Authorization", "Bearer " + accessToken);
		// 包装http请求体
		JSONObject body = new JSONObject();
		// A non-blank "uid" param wins over the user id list. For example, msgId "m1" with uid
		// "u9" gives bizId "m1u9".
		if (messageInfo.getParams() != null && StringUtils.isNotBlank(messageInfo.getParams().get("uid"))) {
			body.put("bizId", messageInfo.getMsgId() + String.valueOf(messageInfo.getParams().get("uid")));
		} else {
			body.put("bizId", messageInfo.getMsgId() + messageInfo.getUserIds());
		}

		body.put("appId", weixinCacheInfo.getAgentid());
		// status 3 and msgType 5 are posted as fixed values for every card update.
		body.put("status", 3);
		body.put("toUser", messageInfo.getUserIds());
		body.put("timestamp", System.currentTimeMillis());
		body.put("nonce", RandomStringUtils.randomAlphanumeric(32));
		JSONObject details = new JSONObject();
		details.put("cardButton", clickedKey);
		JSONObject option = new JSONObject();
		option.put("msgType", 5);
		option.put("details", details);
		body.put("option", option);
		JSONObject msgResult = new JSONObject();
		String result;
		try {
			logger.info("updateMessage-- messageinfo is :" + body.toJSONString());
			// The same body is posted twice, the second time with a fresh timestamp and nonce.
			// Only the second response is parsed and returned; the first is only logged.
			result = HttpClientUtils.postjson(url.toString(), header, body.toJSONString());
			logger.debug("updateMessage-- update taskcard get post result is :" + result);
			body.put("timestamp", System.currentTimeMillis());
			body.put("nonce", RandomStringUtils.randomAlphanumeric(32));
			result = HttpClientUtils.postjson(url.toString(), header, body.toJSONString());
			logger.debug("updateMessage-- update two");
			msgResult = JSONObject.parseObject(result);
		} catch (Exception e) {
			logger.warn("updateMessage taskcard is wrong, error info is: "
					+ kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e));
		}

		return msgResult;
	}

	/**
	 * Builds the two-button array for a task card. The first key is the initial state and the
	 * second the finished state, and the name and replace_name fields are the same localized
	 * label.
	 */
	private static JSONArray buildTaskCardBody(String type) {
		JSONArray btns = new JSONArray();
		if (TODO.equals(type)) {
			JSONObject todo = new JSONObject();
			todo.put(BTN_KEY, "todoBtn");
			todo.put(BTN_NAME, ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message", new Object[0]));
			todo.put(BTN_REPLACENAME,
					ResManager.loadKDString("待处理", "WeixinqyHandler_7", "bos-mservice-message", new Object[0]));
			JSONObject handled = new JSONObject();
			handled.put(BTN_KEY, "handledBtn");
			handled.put(BTN_NAME,
					ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message", new Object[0]));
			handled.put(BTN_REPLACENAME,
					ResManager.loadKDString("已处理", "WeixinqyHandler_3", "bos-mservice-message", new Object[0]));
			btns.add(todo);
			btns.add(handled);
		} else {
			JSONObject unread = new JSONObject();
			unread.put(BTN_KEY, "unreadBtn");
			unread.put(BTN_NAME, ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message", new Object[0]));
			unread.put(BTN_REPLACENAME,
					ResManager.loadKDString("未读", "WeixinqyHandler_4", "bos-mservice-message", new Object[0]));
			JSONObject read = new JSONObject();
			read.put(BTN_KEY, "readBtn");
			read.put(BTN_NAME, ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message", new Object[0]));
			read.put(BTN_REPLACENAME,
					ResManager.loadKDString("已读", "WeixinqyHandler_5", "bos-mservice-message", new Object[0]));
			btns.add(unread);
			btns.add(read);
		}
		return btns;
	}

	private static void wrapWeixinqyMessageUrl(WeixinqyMessageInfo messageInfo) {
		String msgUrl = messageInfo.getMsgUrl();
		// Without a '?', the whole URL is the prefix and the query is empty.
		int index = msgUrl.indexOf('?');
		String msgUrlPart1 = index < 0 ? msgUrl + "?" : msgUrl.substring(0, index + 1);
		String msgUrlPart2 = index < 0 ? "" : msgUrl.substring(index + 1);
		String[] msgUrlParts = msgUrlPart2.split("&");
		StringBuilder sb = new StringBuilder(msgUrlPart1);
		// 去掉appId、formId、pCaption参数，保留msg_openmessageurl和mb_formId
		for (String up : msgUrlParts) {
			// "formId=msg_openmessageurl" is kept even though it contains "formId=". A part such
			// as "mb_formId=abc" also contains "formId=", so it fails the first test and is kept
			// by the else-if branch.
			if (!up.contains("appId=") && !up.contains("formId=") && !up.contains("pCaption=")
					|| "formId=msg_openmessageurl".equals(up)) {
				sb.append(up).append("&");
			} else if (up.contains("mb_formId")) {
				sb.append(up).append("&");
			}
		}
		sb.append("device=mob&ado=view");
		messageInfo.setMsgUrl(sb.toString());
	}

	/**
	 * Builds the push body. The outer object carries the app id, nonce, timestamp and recipients,
	 * and the "content" object carries bizId, title, text and, for link messages, the buttons and
	 * link.
	 */
	private static JSONObject wrapMessageBodyJson(WeixinqyMessageInfo messageInfo, MsgChannelInfo weixinCacheInfo) {
		if (weixinCacheInfo == null) {
			return null;
		}
		JSONObject body = new JSONObject();
		body.put("appId", weixinCacheInfo.getAgentid());
		body.put("nonce", RandomStringUtils.randomAlphanumeric(32));
		body.put("timestamp", System.currentTimeMillis());
		body.put("option", new JSONObject());
		body.put("toUser", messageInfo.getUserIds());

		JSONObject textBody = new JSONObject();
		if (messageInfo.getParams() != null && StringUtils.isNotBlank(messageInfo.getParams().get("uid"))) {
			textBody.put("bizId", messageInfo.getMsgId() + String.valueOf(messageInfo.getParams().get("uid")));
		} else {
			textBody.put("bizId", messageInfo.getMsgId() + messageInfo.getUserIds());
		}
		textBody.put("content", messageInfo.getContent());
		textBody.put("title", messageInfo.getTitle());

		// Link messages become task cards (msgType 5) with the button pair and a link. The link's
		// query is the URL relative to the domain, and its parameter is the whole URL in Base64
		// from the platform's default charset. Other messages are plain text (msgType 1) with null
		// option and link.
		if (messageInfo.isLinkMsg()) {
			textBody.put("msgType", 5);
			JSONArray btnBody = buildTaskCardBody(messageInfo.getMsgType());
			JSONObject option = new JSONObject();
			option.put("cardButton", btnBody);
			textBody.put("option", option);
			JSONObject link = new JSONObject();
			link.put("query", getUrlPartBody(messageInfo));
			link.put("parameter", Base64.getEncoder().encodeToString(messageInfo.getMsgUrl().getBytes()));
			link.put("islink", true);
			textBody.put("link", link);
		} else {
			textBody.put("msgType", 1);
			textBody.put("option", null);
			textBody.put("link", null);
		}
		body.put("content", textBody);
		logger.info("updateMessage-- messageinfo is :" + body.toJSONString());
		return body;
	}

	/**
	 * A "clientId" system property takes precedence; MessageServiceProperties is used only when
	 * the property is null or empty.
	 */
	private static String getCloudClientId() {
		String cloudId = System.getProperty("clientId");
		if (StringUtils.isEmpty(cloudId)) {
			cloudId = MessageServiceProperties.weixinqyCloudId;
		}
		return cloudId;
	}
	/**
	 * Resolved the same way as the client id, from the "clientSecret" system property first.
	 */
	private static String getClientSecret() {
		String clientSecret = System.getProperty("clientSecret");
		if (StringUtils.isEmpty(clientSecret)) {
			clientSecret = MessageServiceProperties.weixinqyClientSecret;
		}
		return clientSecret;
	}
	private static String getUrlPartBody(WeixinqyMessageInfo messageInfo) {
		String url = messageInfo.getMsgUrl();
		String domain = UrlService.getDomainContextUrl();
		Map<String, Object> params = messageInfo.getParams();
		if (params != null && params.containsKey("domain")) {
			domain = (String) params.get("domain");
		}
		// The URL is assumed to start with the domain. If it is shorter than the domain plus one
		// character, substring throws, and sendMessage's catch reports that failure.
		return url.substring(domain.length() +1, url.length());
	}

}
