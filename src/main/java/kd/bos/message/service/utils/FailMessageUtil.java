/*
 * Records, reads, resends and clears per-channel message sends that failed, stored as
 * wf_msg_failmessage rows. Reads go through getFailMessageData, which loads the fail rows and
 * fills in message fields either from a copy embedded in the row's config or from the matching
 * wf_msg_message row. getFailMessageById shapes one such map for display, while
 * batchResendFailMessage pages ids or MessageInfo lists into sendFailMessage, which publishes to
 * the message queue or to the business publish path. updateFailMessage and saveFailMessage write
 * the outcome of a send, and dealFailMessage reconciles results for messages in the dealfail
 * state, using a cache key so concurrent callers do not write the same record twice. The class
 * holds no mutable state besides the shared logger.
 */
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.inte.api.EnabledLang;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.mutilLange.MessageMultilangageUtils;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class FailMessageUtil {

    /**
     * One logger shared by every static method of the class.
     */
    private static Log logger = LogFactory.getLog(FailMessageUtil.class);

    /**
     * Column holding the receiver user ids as one comma-separated string, written by getUserIds
     * and split again when read.
     */
    private static final String USERIDS = "userids";

    /**
     * Column holding the send parameters as a JSON string; read back into a Map on resend and for
     * display.
     */
    private static final String CONFIG = "config";

    public static final String CHANNEL = "channel";

    private static final String PARAM = "param";

    private static final String EMAIL = "email";

    private static final String TPLSCENE = "tplscene";

    private static final String MESSAGEID = "messageid";

    private static final String SENDERNAME = "sendername";

    private static final String ENTITYNAME = "entityname";

    private static final String CREATEDATE = "createdate";

    private static final String TITLE = "title";

    private static final String CONTENT = "content";

    public static final String COMMONLANG = "commonlang";

    private static final String GLANG = "GLang";

    public static final String LANG = "lang";

    private static final String ATTACHMENTURLS = "attachmentUrls";

    private static final String TEMPLATE = "template";

    private static final String WF_MSG_FALILMESSAGE = "wf_msg_failmessage";

    /**
     * Retry counter column: new rows start at -1 and each update adds one, so the first recorded
     * resend leaves it at 0.
     */
    private static final String RETRY = "retry";

    /**
     * State written by saveFailMessage for new rows; updateFailMessage writes SUCCESS or FAIL, and
     * dealFailMessage writes DEALFAIL.
     */
    public static final String NORMAL = "normal";// 正常

    public static final String FAIL = "fail";// 失败

    public static final String SUCCESS = "success";// 成功

    /**
     * Written into config by saveFailMessage and read back by wrapMessageInfo, which casts the
     * stored value to boolean.
     */
    private static final String ISSIGNLEEMAIL = "isSignleEmail"; // 单发邮件参数

    /**
     * Column holding a second JSON map whose keys are merged over config when a message is rebuilt
     * for resend.
     */
    public static final String RUNTIMECONFIG = "runtimeconfig";

    private static final String MSGURL = "msgUrl";

    private static final String TRACEID = "traceId";

    public static final String USERFILTER = "userFilter";

    public static final String SYSTEMDISABLED = "systemDisabled";// 跳过部分短信接收人

    public static final String INTERNATIONAL_PHONE = "internationalPhoneNumbers";// 国际短信接收人

    public static final String INTERNATIONAL_PHONE_USER = "internationalPhoneNumbersUsers";// 国际短信接收人

    public static final String NOOPENID = "noOpenId";// 微信未绑定

    public static final String MSGVERIFYINFO = "msgVerifyInfo";// 消息校验验证信息

    /**
     * Holds the same key text as SUCCESSSENDUSERINFO, so both constants address the same params
     * entry.
     */
    public static final String SUCCESSSENDUSER = "successSendUser";// 已发送成功的用户

    public static final String SUCCESSSENDUSERINFO = "successSendUser";// 已发送成功的用户

    /**
     * Copied into the runtime config only for the sms channel.
     */
    public static final String MSGTPLPARSE = "msgTplParser";

    public static final String TITLEPARSERESULT = "titleParseResult";

    public static final String CONTENTPARSERESULT = "contentParseResult";

    /**
     * Key read from each per-channel JSON object passed to dealFailMessage to fill the reason
     * column.
     */
    public static final String FAILREASON = "failReason";

    public static final String VARIABLES = "variables";

    /**
     * A row in this state is resent through the business deal publish path instead of the message
     * queue.
     */
    public static final String DEALFAIL = "dealfail"; // 流程待办消息处理失败

    /**
     * When present in config, the message fields are stored inside config under messageInfo and
     * are read from there rather than from wf_msg_message.
     */
    public static final String NOSAVEMESSAGE = "noSaveMessage"; // 不需要保存消息

	/**
	 * Removed from params before config is serialized and put back afterwards, so it never reaches
	 * the stored JSON.
	 */
	public static final String BIZENTITYOBJECT = "bizEntityObject"; // 业务实体信息

    /**
     * 根据消息记录id查询失败消息详情数据
     *
     * @param failMsgId
     * @return
     */
    public static Map<String, Object> getFailMessageById(Long failMsgId) {
        // 获取失败消息数据
        List<Long> failMsgIds = new ArrayList<>();
        // The batch loader is reused with a one-element list; only the first returned map is used.
        failMsgIds.add(failMsgId);
        List<Map<String, Object>> failMsgDatas = getFailMessageData(failMsgIds);
        Map<String, Object> failMessageInfo = null;
        if (failMsgDatas != null && failMsgDatas.size() > 0) {
            Map<String, Object> failMsgData = failMsgDatas.get(0);
            // Sized from the raw row map because the display map holds about the same number of
            // entries.
            failMessageInfo = new HashMap<>(failMsgData.size());
            // 收件人
            Object receiverIds = failMsgData.get(USERIDS);
            StringBuilder usernames = new StringBuilder();
            // With user ids the receiver column shows user names; without them the address from
            // config is shown under PARAM instead.
            if (StringUtils.isNotBlank(receiverIds)) {
                // Each comma-separated piece is parsed as a long; a piece that is not a number
                // makes parseLong throw.
                String[] receiverArray = ((String) receiverIds).split(",");
                List<Long> reIds = new ArrayList<Long>(receiverArray.length);
                for (String ra : receiverArray) {
                    reIds.add(Long.parseLong(ra));
                }
                DynamicObject[] userdoArray = BusinessDataServiceHelper
                        .load("bos_user", "id, name",
                                new QFilter[]{new QFilter("id", "in", reIds)});
                // Names are joined with commas in the order the load returns them, for example
                // users A and B give "A,B" with no trailing comma.
                if (userdoArray != null && userdoArray.length != 0) {
                    for (int i = 0; i < userdoArray.length; i++) {
                        if (i == (userdoArray.length - 1)) {
                            usernames.append(userdoArray[i].getLocaleString("name").getLocaleValue());
                        } else {
                            usernames.append(userdoArray[i].getLocaleString("name").getLocaleValue()).append(",");
                        }
                    }
                }
            } else {
                Object configData = failMsgData.get(CONFIG);
                if (StringUtils.isNotBlank(configData)) { // 邮件地址或手机号
                    // The config string is parsed as JSON; for sms the phone entry is shown, for
                    // email the email entry, and for any other channel the whole map's toString.
                    Map<String, Object> param = (Map<String, Object>) SerializationUtils.fromJsonString((String) configData, Map.class);
                    String channel = (String) failMsgData.get(CHANNEL);
                    if ("sms".equals(channel)) {
                        failMessageInfo.put(PARAM, StringUtils.isBlank(param.get("phone")) ? "" : param.get("phone").toString());
                    } else if (EMAIL.equals(channel)) {
                        failMessageInfo.put(PARAM, StringUtils.isBlank(param.get(EMAIL)) ? "" : param.get(EMAIL).toString());
                    } else {
                        failMessageInfo.put(PARAM, param.toString());
                    }
                }
            }
            // 获取场景名称
            String tplScene = (String) failMsgData.get(TPLSCENE);
            // The type name lookup runs here but its result is only read when the type entry is
            // filled further down.
            DynamicObjectCollection typedo = QueryServiceHelper.query("msg_type", "name",
                        new QFilter[]{new QFilter("id", "=", failMsgData.get("type"))});
            if (StringUtils.isNotBlank(tplScene)) {
                DynamicObject scenedo = BusinessDataServiceHelper.loadSingle("msg_tplscene", "number, name",
                        new QFilter[]{new QFilter("number", "=", tplScene)});
                // An unknown scene number yields an empty string rather than leaving the key out.
                failMessageInfo.put(TPLSCENE, scenedo == null ? "" : scenedo.getLocaleString("name").getLocaleValue());
            }

            // 模版
            Object templateNumber = failMsgData.get(TEMPLATE);
            if (StringUtils.isNotBlank(templateNumber)) {
                DynamicObject tplObj = BusinessDataServiceHelper.loadSingle("msg_template",
                        "number, name", new QFilter[]{new QFilter("number", "=", templateNumber)});
                if (tplObj != null) {
                    // Unlike the other name fields, the template name is stored as the locale
                    // string object rather than the current-language value.
                    failMessageInfo.put("tpl", tplObj.getLocaleString("name"));
                }
            }
            Object channelContent = failMsgData.get("channelcontent");
            // Channel content wins unless it is present but empty, in which case the message
            // content is used; a null channel content stays null and later wraps to an empty
            // locale string.
            if (channelContent!=null && MessageUtils.isEmpty((ILocaleString)channelContent)) {
                channelContent = failMsgData.get(CONTENT);
            }

            failMessageInfo.put("id", failMsgData.get("id"));
            failMessageInfo.put(MESSAGEID, failMsgData.get(MESSAGEID));

            // 发件人
            ILocaleString senderName = wrapLocalStringProperty(failMsgData.get(SENDERNAME));
            failMessageInfo.put(SENDERNAME, senderName.getLocaleValue());
            // 收件人
            failMessageInfo.put("receiver", usernames);
            // 实体
            ILocaleString entityName = wrapLocalStringProperty(failMsgData.get(ENTITYNAME));
            failMessageInfo.put(ENTITYNAME, entityName.getLocaleValue());

            // 类型
			failMessageInfo.put("type", typedo != null && typedo.size() > 0 ? typedo.get(0).getString("name") : "");

            // 消息渠道
            ILocaleString channelName = wrapLocalStringProperty(failMsgData.get("channelname"));
            failMessageInfo.put(CHANNEL, channelName.getLocaleValue());
            // 消息标签多语
            LocaleString messageTag = wrapLocalStringProperty(failMsgData.get("tag"));
            failMessageInfo.put("tag", messageTag.getLocaleValue());
            // 发送时间
            failMessageInfo.put(CREATEDATE, failMsgData.get("modifydate"));
            // 标题
            ILocaleString title = wrapLocalStringProperty(failMsgData.get(TITLE));
            // getGLang takes the current-language text and falls back to the GLang item written by
            // commonlangToGlang.
            failMessageInfo.put(TITLE, getGLang(title));
            // 内容
            ILocaleString content = wrapLocalStringProperty(channelContent);
            failMessageInfo.put(CONTENT, getGLang(content));
            // 消息地址
            failMessageInfo.put("msgurl", failMsgData.get("mobcontenturl"));
            // 失败原因
            failMessageInfo.put("failreason", failMsgData.get("reason"));
            // 失败消息config
            failMessageInfo.put(CONFIG, failMsgData.get(CONFIG));
            // 运行时参数config
            failMessageInfo.put(RUNTIMECONFIG, failMsgData.get(RUNTIMECONFIG));
            // 状态
            failMessageInfo.put("state", failMsgData.get("state"));
            // 是否全员
            failMessageInfo.put("toall", failMsgData.get("toall"));
        }
        // Callers get an empty map, not null, when no row matches the id.
        return failMessageInfo == null ? new HashMap<>() : failMessageInfo;
    }

    /**
     * 批量重发失败消息
     *
     * @param failMsgIds 失败消息id集合
     */
    public static List<Long> batchResendFailMessage(List<Long> failMsgIds,List<MessageInfo> failMsgInfos) {
        // Collects the channel message ids handed off without error, across all pages.
        List<Long> successIds = new ArrayList<>();
        // 分页发送消息
        int batchCount = 100;
        // When failMsgIds is null the count comes from failMsgInfos, so at least one of the two
        // lists must be non-null.
        int totalCount = failMsgIds == null ? failMsgInfos.size() : failMsgIds.size();
        // Ceiling division: 250 items give 3 pages, covering ranges 0-100, 100-200 and 200-250.
        int pageCount = (totalCount % batchCount) != 0 ? (totalCount / batchCount) + 1 : totalCount / batchCount;
        try {
            for (int i = 0; i < pageCount; i++) {
                int startIndex = i * batchCount;
                // The last page is capped at totalCount so subList never runs past the end.
                int endIndex = ((i + 1) * batchCount) > totalCount ? totalCount : ((i + 1) * batchCount);
                // Ids take priority; the info list is only paged when ids are null or empty, and
                // an empty id list gives zero pages.
                if (failMsgIds != null && failMsgIds.size() != 0) {
                    // 获取失败消息数据
                    List<Long> msgIds = failMsgIds.subList(startIndex, endIndex);
                    resendMsgByIds(msgIds, successIds);
                }else{//失败重发计算 从消息内容中匹配
                    // messageInfo 重发
                    List<MessageInfo> failMessageList = failMsgInfos.subList(startIndex, endIndex);
                    resendMsgByInfos(failMessageList,successIds);
                }
            }
        } catch (Exception e) {
            logger.warn("batchResendFailMessage--exception:" + MessageUtils.getExceptionStacktrace(e));
        }
        return successIds;
    }

    private static void resendMsgByIds(List<Long> msgIds, List<Long> successIds) {
        if (msgIds == null || msgIds.isEmpty()) {
            return;
        }
        // The rebuilt messages follow the order of the loaded rows, not the order of the given
        // ids.
        List<Map<String, Object>> failMsgDatas = getFailMessageData(msgIds);
        // 封装数据发送消息
        List<MessageInfo> failMessageList = new ArrayList<>();
        if (failMsgDatas != null && failMsgDatas.size() > 0) {
            for (int i = 0; i < failMsgDatas.size(); i++) {
                Map<String, Object> failMsg = failMsgDatas.get(i);
                MessageInfo messageInfo = wrapMessageInfo(failMsg);
                // Marking the params with dealfail makes sendFailMessage send this message through
                // the business publish path.
                if (DEALFAIL.equals(failMsg.get("state"))) {
                    messageInfo.putParam("state", DEALFAIL);
                }
                failMessageList.add(messageInfo);
            }
            // FALSE because these messages were loaded from existing fail rows, so nothing needs
            // storing first.
            List<Long> ids = sendFailMessage(failMessageList,Boolean.FALSE);
            successIds.addAll(ids);
        }
    }

    private static void resendMsgByInfos(List<MessageInfo> failMsgInfos, List<Long> successIds){
        if (failMsgInfos == null || failMsgInfos.isEmpty()) {
            return;
        }
        // TRUE so that messages without a fail row get one saved before they are published.
        List<Long> ids = sendFailMessage(failMsgInfos,Boolean.TRUE);
        successIds.addAll(ids);
    }

    /**
     * Turns one merged row map from getFailMessageData into a MessageInfo ready to publish.
     */
    private static MessageInfo wrapMessageInfo(Map<String, Object> failMsg) {
        List<Long> userIdList = new ArrayList<Long>(1);
        Object uId = failMsg.get(USERIDS);
        if (StringUtils.isNotBlank(uId)) {
            String[] userIdStr = ((String) uId).split(",");
            for (String userId : userIdStr) {
                // Blank pieces and the literal text "null" are skipped, so "1,,null,2" gives user
                // ids 1 and 2.
                if (StringUtils.isNotBlank(userId) && !"null".equalsIgnoreCase(userId)) {
                    userIdList.add(Long.valueOf(userId));
                }
            }
        }
        Object channelContent = failMsg.get("channelcontent");
        if (channelContent!=null && MessageUtils.isEmpty((ILocaleString)channelContent)) {
            channelContent = failMsg.get(CONTENT);
        }
        MessageInfo messageInfo = new MessageInfo();
        // The message record id becomes the message id, while the fail row id becomes the channel
        // message id that success lists and updateFailMessage key on.
        messageInfo.setId((Long) failMsg.get(MESSAGEID));
        messageInfo.setChannelMsgId((Long) failMsg.get("id"));
        messageInfo.setUserIds(userIdList);
        messageInfo.setMessageTitle(wrapLocalStringProperty(failMsg.get(TITLE)));
        messageInfo.setMessageContent(wrapLocalStringProperty(channelContent));
        // The sender value is cast to String and parsed; a blank or missing sender becomes 0.
        messageInfo.setSenderId(StringUtils.isNotBlank(failMsg.get("sender")) ? Long.parseLong((String)failMsg.get("sender")) : 0L);
        messageInfo.setMessageSenderName(wrapLocalStringProperty(failMsg.get(SENDERNAME)));
        messageInfo.setContentUrl((String) failMsg.get("contenturl"));
        messageInfo.setMobContentUrl((String) failMsg.get("mobcontenturl"));
        messageInfo.setEntityNumber((String) failMsg.get("entitynumber"));
        messageInfo.setOperation((String) failMsg.get("operation"));
        messageInfo.setBizDataId(StringUtils.isNotBlank(failMsg.get("bizdataid")) ? ((Long) failMsg.get("bizdataid")) : null);
        messageInfo.setMessageTag(wrapLocalStringProperty(failMsg.get("tag")));
        messageInfo.setSource((String) failMsg.get("source"));
        messageInfo.setPubaccNumber((String) failMsg.get("pubaccnumber"));
        messageInfo.setTplScene((String) failMsg.get(TPLSCENE));

        messageInfo.setNotifyType((String) failMsg.get(CHANNEL));
        //将config复制到params map里
        Map<String, Object> params = null;
        String config = (String) failMsg.get(CONFIG);
        // An empty JSON object "{}" is treated like no config, leaving an empty params map.
        if (StringUtils.isNotBlank(config) && !"{}".equals(config)) {
            params = (Map<String, Object>) SerializationUtils.fromJsonString(config, Map.class);
        }
        if (params == null) {
            params = new HashMap<>();
        }

        String runtimeConfig = (String) failMsg.get(RUNTIMECONFIG);
        if (StringUtils.isNotBlank(runtimeConfig) && !"{}".equals(runtimeConfig)) {
            Map<String, Object> runtimeParams = (Map<String, Object>) SerializationUtils.fromJsonString(runtimeConfig, Map.class);
            // Runtime keys override config keys of the same name: config {a:1} with runtime
            // {a:2,b:3} gives params {a:2,b:3}.
            params.putAll(runtimeParams);
        }

        messageInfo.setParams(params);
        // Attachment data is fetched again only when the stored config lists attachment URLs.
        if (params.containsKey(ATTACHMENTURLS)) {
            // 发送邮件，下载附件
            MessageAttachmentUtils.downloadAttachmentData(messageInfo);
        }
        if (params.containsKey(ISSIGNLEEMAIL)) {
            // Unboxing the stored value; a non-boolean entry here would fail the cast.
            boolean signleEmail = (boolean) params.get(ISSIGNLEEMAIL);
            messageInfo.setSignleEmail(signleEmail);
        }

        messageInfo.setTemplateNumber((String) failMsg.get(TEMPLATE));

        // Cast to Boolean; setToAll receives whatever the row holds for toall.
        messageInfo.setToAll((Boolean) failMsg.get("toall"));
        return messageInfo;
    }

    /**
     * Copies every language entry of a map into a new LocaleString; null gives an empty one, and a
     * non-map argument fails the cast.
     */
    private static LocaleString wrapLocalStringProperty(Object property) {
        LocaleString ls = new LocaleString();
        if (property != null) {
            Map<String, Object> tmap = (Map<String, Object>) property;
            for (Map.Entry<String, Object> entry : tmap.entrySet()) {// 遍历map
                String key = entry.getKey();
                Object value = entry.getValue();
                ls.setItem(key, (String) value);
            }
        }
        return ls;
    }

    /**
     * 批量获取失败消息数据
     *
     * @param failMsgIds
     */
    private static List<Map<String, Object>> getFailMessageData(List<Long> failMsgIds) {
        // Two passes: fail rows first, then the message rows they point to, merged into one map
        // per fail row.
        List<Map<String, Object>> failMsgDatas = new ArrayList<Map<String, Object>>();
        // wf_msg_failmessage表查询
        QFilter[] filter1s = {new QFilter("id", "in", failMsgIds)};
        String msgFailFields = "id,messageid,userids,tplscene,reason,pubaccnumber,channel,"
                + "serviceclass,config,runtimeconfig,template,title,sendername,entityname,channelname,"
                + "toall,modifydate,state,channelcontent";
        DynamicObject[] failMsgDos = BusinessDataServiceHelper.load(WF_MSG_FALILMESSAGE,
                msgFailFields, filter1s);
        // Only rows without an embedded message copy contribute a message id to the second query.
        List<Long> messageIds = putFailMsgData(msgFailFields, failMsgDos, failMsgDatas, Boolean.FALSE);
        // When every row carried its message data in config, or no row was found, the second query
        // is skipped.
        if (messageIds.isEmpty()) {
            return failMsgDatas;
        }
        // wf_msg_message消息表查询
        QFilter[] filter2s = {new QFilter("id", "in", messageIds)};
        // Field names are upper case here, but putFailMsgData stores every key in lower case, so
        // readers use lower-case keys.
        String msgFields = "ID,TYPE,MOBCONTENTURL,SENDER,CONTENTURL,ENTITYNUMBER,"
                + "OPERATION,BIZDATAID,SOURCE,TAG,CONTENT";
        DynamicObject[] messageDos = BusinessDataServiceHelper.load("wf_msg_message", msgFields, filter2s);
        // This pass merges message fields into the maps already built, matching on messageid.
        putFailMsgData(msgFields, messageDos, failMsgDatas, Boolean.TRUE);
        return failMsgDatas;
    }

    /**
     * With isMessage false it builds one map per fail row and returns the message ids to load;
     * with true it merges into the existing maps and returns null.
     */
    private static List<Long> putFailMsgData(String properties, DynamicObject[] msgDos,
                                             List<Map<String, Object>> failMsgDatas, boolean isMessage) {
        List<Long> messageIds = null;
        String[] propertyList = properties.split(",");
        if (!isMessage) {
            messageIds = new ArrayList<Long>(msgDos.length);
            for (DynamicObject msgDo : msgDos) {
                // The extra 11 slots leave room for the eleven keys setMsgDataFromConfig may add.
                Map<String, Object> data = new HashMap<String, Object>(propertyList.length + 11);
                // Config data is written first, so the fail row fields copied below overwrite any
                // shared key; the embedded id is replaced by the fail row id.
                boolean hasSetMsgDataFromConfig = setMsgDataFromConfig(msgDo, data);
                for (String property : propertyList) {
                    String p = property.trim();
                    // A message id is queued only for rows whose message data did not come from
                    // config.
                    if (MESSAGEID.equalsIgnoreCase(p) && !hasSetMsgDataFromConfig) {
                        messageIds.add(msgDo.getLong(p));
                    }
                    // Keys are lower-cased so that fields from both queries are read the same way.
                    data.put(p.toLowerCase(), msgDo.get(p));
                }
                failMsgDatas.add(data);
            }
        } else {
            // Each fail map is matched by a linear scan over the loaded message rows.
            for (Map<String, Object> failMsgData : failMsgDatas) {
                Object messageId = failMsgData.get(MESSAGEID);
                DynamicObject targetMsgDo = null;
                // 根据wf_msg_message数据库设计，id唯一
                for (DynamicObject msgDo : msgDos) {
                    if (messageId.equals(msgDo.getLong("id"))) {
                        targetMsgDo = msgDo;
                        break;
                    }
                }
                if (targetMsgDo != null) {
                    for (String property : propertyList) {
                        String p = property.trim();
                        // The message row's id is skipped so the fail row id stays in the id key.
                        if (!"id".equalsIgnoreCase(p)) {
                            failMsgData.put(p.toLowerCase(), targetMsgDo.get(p));
                        }
                    }
                }
            }
        }
        return messageIds;
    }

    /**
     * Returns true only when config carries the noSaveMessage key, after copying eleven message
     * fields from its messageInfo entry.
     */
    private static boolean setMsgDataFromConfig(DynamicObject msgDo, Map<String, Object> data) {
        if (msgDo == null) {
            return false;
        }
        String configStr = msgDo.getString(CONFIG);
        if (configStr == null || configStr.isEmpty()) {
            return false;
        }
        Map<String, Object> configMap = (Map<String, Object>)SerializationUtils.fromJsonString(configStr, Map.class);
        Object noSaveMessage = configMap.get(NOSAVEMESSAGE);
        if(noSaveMessage == null) {
            return false;
        }
        // The messageInfo entry is written by saveMessageInfoToConfig whenever noSaveMessage is
        // set, so it is expected to exist here.
        Map<String, Object> messageInfo = (Map<String, Object>) configMap.get("messageInfo");
        data.put("id", messageInfo.get("id"));
        data.put("type", messageInfo.get("type"));
        data.put("mobcontenturl", messageInfo.get("mobcontenturl"));
        data.put("sender", messageInfo.get("sender"));
        data.put("contenturl", messageInfo.get("contenturl"));
        data.put("entitynumber", messageInfo.get("entitynumber"));
        data.put("operation", messageInfo.get("operation"));
        data.put("bizdataid", messageInfo.get("bizdataid"));
        data.put("source", messageInfo.get("source"));
        data.put("tag", messageInfo.get("tag"));
        data.put(CONTENT, messageInfo.get(CONTENT));
        return true;
    }

    /**
     * 发送失败消息
     * @param failMessageList 待发送的消息列表
     * @param isSrcMsgInfo 是否 为 MessageInfo 数据抽象
     * @return
     */
    private static List<Long> sendFailMessage(List<MessageInfo> failMessageList, boolean isSrcMsgInfo) {
        List<Long> sendSuccessIds = new ArrayList<>();
        MessagePublisher publisher = null;
        try {
            if (isSrcMsgInfo) {
                //对重发失败消息存储,判断是否存在于 wf_msg_failmessage 表中,
                List<MessageInfo> needStoreFailMsg = getMessageInfoOfNotExist(failMessageList);
                if (needStoreFailMsg.size() != 0) {//不存在,需要重新保存一条wf_msg_failmessage 记录
                    saveFailMessage(needStoreFailMsg);
                }
            }
            logger.debug("sendFailMessage-- batch send fail message & message publisher");
            // One publisher serves the whole batch and is closed in the finally block even when a
            // publish throws.
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
            for (MessageInfo channelMessage : failMessageList) {//循环单发
                // Dealfail messages go to the business publish path, the rest are cleaned up and
                // queued.
                if (channelMessage.getParams()!=null && DEALFAIL.equals(channelMessage.getParams().get("state"))) {
                    MessageBussinessInfo info = buildDealMessagePublishData(channelMessage);
                    MessageBussinessPublishUtil.publishBizMessage(info);
                } else {
                    //剔除掉已经发送成功的用户对象
                    adornMessageUser(channelMessage);
                    // Fills empty locale title and content from their plain-text forms before
                    // publishing.
                    wrapMessageMutilLan(channelMessage);
                    publisher.publish(channelMessage);
                }
                // An id is recorded once publish returns, which means handed off, not delivered.
                sendSuccessIds.add(channelMessage.getChannelMsgId());
            }
        } catch (Exception e) {
            logger.warn("sendFailMessage-- message save or publish failed, description："+e.getMessage());
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
        return sendSuccessIds;
    }


    /**
     *
     * 剔除用户中已经发送成功的信息
     * @param message
     */
    private static void adornMessageUser(MessageInfo message){
        List<Long> userIds = message.getUserIds();
        Map<String, Object> params = message.getParams();
        //上次已经成功 发送的用户信息
        List<Object> successSendUsers = (List<Object>) params.get(SUCCESSSENDUSER);
        if(successSendUsers == null || successSendUsers.size() == 0){
            return;
        }
        if(userIds == null || userIds.isEmpty()) {
            String notifyType = message.getNotifyType();
            // With no user ids only sms and email are filtered, removing sent entries from the
            // phone or email list; matches use equals, so entry types must agree.
            if("sms".equals(notifyType) || EMAIL.equals(notifyType)){//短信或邮件
                Object receivers = "sms".equals(notifyType) ? params.get("phone") : params.get(EMAIL) ;
                if(receivers != null){
                    List<String> rs = (List<String>)receivers;
                    rs.removeAll(successSendUsers);
                }
            }
            return;
        }
        // Values read from JSON may not be Long, so they are converted before removeAll compares
        // them with the Long user ids.
        List<Long> successSendUserIds = getLongCollection(successSendUsers);
        // The converted list is written back so later reads of the params see Long values.
        params.put(SUCCESSSENDUSER, successSendUserIds);
        userIds.removeAll(successSendUserIds);
    }

    /**
     * Keeps Long values and converts any other value through its string form: Integer 12 or "12"
     * gives 12L; non-numeric text throws NumberFormatException.
     */
    private static List<Long> getLongCollection(List<Object> colls){
        List<Long> newColls = new ArrayList<>(colls.size());
        for(Object coll : colls){
            if(coll instanceof Long){
                newColls.add((Long)coll);
                continue;
            }
            newColls.add(Long.valueOf(coll+""));
        }
        return newColls;
    }

    /**
     * Builds the deal payload from the first user only, using 0 when the message has no users.
     */
    private static MessageBussinessInfo buildDealMessagePublishData(MessageInfo channelMessage) {
        MessageBussinessInfo info = new MessageBussinessInfo();
        Map<String, Object> params = new HashMap<>();
        List<Long> userIds = channelMessage.getUserIds();
        Long userId = 0L;
        if (userIds != null && !userIds.isEmpty()) {
            userId = channelMessage.getUserIds().get(0);
        }
        params.put("userId", userId);
        List<Long> ids = new ArrayList<>(1);
        ids.add(channelMessage.getId());
        params.put("messageIds", ids);
        params.put(CHANNEL, channelMessage.getNotifyType());
        params.put("isResend", Boolean.TRUE);
        info.setData(params);
        info.setType(MessageBussinessInfo.Type.DEALMESSAGE.getNumber());
        return info;
    }

    /**
     * 根据传递过来的消息列表,在wf_msg_failmessage表中匹配,剔除已经存在的消息
     * @param failMessageList
     * @return
     */
    private static List<MessageInfo>  getMessageInfoOfNotExist(List<MessageInfo> failMessageList) {
        // Returns the messages whose channel message id has no wf_msg_failmessage row.
        List<Long> ids = new ArrayList<>(failMessageList.size());
        for(MessageInfo messageInfo: failMessageList){
            ids.add(messageInfo.getChannelMsgId());
        }
        DynamicObject[] exitsFailMsgs = BusinessDataServiceHelper.load(WF_MSG_FALILMESSAGE, "id", new QFilter[]{new QFilter("id", "in", ids)});
        //剔除已经存在的消息
        List<MessageInfo> needStoreFailMsg = new ArrayList<>();
        // When no row exists the input list itself is returned, not a copy.
        if(exitsFailMsgs == null || exitsFailMsgs.length == 0){//都不存在
            needStoreFailMsg = failMessageList;
        }else if(exitsFailMsgs.length != failMessageList.size()) {

            for (MessageInfo messageInfo : failMessageList) {
                boolean isNotExits = true;
                for (DynamicObject failMsg : exitsFailMsgs) {
                    if (messageInfo.getChannelMsgId() == failMsg.getLong("id")) {//已经存在
                        isNotExits = false;
                        break;
                    }
                }
                if(isNotExits) {
                    needStoreFailMsg.add(messageInfo);
                }
            }
        }
        return needStoreFailMsg;
    }

    /**
     * Title and content stored only as plain text are turned into locale strings so the queue
     * receives multilingual values.
     */
    private static void wrapMessageMutilLan(MessageInfo message) {
        ILocaleString messageContent = message.getMessageContent();
        if(MessageUtils.isEmpty(messageContent)){
            String content = message.getContent();//拼装多语的新格式
            ILocaleString mcontent = getMultiLangValue(content);
            message.setMessageContent(mcontent);
        }
        ILocaleString messageTitle = message.getMessageTitle();
        if(MessageUtils.isEmpty(messageTitle)){
            String title = message.getTitle();
            ILocaleString mtitle = getMultiLangValue(title);
            message.setMessageTitle(mtitle);
        }
    }

    /**
     * Copies one text into every enabled language: with two enabled languages, "Hi" becomes the
     * same "Hi" under both codes.
     */
    private static ILocaleString getMultiLangValue(String value){
        ILocaleString result = new LocaleString();
        List<EnabledLang> enabledLangs = InteServiceHelper.getEnabledLang();
        for(EnabledLang enabledLang :enabledLangs){
            result.put(enabledLang.getNumber(), value);
        }
        return result;
    }

    /**
     * 根据消息记录id更新或删除失败消息的数据
     *
     * @param message
     * @param isDeleteMsg 是否删除消息（true：删除 false：更新）
     * @param msgFailReason 失败原因
     */
    public static Map<String, Object> updateFailMessage(MessageInfo message, boolean isDeleteMsg,String msgFailReason) {
        // 查询id=message.getChannelMsgId()的失败消息记录

        Map<String, Object> map = new HashMap<>();

        Map<String, Object> param = message.getParams();
        if (isDeleteMsg) {
            // Attachments are removed before the row, while the message still carries their
            // references.
            if (param.containsKey(ATTACHMENTURLS)) {
                //删除邮件中心中存储的附件信息（邮件）
                MessageAttachmentUtils.deleteAttachmentData(message);
                logger.info(String.format("updateFailMessage-deleteAttachmentDate-message[%s]-channel[%s]", message.getId(), message.getChannelMsgId()));
            }
            DeleteServiceHelper.delete(WF_MSG_FALILMESSAGE,
                    new QFilter[] { new QFilter("id", "=", message.getChannelMsgId()) });
        } else {
            // The row is loaded by the channel message id, the same value saveFailMessage used as
            // the row id.
            DynamicObject msg = BusinessDataServiceHelper.loadSingle(message.getChannelMsgId(), WF_MSG_FALILMESSAGE);
            int retrySize = msg.getInt(RETRY);
            // A null reason means this try succeeded; any reason marks the row as failed.
            msg.set("state", msgFailReason == null?SUCCESS:FAIL);
            // A row saved with -1 reaches 0 on its first update.
            retrySize += 1;
            msg.set(RETRY, retrySize);
            msg.set("reason", msgFailReason);
            msg.set("modifydate", System.currentTimeMillis());
            // commonlang entries are renamed to GLang before saving, matching what getGLang reads
            // back.
            msg.set(TITLE, commonlangToGlang(message.getMessageTitle()));
            msg.set("channelcontent", commonlangToGlang(message.getMessageContent()));
            // Channel name and service class are refreshed only when the channel is found in the
            // cache.
            MsgChannelInfo channelCfgInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());
            if (channelCfgInfo != null) {
                msg.set("channelname", getChannelName(channelCfgInfo.getName()));
                msg.set("serviceclass", channelCfgInfo.getServiceclass());
            }
            // 记录消息日志更新config的runtimeconfig值
            msg.set(RUNTIMECONFIG, getMessageLogRuntimeConfig(message, msg));
            // The template is only filled when the row has none, so an existing template number is
            // kept.
            if (StringUtils.isBlank(msg.get(TEMPLATE)) && StringUtils.isNotBlank(message.getTemplateNumber())) {
                msg.set(TEMPLATE,message.getTemplateNumber());
            }
            // Runs before save so any attachment URLs it writes into config are stored in the same
            // save.
            storeMessageAttachment(message, msg, channelCfgInfo);
            SaveServiceHelper.save(new DynamicObject[] { msg });
            // Only the update path returns retrysize; the delete path returns an empty map.
            map.put("retrysize", retrySize);
        }
        return map;
    }

    /**
     * 消息重发更新失败消息记录的运行时参数runtimeconfig
     *
     * @param message
     * @param msg
     * @return
     */
    private static String getMessageLogRuntimeConfig(MessageInfo message, DynamicObject msg) {
        // Merges this try's runtime details into the stored runtime config and returns the JSON,
        // or an empty string on any error.
        try {
            Map<String, Object> runtimeConfig = null;
            if (MessageUtils.isNotEmpty(msg.getString(RUNTIMECONFIG))) {
                runtimeConfig = (Map<String, Object>) SerializationUtils.fromJsonString(msg.getString(RUNTIMECONFIG),
                        Map.class);
            } else {
                runtimeConfig = new HashMap<>();
            }
            runtimeConfig.put(MSGURL, message.getMobContentUrl());
            // The trace id of the current request is stored so the log entry can be tied to this
            // try.
            runtimeConfig.put(TRACEID, RequestContext.get().getTraceId());
            Map<String, Object> params = message.getParams();
            // Messages sent to all users skip the user filter, verify info and success user
            // entries.
            if (!message.isToAll()) {
                if (params.containsKey(USERFILTER)) {
                    runtimeConfig.put(USERFILTER, params.get(USERFILTER));
                }
                if (params.containsKey(MSGVERIFYINFO)) {
                    runtimeConfig.put(MSGVERIFYINFO, params.get(MSGVERIFYINFO));
                }
                if (params.containsKey(SUCCESSSENDUSER)) {
                    List<Object> successUsers = (List<Object>) params.get(SUCCESSSENDUSER);
                    //根据消息接收者数量决定存多少成功发送消息对象
                    if (successUsers.size() > 100) {
                        runtimeConfig.put(SUCCESSSENDUSER, "successUser beyond maxRecord[100]");
                    } else {
                        runtimeConfig.put(SUCCESSSENDUSER, successUsers);
                    }
                }
            }
            if ("sms".equalsIgnoreCase(message.getNotifyType()) && params.containsKey(MSGTPLPARSE)) {// 短信且模版前后缀不为空
                runtimeConfig.put(MSGTPLPARSE, params.get(MSGTPLPARSE));
            }
            String runtimeConfigJson = SerializationUtils.toJsonString(runtimeConfig);
            // The stored JSON is at most 30000 characters long.
            return runtimeConfigJson.length() > 30000 ? runtimeConfigJson.substring(0, 30000) : runtimeConfigJson;
        } catch (Exception e) {
            logger.info("sendFailMessage-- config:" + msg.getString(CONFIG));
            // An empty string reads as no runtime config when wrapMessageInfo rebuilds the
            // message.
            return "";
        }
    }

    /**
     * Stores email attachments once per row and records their names and URLs in config.
     */
    private static void storeMessageAttachment(MessageInfo message, DynamicObject msg, MsgChannelInfo msgChannelInfo) {
        boolean isEmailChannel = MessageChannelUtils.isEmailChannel(message.getNotifyType(), msgChannelInfo);
        // Only email-channel messages that carry an attachment go further.
        if (!isEmailChannel || message.getAttachment() == null) {
            return;
        }
        Object param = msg.get(CONFIG);
        boolean needStoreAttachment = Boolean.FALSE;
        Map<String, Object> config;
        if (StringUtils.isNotBlank(param)) {
            config = (Map<String, Object>) SerializationUtils.fromJsonString((String) param, Map.class);
            // A config already listing attachment URLs means they were stored on an earlier try.
            if (!config.containsKey(ATTACHMENTURLS)) {
                needStoreAttachment = Boolean.TRUE;
            }
        } else {
            config = new HashMap<>();
            needStoreAttachment = Boolean.TRUE;
        }
        if (!needStoreAttachment) {
            return;
        }

        // 存储附件
        List<String> attachmentUrls = MessageAttachmentUtils.putAttachmentData(message);
        MessageAttachment attachments = message.getAttachment();
        // Config is updated only when every attachment got a URL: 3 names with 2 URLs leaves
        // config unchanged and logs the channel id.
        if (attachmentUrls.size() == attachments.getAttachmentNames().size()) {
            // 保存附件名称便于展示消息发送记录
            config.put("attachmentNames", attachments.getAttachmentNames());
            // 保存附件地址
            config.put(ATTACHMENTURLS, attachmentUrls);
            msg.set(CONFIG, SerializationUtils.toJsonString(config));
        } else {
            logger.info("FailMessageUtil-storeAttachment is error msgid:" + message.getChannelMsgId());
        }
    }

    /**
     * 保存失败消息
     *
     * @param messageList
     */
    @Deprecated
    public static void saveFailMessage(List<MessageInfo> messageList) {
        // Without a send context, sender and entity names are looked up per message.
        saveFailMessage(messageList, null);
    }
    /**
     * 保存失败消息
     *
     * @param messageInfos
     */
    public static void saveFailMessage(List<MessageInfo> messageInfos, SendMessageContext messageContext) {

        if (messageInfos == null || messageInfos.isEmpty()) {
            return;
        }
        // requiresNew keeps this save apart from any caller transaction, so a rollback here does
        // not undo the caller's work.
        try (TXHandle tx = TX.requiresNew("MessageCenterServiceImpl_saveFailMessage")){
            try {
                DynamicObject[] failMsgArray = new DynamicObject[messageInfos.size()];// 保存失败消息
                for (int i = 0; i < messageInfos.size(); i++) {
                    MessageInfo message = messageInfos.get(i);
                    String notifyType = message.getNotifyType();
                    // Plain title and content are wrapped when the locale forms are empty.
                    ILocaleString messageTitle = MessageUtils.isEmpty(message.getMessageTitle())
                            ? new LocaleString(message.getTitle())
                            : message.getMessageTitle();
                    ILocaleString messageContent = MessageUtils.isEmpty(message.getMessageContent())
                            ? new LocaleString(message.getContent())
                            : message.getMessageContent();

            		ILocaleString senderName = MessageUtils.isEmpty(message.getMessageSenderName())
                            ? getSenderName(message, messageContext)
                            : message.getMessageSenderName();
            		// The sender name is clipped to 100 before it is stored.
            		MessageMultilangageUtils.clipLocaleString(senderName, 100);
                    DynamicObject failMsgObject = BusinessDataServiceHelper.newDynamicObject(WF_MSG_FALILMESSAGE);
                    // The row id is the channel message id, which later lookups, updates and
                    // deletes use.
                    failMsgObject.set("id",  message.getChannelMsgId());
                    failMsgObject.set(MESSAGEID, message.getId());
                    failMsgObject.set(USERIDS, getUserIds(message));
                    failMsgObject.set(TITLE, messageTitle);
                    failMsgObject.set(ENTITYNAME, getEntityName(message, messageContext));
                    failMsgObject.set(SENDERNAME, senderName);
                    failMsgObject.set("pubaccnumber", message.getPubaccNumber());
                    failMsgObject.set(TPLSCENE, message.getTplScene());
                    failMsgObject.set(CHANNEL, notifyType);
                    failMsgObject.set("channelname", new LocaleString(notifyType));
                    failMsgObject.set("serviceclass", "");
                    // -1 marks a row with no recorded retry yet; the first update raises it to 0.
                    failMsgObject.set(RETRY, -1);
                    failMsgObject.set("state", NORMAL);
                    failMsgObject.set(CREATEDATE, System.currentTimeMillis());
                    failMsgObject.set("modifydate", System.currentTimeMillis());
                    Map<String, Object> param = message.getParams();
                    Object bizEntityObject = null;
                    // Config is written only for non-empty params; saveMessageInfoToConfig and the
                    // single-email flag add entries to the caller's params map.
                    if (!param.isEmpty()) {
                    	// Must run before serialization so the embedded message copy lands in the
                    	// stored config.
                    	saveMessageInfoToConfig(param, message);
                        param.put(ISSIGNLEEMAIL, message.isSignleEmail());
    					//业务实体不需要持久化到config
    					if (message.getParams() != null && param.containsKey(BIZENTITYOBJECT)) {
    						bizEntityObject = param.remove(BIZENTITYOBJECT);
    					}

                    	// The config is stored whole: a cut would leave JSON that resend and the detail view
                    	// cannot parse.
                    	failMsgObject.set(CONFIG, SerializationUtils.toJsonString(param));

    					if (bizEntityObject != null) {
    						param.put(BIZENTITYOBJECT, bizEntityObject);
    					}
    				}
                    failMsgObject.set(TEMPLATE, message.getTemplateNumber());
                    failMsgObject.set("toall", message.isToAll());
                    failMsgObject.set("channelcontent", messageContent);
                    failMsgArray[i] = failMsgObject;
                }
                // All rows are saved in one call, so one failure rolls back the whole batch.
                SaveServiceHelper.save(failMsgArray);
            } catch (Exception e) {
                printStackTrace(e);
                logger.info("MessageCenterServiceImpl--message data save failmsg db error" + e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * Embeds the message fields in params under messageInfo, only when noSaveMessage is set;
     * setMsgDataFromConfig reads the same eleven keys back.
     */
    private static void saveMessageInfoToConfig(Map<String, Object> param, MessageInfo message) {
        if (param == null || param.get(FailMessageUtil.NOSAVEMESSAGE) == null) {// 不需要保存消息
            return;
        }
        Map<String, Object> messageInfo = new HashMap<>(11);// 消息信息保存到config参数中
        messageInfo.put("id", message.getId());
        // The type is stored as the id from the type info lookup, matching the type field the
        // detail view queries.
        Map<String, Object> typeCacheData = MessageUtils.getMessageTypeInfo(message.getType());
        messageInfo.put("type", typeCacheData.get("id"));
        messageInfo.put("mobcontenturl", message.getMobContentUrl());
        // A null sender id is stored as "0", which wrapMessageInfo parses back to 0.
        messageInfo.put("sender", message.getSenderId() == null ? "0" : String.valueOf(message.getSenderId()));
        messageInfo.put("contenturl", message.getContentUrl());
        messageInfo.put("entitynumber", message.getEntityNumber());
        messageInfo.put("operation", message.getOperation());
        messageInfo.put("bizdataid", message.getBizDataId());
        messageInfo.put("source", message.getSource());
        ILocaleString messageTag = message.getMessageTag();
        // The locale tag is preferred; the plain tag is stored only when no locale tag exists.
        if(messageTag!=null) {
        	messageInfo.put("tag", messageTag);
        }else {
        	messageInfo.put("tag", message.getTag());
        }

        messageInfo.put(CONTENT, message.getContent());
        param.put("messageInfo", messageInfo);
    }

    public static ILocaleString getSenderName(MessageInfo message) {
        return getSenderName(message,null);
    }

    /**
     * Three cases: no sender name at all, a locale sender name, or only a plain sender name; the
     * first and last also set the name on the message.
     */
    public static ILocaleString getSenderName(MessageInfo message, SendMessageContext messageContext) {
        ILocaleString messageSenderName = new LocaleString();
        if (MessageUtils.isEmpty(message.getSenderName())
                && MessageUtils.isEmpty(message.getMessageSenderName())) {
            // The default system-sender text stays in place when the sender id is blank or 0, or
            // when no user name is found.
            messageSenderName = ResManager.getLocaleString("系统发送", "MessageCenterServiceImpl_1",
                    "bos-mservice-message");
            if (StringUtils.isBlank(message.getSenderId()) || message.getSenderId() == 0) {
                message.setMessageSenderName(messageSenderName);
            } else {// 查找senderId对应的用户名称
                Long senderId = message.getSenderId();
                // With a context, names come from its sender mapping instead of a per-message user
                // load.
                if(messageContext!=null) {
					Map<Long, ILocaleString> senderMapping = messageContext.getSenderMapping();
					ILocaleString name = senderMapping.get(senderId);
					if (MessageUtils.isNotEmpty(name)) {
						// Each supported language is copied from the found user name over the
						// default text.
						for (Lang lang : MessageMultilangageUtils.getSupportLangs()) {
							messageSenderName.put(lang.name(), name.get(lang.name()));
						}
					}
                } else {
                    DynamicObject userObject = BusinessDataServiceHelper.loadSingle(senderId, "bos_user");
                    if (userObject != null) {
                        ILocaleString name = userObject.getLocaleString("name");
                        if (MessageUtils.isNotEmpty(name)) {
                            for (Lang lang : MessageMultilangageUtils.getSupportLangs()) {
                                messageSenderName.put(lang.name(), name.get(lang.name()));
                            }
                        }
                    }
                }
                message.setMessageSenderName(messageSenderName);
            }
        } else if (MessageUtils.isNotEmpty(message.getMessageSenderName())) {
            messageSenderName = message.getMessageSenderName();
        } else {
            // Only a plain sender name exists, so it is wrapped into a locale string and set on
            // the message.
            messageSenderName = new LocaleString(message.getSenderName());
            message.setMessageSenderName(messageSenderName);
        }
        return messageSenderName;
    }

    /**
     * 获取消息实体名
     *
     * @param message
     * @return
     */
    private static LocaleString getEntityName(MessageInfo message,SendMessageContext messageContext) {
        String entityNumber = message.getEntityNumber();
        LocaleString entityName = new LocaleString();
        if (messageContext==null) {
            try {
                if (StringUtils.isNotBlank(entityNumber)) {
                    entityName = FormMetadataCache.getFormConfig(entityNumber).getCaption();
                }
            } catch (Exception e) {
                logger.info("SaveChannelMessage and getEntityNameIsError" + e.getMessage());
            }
        } else {
            Map<String, MainEntityType> entityMapping = messageContext.getEntityMapping();
            MainEntityType mainEntityType = entityMapping.get(entityNumber);
            if (mainEntityType != null) {
                entityName = mainEntityType.getDisplayName();
            }
        }
        return entityName;
    }

    /**
     * 获取消息的收件人
     *
     * @param message
     * @return
     */
    private static String getUserIds(MessageInfo message) {
        List<Long> receiverUserIds = message.getUserIds();
        StringBuilder sb = new StringBuilder();
        if (receiverUserIds != null && receiverUserIds.size() != 0) {
            for (int j = 0; j < receiverUserIds.size(); j++) {
                Long receiverId = receiverUserIds.get(j);
                if (receiverId != null && !MessageUtils.isEmpty(receiverId)) {
                    if (j == receiverUserIds.size() - 1) {
                        sb.append(receiverId);
                    } else {
                        sb.append(receiverId).append(",");
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * Logs the stack frames only, one per line; callers log the exception message themselves.
     */
    private static void printStackTrace(Throwable e) {
        StringBuilder traceLog = new StringBuilder();
        StackTraceElement[] stackElements = e.getStackTrace();
        if (stackElements != null) {
            for (int i = 0; i < stackElements.length; i++) {
                String str = stackElements[i].toString();
                traceLog.append(str).append("\n");
            }
            logger.info(traceLog.toString());
        }
    }

    /**
     * 拆分通知类型（一条消息分配给多个渠道）
     *
     * @return: List<MessageInfo>
     */
    @Deprecated
    public static List<MessageInfo> wrapChannelMessage(MessageInfo mcMessage) {
        List<MessageInfo> messageList = new ArrayList<>();
        String messageChannel = mcMessage.getNotifyType();
        // A notify type of exactly mcenter produces no channel messages.
        if ("mcenter".equalsIgnoreCase(messageChannel)) {
            // 消息中心作为消息渠道，不需要进行发送
            return messageList;
        }
        if (StringUtils.isNotBlank(messageChannel)) {
            String channels[] = messageChannel.split(",");
            if (channels != null && channels.length > 0) {
                for (String c : channels) {
                    if (StringUtils.isNotBlank(c.trim())) {
                        // && binds tighter than ||, so a channel is skipped when it is mcenter, or
                        // when it is sysnotice and the type is neither notice nor activity;
                        // "email,sms,mcenter" gives two copies.
                        if (c.trim().equalsIgnoreCase("mcenter") || !("notice".equals(mcMessage.getType())
                                || "activity".equals(mcMessage.getType())) && c.trim().equalsIgnoreCase("sysnotice")) {
                            logger.info(String.format("sendMessage-wrapChannelMessage-不允许除公告之外的消息类型使用 系统公告渠道:%s",messageChannel));
                        } else {
                            messageList.add(clone(mcMessage, c.trim()));
                        }
                    }
                }
            }
        }
        return messageList;
    }

    @Deprecated
    private static MessageInfo clone(MessageInfo mcMessage, String channelNumber) {
        MessageInfo channelMessage = mcMessage.copy();
        channelMessage.setNotifyType(channelNumber);
        channelMessage.setAttachment(mcMessage.getAttachment());
        if (!EMAIL.equals(channelNumber)) {
            channelMessage.setAttachment(null);
        }
        channelMessage.setChannelMsgId(DBServiceHelper.genGlobalLongId());// 生成全局ID
        return channelMessage;
    }

    /**
     * The stored channel name is JSON mapping language to text; blank input gives an empty locale
     * string.
     */
    private static ILocaleString getChannelName(String channel) {
        ILocaleString channelName = new LocaleString("");
        if (StringUtils.isBlank(channel)) {
            return channelName;
        }
        Map<String, String> map = (Map<String, String>) SerializationUtils.fromJsonString(channel, Map.class);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            channelName.setItem(entry.getKey(), entry.getValue());
        }
        return channelName;
    }

    /**
     * Renames the commonlang item to GLang in the given object itself and returns that same
     * object.
     */
    private static ILocaleString commonlangToGlang(ILocaleString str) {
        // 保存多语失败数据{ "GLang": "中国", "Lang_EN": "ZGGL", "lang":"Chinese",
        // "commonlang": "中国" }
        if (MessageUtils.isNotEmpty(str)) {
            String commonlang = (String) str.getItem(COMMONLANG);
            if (MessageUtils.isNotEmpty(commonlang)) {
                str.setItem(GLANG, str.getItem(COMMONLANG));
                str.remove(COMMONLANG);
            }
        }
        return str;
    }

    /**
     * Returns the current-language value, then the GLang item, and an empty string when the locale
     * string is empty.
     */
    private static String getGLang(ILocaleString localStr) {
        String str = "";
        if (MessageUtils.isNotEmpty(localStr)) {
            // 优先取值
            str = localStr.getLocaleValue();
            if (MessageUtils.isEmpty(str)) {
                str = (String) localStr.getItem(GLANG);
            }
        }
        return str;
    }

    /**
     * 消息发送成功后删除MessageLog中待办,处理失败的消息
     * @param failMsgs 处理失败的消息
     * @param successMsgs 处理成功的消息
     */
    public static void dealFailMessage(JSONObject failMsgs, Map<Long, Map<String, MessageInfo>> successMsgs) {
        Set<Long> allMsgIds = new HashSet<>();
        boolean hasSuccessMsgs = false, hasFailMsgs = false;
        if (failMsgs != null && !failMsgs.isEmpty()) {
            Set<String> keySet = failMsgs.keySet();
            keySet.forEach(id -> allMsgIds.add(Long.valueOf(id)));
            hasFailMsgs = true;
        }
        if (successMsgs != null && !successMsgs.isEmpty()) {
            allMsgIds.addAll(successMsgs.keySet());
            hasSuccessMsgs = true;
        }
        // Loads every fail row for the failed and succeeded message ids together.
        QFilter filter = new QFilter("messageid", "in", allMsgIds);
        DynamicObject[] msgs = BusinessDataServiceHelper.load(WF_MSG_FALILMESSAGE, "id,messageid,channel,retry,state,reason,modifydate,title,channelcontent,userids", new QFilter[]{filter});
        List<Long> deleteMsgList = new ArrayList<>(msgs.length);
        List<DynamicObject> updateMsgList = new ArrayList<>(msgs.length);
        List<String> cacheKeys = new ArrayList<>();
        for (DynamicObject msg : msgs) {
            String channel = msg.getString(CHANNEL);
            Long messageId = msg.getLong(MESSAGEID);
            // A row whose channel succeeded for its message is queued for deletion.
            if (hasSuccessMsgs && successMsgs.get(messageId) != null && successMsgs.get(messageId).get(channel) != null) {
                MessageChannelUtils.getChannelConfig(channel);
                deleteMsgList.add(msg.getLong("id"));
            } else {
                String state = msg.getString("state");
                JSONObject messageJson = failMsgs == null ? null : failMsgs.getJSONObject(messageId.toString());
                // Only existing dealfail rows that have an entry for their channel are updated;
                // other rows are left as they are.
                if (messageJson == null || messageJson.get(channel) == null || !DEALFAIL.equals(state)) {
                    continue;
                }
                JSONObject channelMessageJson = messageJson.getJSONObject(channel);

                String msgFailReason = channelMessageJson.getString(FAILREASON);
                int retrySize = msg.getInt(RETRY);
                retrySize += 1;
                msg.set(RETRY, retrySize);
                msg.set("reason", msgFailReason);
                msg.set("modifydate", System.currentTimeMillis());
                // The key combines message id, user ids and channel; a key already in the cache
                // means another caller is writing this record, so it is skipped.
                String cacheKey = MsgServiceCacheHelper.getDealMessageKey(messageId.toString(), msg.getString(USERIDS), channel);
                if (MsgServiceCacheHelper.getCache(cacheKey) == null) {
                    updateMsgList.add(msg);
                    MsgServiceCacheHelper.putDealMessageCache(cacheKey, "dealMessage");
                    cacheKeys.add(cacheKey);
                }
                // The handled channel is removed from the caller's JSON, and the message once it
                // has no channels left, so the insert pass below does not create a second row.
                messageJson.remove(channel);
                if (messageJson.isEmpty()) {
                    failMsgs.remove(messageId.toString());
                }
            }
        }
        //构建新的deal信息
        if (hasFailMsgs) {
            failMsgs.forEach((messageId, json) -> {
                JSONObject messageJson = (JSONObject) json;
                messageJson.forEach((channel, channelMessage) -> {
                    JSONObject channelMessageJson = (JSONObject) channelMessage;
                    // The message entry must hold a MessageInfo object, not JSON text.
                    MessageInfo message = (MessageInfo) channelMessageJson.get("message");
                    String msgFailReason = channelMessageJson.getString(FAILREASON);

                    MsgChannelInfo channelCfgInfo = MsgServiceCache.getMsgChannel(message.getNotifyType());

                    // Empty locale title, content and sender name fall back to their plain forms,
                    // as in saveFailMessage.
                    ILocaleString messageTitle = StringUtils.isBlank(message.getMessageTitle()) ? new LocaleString(message.getTitle()) : message.getMessageTitle();
                    ILocaleString messageContent = StringUtils.isBlank(message.getMessageContent()) ? new LocaleString(message.getContent()) : message.getMessageContent();
                    ILocaleString senderName = StringUtils.isBlank(message.getMessageSenderName()) ? getSenderName(message) : message.getMessageSenderName();
                    ILocaleString channelName = channelCfgInfo != null ? getChannelName(channelCfgInfo.getName()) : new LocaleString("");
                    String serviceClass = channelCfgInfo != null ? channelCfgInfo.getServiceclass() : "";

                    DynamicObject failMsgObject = BusinessDataServiceHelper.newDynamicObject(WF_MSG_FALILMESSAGE);
                    String userIds = getUserIds(message);
                    failMsgObject.set(MESSAGEID, message.getId());
                    failMsgObject.set(USERIDS, userIds);
                    failMsgObject.set(TITLE, messageTitle);
                    failMsgObject.set(ENTITYNAME, getEntityName(message, null));
                    failMsgObject.set(SENDERNAME, senderName);
                    failMsgObject.set("pubaccnumber", message.getPubaccNumber());
                    failMsgObject.set(TPLSCENE, message.getTplScene());
                    failMsgObject.set(CHANNEL, message.getNotifyType());
                    failMsgObject.set("channelname", channelName);
                    failMsgObject.set("serviceclass", serviceClass);
                    failMsgObject.set(RETRY, -1);
                    failMsgObject.set("state", DEALFAIL);
                    failMsgObject.set(CREATEDATE, System.currentTimeMillis());
                    failMsgObject.set("modifydate", System.currentTimeMillis());
                    failMsgObject.set("reason", msgFailReason);
                    Map<String, Object> param = message.getParams();
                    if (!param.isEmpty()) {
                        failMsgObject.set(CONFIG, SerializationUtils.toJsonString(param));
                    }
                    failMsgObject.set("toall", message.isToAll());
                    failMsgObject.set("channelcontent", messageContent);
                    // Same key format as for existing rows, so one record is claimed once across
                    // both passes.
                    String cacheKey = MsgServiceCacheHelper.getDealMessageKey(message.getId().toString(), userIds, channel);
                    if (MsgServiceCacheHelper.getCache(cacheKey) == null) {
                        updateMsgList.add(failMsgObject);
                        MsgServiceCacheHelper.putDealMessageCache(cacheKey, "dealMessage");
                        cacheKeys.add(cacheKey);
                    }
                });
            });
        }
        // Deletion runs before the save, using the fail row ids collected above.
        if (!deleteMsgList.isEmpty()) {
            DeleteServiceHelper.delete(WF_MSG_FALILMESSAGE, new QFilter[]{new QFilter("id", "in", deleteMsgList)});
        }
        if (!updateMsgList.isEmpty()) {
            // Updated and new rows are saved together in one call.
            SaveServiceHelper.save(updateMsgList.toArray(new DynamicObject[updateMsgList.size()]));
            // The keys claimed for existing and newly built records are released here.
            MsgServiceCacheHelper.deleteCache(cacheKeys.toArray(new String[cacheKeys.size()]));
        }
    }
}
