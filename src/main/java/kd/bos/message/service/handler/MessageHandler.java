/*
 * Sends short messages through the SMS channel configured in MsgServiceCache and records each
 * accepted message as a wf_smsinfo entity. sendShortMessage checks the channel and picks a
 * provider path. The WeiGouTong path sends one request carrying every phone. The other path groups
 * phones by country code and sends one JSON POST per group. Each POST has a URL built by
 * getPostUrlPart, a body seeded by getPostBody and a nonce from getNonce that must be computed
 * after the per-request timestamp is set. On that path the response is passed to saveSmsIdRecord,
 * which builds entities with packageAndSaveSmsInfo and saves them in one batch.
 */
package kd.bos.message.service.handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.message.channel.cache.MsgServiceCache;
import kd.bos.message.channel.model.MsgChannelInfo;
import kd.bos.message.service.MessageServiceProperties;
import kd.bos.message.service.utils.MessageUtils;
import kd.bos.message.utils.SMSProvider;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.HttpClientUtils;

import org.apache.commons.lang.math.NumberUtils;

public class MessageHandler {

    private static final Log logger = LogFactory.getLog(MessageHandler.class);

    @Deprecated
    public static final String CLIENT_ID = "client_id";
    @Deprecated
    public static final String CLIENT_SECRET = "client_secret";

    /**
     * HTTP header names that carry the channel's client id and secret on every request of the
     * non-WeiGouTong path.
     */
    public static final String HEADER_CLIENT_ID = "X-Api-ClientID";
    public static final String HEADER_CLIENT_SECRET = "X-Api-ClientSecret";
    public static final String PHONE = "phone";
    public static final String USERID_AND_PHONE = "useridAndPhone";
    public static final String SMSCODE = "smscode";
    private static final String PARAM_CONTENT="content";
    public static final String SIGNATURE = "signature";
    public static final String COUNTRY_CODE = "country_code";
    /**
     * Both timeouts are passed to every HttpClientUtils call in this class, for the connection and
     * for reading the response.
     */
    private static final int CONNECTIONTIMEOUT = 5000;
    private static final int READTIMEOUT = 10000;

    private static final String DEFAULTSMSCODE = "10725";

    public static final String SMSID = "smsid";
    private static final String ERRORCODE = "errcode";
    private static final String TIMESTAMP = "timestamp";
    /**
     * The standard service class; when a channel uses it with one of the two older API URLs below,
     * sending is refused and an upgrade message is returned.
     */
    public static final String SMSSTANDERSERVICE = "kd.bos.workflow.engine.msg.handler.SMSServiceHandler";
    private static final String OLDVERSIONAPI1 = "https://api.vendor.example/msgsrv/sms";
    private static final String OLDVERSIONAPI2 = "https://api.vendor.example/msgsrv/sms2";
    private static final String PARAM_ACTION = "action";
    private static final String SEND = "send";
    private static final String PARAM_ACCOUNT = "account";
    private static final String PARAM_EXTNO = "extno";
    private static final String PARAM_RT = "rt";
    private static final String JSON_STR = "json";
    private static final String PARAM_MOBILE = "mobile";
    private static final String ACCEPT = "Accept";
    private static final String ACCEPT_VAL = "application/json;charset=UTF-8";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String CONTENT_TYPE_VAL = "application/json;charset=UTF-8";
    /**
     * Response field that the WeiGouTong path reads; only the value 0 counts as success.
     */
    private static final String STATUS = "status";

    /**
     * 调用服务器端url接口发送短信
     *
     * @return map
     */
    public static Map<String, Object> sendShortMessage(ShortMessageInfo shortMessageInfo) {
        // Passes a null param, so the response record is always saved if the request gets a
        // non-blank result.
        return sendShortMessage(shortMessageInfo, null);
    }

    /**
     * Returns a result from MessageUtils.wrapResult: "success" once every country group has been
     * posted, or an error text. Non-zero error codes in the HTTP responses do not change the
     * "success" result; they only stop the record from being saved.
     */
    public static Map<String, Object> sendShortMessage(ShortMessageInfo shortMessageInfo, Map<String, Object> param) {
        logger.debug("sendShortMessage--into messageHandler begine start");
        MsgChannelInfo msgChannelInfo = MsgServiceCache.getMsgChannel("sms");
        if (msgChannelInfo == null) {
            return MessageUtils.wrapResult(ResManager.loadKDString(
                    "未配置消息服务，无法发送短信，请前往“公共设置>消息设置”配置。",
                    "MessageHandler_0", "bos-mservice-message", new Object[0]));
        }

        // An empty provider or a cloud-platform provider falls through to the default flow. A
        // WeiGouTong provider is sent elsewhere. Any other non-empty provider is rejected before
        // any request is made.
        String smsProvider = msgChannelInfo.getSmsProvider();
        if (SMSProvider.isWeiGouTong(smsProvider)) {
            return sendWeiGouTongShortMessage(msgChannelInfo, shortMessageInfo, param);
        }

        // 暂不支持解析当前运营商服务类型， 只支持还未配置运营商或者 没有选择微购通短信服务外, 都走之前的短信流程
        if (StringUtils.isNotEmpty(smsProvider) && !SMSProvider.isCloudPlat(smsProvider)) {
            return MessageUtils
                    .wrapResult("It doesn't support analyzing the current service provider, and only supports \"WeiGouTong SMS Platform\" SMS service provider, please reconfigure it.");
        }

        String smsapiurl = msgChannelInfo.getSmsapiurl();
        String serviceClass = msgChannelInfo.getServiceclass();
        // Refuses channels whose service class is the standard handler (case-insensitive, trimmed)
        // while the trimmed API URL still equals one of the two older endpoints.
        if (StringUtils.isNotBlank(serviceClass) && MessageHandler.SMSSTANDERSERVICE.equalsIgnoreCase(serviceClass.trim())
                && StringUtils.isNotBlank(smsapiurl)
                && (smsapiurl.trim().equals(OLDVERSIONAPI1) || smsapiurl.trim().equals(OLDVERSIONAPI2))) {
            return MessageUtils.wrapResult(ResManager.loadKDString("标准短信渠道，需要升级新版短信接口，请检查短信配置。", "MessageHandler_1",
                    "bos-mservice-message", new Object[0]));
        }
        // Any exception from building or sending a request ends the loop and returns the exception
        // message; groups already posted stay sent.
        try {
            Map<String, String> header = new HashMap<>();
            header.put(ACCEPT, ACCEPT_VAL);
            header.put(CONTENT_TYPE, CONTENT_TYPE_VAL);

            // The channel credentials go into headers and are not part of the signed body values.
            String clientId = msgChannelInfo.getClientid();
            header.put(MessageHandler.HEADER_CLIENT_ID, clientId);
            String clientSecret = msgChannelInfo.getClientsecret();
            header.put(MessageHandler.HEADER_CLIENT_SECRET, clientSecret);

            // post 请求的URL中带有参数的部分，其中一部分必须参与签名，所以需要缓存一下
            String urlPart = getPostUrlPart(shortMessageInfo, msgChannelInfo);

            //对接新接口，post请求实体内容中没有手机号，需要在url中带上
            JSONObject phones = getPhones(shortMessageInfo.getCountryCode(), shortMessageInfo.getPhone());
            // One request is sent per country code key; for example, phones ["852-1234",
            // "13900000000"] give the two keys "852" and "86".
            Iterator<String> countryCodes = phones.keySet().iterator();

            //对接新接口，post请求实体内容中，内容这个参数是个数组
            JSONArray content = new JSONArray();
            // The message text is sent as a one-element JSON array under "content", and it is left
            // out of the nonce.
            content.add(shortMessageInfo.getMessage());
            JSONObject messageBody = new JSONObject();
            // post的请求实体中有参与验签的内容，需要先存下来
            SortedMap<String, Object> bodyData = getPostBody();
            // Copies the signed base fields (timestamp, req_id, prod_inst_code, prod_line_code,
            // prod_version) into the JSON body. bodyData stays the source for the nonce.
            Set<Map.Entry<String, Object>> entries = bodyData.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                messageBody.put(entry.getKey(), entry.getValue());
            }

            messageBody.put(PARAM_CONTENT, content);

            // messageBody is reused across groups; timestamp and nonce are overwritten on each
            // pass, and the other fields stay the same.
            while (countryCodes.hasNext()) {
                String countryCode = countryCodes.next();
                // A country code whose joined phone string is blank is skipped and gets no
                // request.
                if (StringUtils.isBlank(phones.getString(countryCode))) {
                    continue;
                }
                // The phone string, joined by ";" in wrapPhones, is URL-encoded, so "a;b" is sent
                // as "a%3Bb".
                String allPhone = URLEncoder.encode(phones.getString(countryCode), StandardCharsets.UTF_8.name());
                StringBuilder fullUrl = new StringBuilder(urlPart);
                fullUrl.append("&").append(COUNTRY_CODE).append("=").append(countryCode);
                fullUrl.append("&").append(PHONE).append("=").append(allPhone);

                // post 请求体的url中，有一部分（timestamp） 参与验签，同时请求实体中的timestamp 值与 URL中的值，必须是同一值
                Long currentTime = System.currentTimeMillis() / 1000;
                // The timestamp is refreshed in bodyData before getNonce runs, so the nonce and
                // the body's timestamp come from the same second.
                bodyData.put(TIMESTAMP, currentTime);

                messageBody.put(TIMESTAMP,currentTime);

                // getNonce hashes the values of bodyData in key order, so this must follow the
                // timestamp update above.
                messageBody.put("nonce",getNonce(bodyData));

                logger.debug("sms everything is ready, go !!!");

                // Posts the JSON body to the channel URL plus country_code and phone, with the
                // credential and content-type headers.
                String result = HttpClientUtils.postjson(fullUrl.toString(), header,messageBody.toJSONString(),
                        CONNECTIONTIMEOUT, READTIMEOUT);
                logger.info("sms result : "+ result);
                // 保存短信详情数据
                try {
                    // The record is saved when param is null or empty. Otherwise it is saved only
                    // when param's "isSmsVerificationCode" is true and the result is not blank.
                    if (param == null || param.isEmpty() || ((Boolean) param.get("isSmsVerificationCode")
                            && StringUtils.isNotBlank(result))) {
                        saveSmsIdRecord(shortMessageInfo, JSON.parseObject(result));
                    }
                } catch (Exception e) {
                    // A failure while parsing or saving the record is only logged; the send still
                    // reports success.
                    logger.warn("sms response saveSmsIdRecord is error: " + e.getMessage());
                }

            }
        } catch (Exception e) {
            logger.warn(String.format("push sms iserror [%s]",
                    kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
            return MessageUtils
                    .wrapResult(e.getMessage());
        }
        return MessageUtils.wrapResult("success");
    }

    /**
     * Sends all phones in one request with the channel's WeiGouTong account, password and
     * extension number. Returns "success" only when the response's status is 0. A blank response
     * gives "Http response empty", a non-zero status returns the raw response text, and an
     * exception returns its message. No wf_smsinfo record is written on this path.
     */
    private static Map<String, Object> sendWeiGouTongShortMessage(MsgChannelInfo msgChannelInfo, ShortMessageInfo shortMessageInfo, Map<String, Object> param) {
        logger.debug("sendWeiGouTongShortMessage--into messageHandler begine start");
        // header 固定值
        Map<String, String> header = ImmutableMap
                .of(ACCEPT, ACCEPT_VAL, CONTENT_TYPE, CONTENT_TYPE_VAL);
        try {
            List<String> phoneList = shortMessageInfo.getPhone();
            // Phones are joined with "," as they are, with no country-code splitting; for example
            // ["a", "b"] becomes "a,b".
            String phones = String.join(",", phoneList);

            Map<String, Object> body = getWeiGouTongPostBody(msgChannelInfo, phones, shortMessageInfo.getMessage());
            logger.debug("weiGouTong sms everything is ready, go !!!");
            String urlPart = msgChannelInfo.getWeiGouTongSmsApiUrl();
            // The body goes to the channel's WeiGouTong URL as a map through HttpClientUtils.post,
            // unlike the JSON post of the other path.
            String result = HttpClientUtils.post(urlPart, header, body, CONNECTIONTIMEOUT, READTIMEOUT);
            logger.info("weiGouTong sms result : "+ result);
            if (StringUtils.isBlank(result)) {
                return MessageUtils.wrapResult("Http response empty");
            }
            // 状态非 0 为失败
            JSONObject resJson = JSON.parseObject(result);
            Integer errCode = resJson.getInteger(STATUS);
            // A missing status gives null, which is not equal to 0, so it is treated as a failure
            // too.
            if (!Objects.equals(NumberUtils.INTEGER_ZERO, errCode)) {
                return MessageUtils.wrapResult(result);
            }
        } catch (Exception e) {
            logger.warn(MessageFormat.format("push weiGouTong sms is error [{0}]",
                    kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
            return MessageUtils.wrapResult(e.getMessage());
        }
        return MessageUtils.wrapResult("success");
    }

    /**
     * Groups phones into a JSON object from country code to a ";"-joined list. With a country code
     * given, every phone uses it. Without one, "852-1234" is split at "-" into code "852" and
     * number "1234", and a phone without "-" goes under "86". For example, ["1", "2"] with no code
     * gives {"86": "1;2"}.
     */
    private static JSONObject getPhones(String countryCode, List<String> phoneList) {
        JSONObject phones = new JSONObject();
        if (StringUtils.isBlank(countryCode)) {
            for (String phoneNumber : phoneList) {
                // Only the first two parts of the split are used, so any text after a second "-"
                // is dropped.
                if (phoneNumber.contains("-")) {
                    String[] p = phoneNumber.split("-");
                    wrapPhones(phones, p[0], p[1]);
                } else {
                    wrapPhones(phones, "86", phoneNumber);
                }
            }
        } else {
            for (String phoneNumber : phoneList) {
                wrapPhones(phones, countryCode, phoneNumber);
            }
        }
        return phones;
    }

    /**
     * Appends to an existing entry with ";" or starts a new one, so phones sharing a code end up
     * in one request.
     */
    private static void wrapPhones(JSONObject phones, String countryCode, String phoneNumber) {
        if (phones.containsKey(countryCode)) {
            String pn = phones.getString(countryCode) + ";" + phoneNumber;
            phones.put(countryCode, pn);
        } else {
            phones.put(countryCode, phoneNumber);
        }
    }

    /**
     * 短信id记录到表里面
     * 
     * @param shortMessageInfo
     * @param pushSmsResult
     */
    private static void saveSmsIdRecord(ShortMessageInfo shortMessageInfo, JSONObject pushSmsResult) {
        // Stops when the top-level errcode is not 0; nothing is saved for a failed request.
        if (0 != pushSmsResult.getInteger(MessageHandler.ERRORCODE)) {
            // 请求失败
            return;
        }

        List<DynamicObject> objList = null;
        // SMS的发送结果
        if (pushSmsResult.get("detail") != null) {

            logger.debug("sms pushSmsResult detail is not empty");

            // group sms
            JSONArray details = pushSmsResult.getJSONArray("detail");
            // A response with a "detail" array is a group send. Only entries whose own errcode is
            // 0 produce a record, keyed by that entry's smsid and phone.
            objList = new ArrayList<>(details.size());
            for (int i = 0; i < details.size(); i++) {
                JSONObject detailData = details.getJSONObject(i);
                if (0 == detailData.getInteger(MessageHandler.ERRORCODE)) {

                    logger.debug("sms pushSmsResult detail packageAndSaveSmsInfo");

                    Long smsId = detailData.getLong(MessageHandler.SMSID);
                    String phone = detailData.getString(MessageHandler.PHONE);
                    // 发送成功的保存信息
                    DynamicObject object = packageAndSaveSmsInfo(shortMessageInfo, smsId, phone);
                    objList.add(object);
                }
            }
        } else {

            logger.debug("sms pushSmsResult detail is empty");

            // single sms
            Long smsId = pushSmsResult.getLong(MessageHandler.SMSID);
            String phone = pushSmsResult.getString(MessageHandler.PHONE);
            // A single send has smsid and phone at the top level, and no record is built when
            // smsid is missing.
            if (StringUtils.isNotBlank(smsId)) {

                logger.debug("sms pushSmsResult one packageAndSaveSmsInfo");

                objList = new ArrayList<>(1);
                DynamicObject object = packageAndSaveSmsInfo(shortMessageInfo, smsId, phone);
                objList.add(object);
            }
        }

        logger.debug("sms pushSmsResult save objList");

        // All records built from one response are saved together in one SaveServiceHelper call,
        // and only when at least one was built.
        if (objList != null && !objList.isEmpty()) {
            SaveServiceHelper.save(objList.toArray(new DynamicObject[] {}));
        }

    }

    /**
     * Builds a wf_smsinfo object without saving it; saveSmsIdRecord saves them as a batch. New
     * records start with retryNumber 0 and state 0, and createdate and modifydate both hold the
     * current time.
     */
    private static DynamicObject packageAndSaveSmsInfo(ShortMessageInfo shortMessageInfo, Long smsid, String phone) {
        DynamicObject smsInfoObj = BusinessDataServiceHelper.newDynamicObject("wf_smsinfo");
        Date currentDate = TimeServiceHelper.now();
        smsInfoObj.set("smsid", smsid);
        smsInfoObj.set("retryNumber", 0);
        smsInfoObj.set("createdate", currentDate);
        smsInfoObj.set("modifydate", currentDate);
        smsInfoObj.set("entitynumber", shortMessageInfo.getEntityNumber());
        smsInfoObj.set("bizdataid", shortMessageInfo.getBizDataId());
        smsInfoObj.set("tag", shortMessageInfo.getTag());
        Map<String, Object> useridAndPhone = shortMessageInfo.getUseridAndPhone();
        // userId is looked up by the phone string the gateway returned, so it is only set when
        // that string matches a key of useridAndPhone exactly.
        if (!useridAndPhone.isEmpty() && StringUtils.isNotBlank(phone)) {
            smsInfoObj.set("userId", useridAndPhone.get(phone));
        }
        String content = shortMessageInfo.getMessage();
        // 短信内容超过1900个字符时截取前1899个字符保存
        if (StringUtils.isNotBlank(content) && content.length() > 1900) {
            // Content over 1900 characters is cut to its first 1899; for example, a 2000-character
            // message is stored as 1899 characters.
            content = content.substring(0, 1899);
        }
        smsInfoObj.set("content", content);
        smsInfoObj.set("messageid", shortMessageInfo.getMessageId());
        smsInfoObj.set("type", shortMessageInfo.getType());
        // 短信的消息状态，初始为0
        smsInfoObj.set("state", 0);
        return smsInfoObj;
    }

    /**
     * Builds the signed body fields in a TreeMap, so iteration follows key order: prod_inst_code,
     * prod_line_code, prod_version, req_id, timestamp. getNonce depends on this order.
     */
    private static SortedMap<String, Object> getPostBody() {
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String prodInstCode = productInfo.get("prodInstCode");

        String productVersion = getProductVersion();
        TenantInfo tenantInfo = RequestContext.get().getTenantInfo();
        Account account = AccountUtils.getAccountById(RequestContext.get().getAccountId());

        // 请求的body 体中有参与验签的数据，需要先存下来
        SortedMap<String, Object> bodyData = new TreeMap<>();
        bodyData.put(MessageHandler.TIMESTAMP, System.currentTimeMillis() / 1000);
        // req_id joins the tenant name and the account number with "&", both taken from the
        // current RequestContext.
        bodyData.put("req_id", tenantInfo.getName() + "&" + account.getAccountNumber());
        bodyData.put("prod_inst_code", prodInstCode);
        bodyData.put("prod_line_code", "C26");
        bodyData.put("prod_version", productVersion);
        return bodyData;
    }

    private static String getProductVersion() {
        String version = "";
        IndustryVersionInfo csVersion = IndustryVersionServiceHelper.getVersion("cosmic_bos", "kingdee");
        if (csVersion != null) {
            version = csVersion.getVersion();
        }
        if (StringUtils.isNotEmpty(version)) {
            String[] split = version.split("\\.");
            if (split.length == 4) {
                // 抹去最后一位即最后一个小版本
                version = String.join(".", Arrays.copyOf(split, split.length - 1));
            }
        }
        return version;
    }

    private static String getNonce(SortedMap<String, Object> params) {
        // 签名：按键排序后的参数值拼接盐值，再取SHA-256十六进制摘要
        StringBuilder values = new StringBuilder();
        // Only the values are joined, with no keys or separators; for example, the values "A",
        // "C26" and "5.0.1" give "AC265.0.1".
        Set<Map.Entry<String, Object>> entrySet = params.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            values.append(entry.getValue());
        }
        // The configured salt goes at the end of the joined values, before hashing.
        String salt = MessageServiceProperties.smsSalt;
        values.append(salt);
        String signSource = values.toString();

            String encodeNonce = "";
        try {
            // Any exception here is logged and an empty nonce is returned, and the request is
            // still sent.
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(signSource.getBytes(StandardCharsets.UTF_8));
            byte[] bytes = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            String temp = null;
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF turns negative bytes into 0–255, and a single hex digit gets a
                // leading "0", so 0x0A gives "0a". The result is always 64 lowercase hex
                // characters.
                temp = Integer.toHexString(bytes[i] & 0xFF);
                if (temp.length() == 1) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(temp);
            }
            encodeNonce = stringBuilder.toString();
        } catch (Exception e) {
            logger.error(String.format("sendSms getNonce error [%s]",
                    kd.bos.message.utils.MessageUtils.getExceptionStacktrace(e)));
        }
        return encodeNonce;
    }

    /**
     * Returns the API URL with "?smscode=" plus the channel code. "&signature=" is added only when
     * getSmsSignature gives a non-blank value. The send loop then appends country_code and phone.
     */
    private static String getPostUrlPart(ShortMessageInfo shortMessageInfo, MsgChannelInfo msgChannelInfo) {
        String signature = getSmsSignature(shortMessageInfo, msgChannelInfo);
        String smsCode = msgChannelInfo.getSmscode();
        StringBuilder url = new StringBuilder(msgChannelInfo.getSmsapiurl());
        url.append("?").append(MessageHandler.SMSCODE).append("=").append(smsCode);
        if (StringUtils.isNotBlank(signature)) {
            url.append("&").append(MessageHandler.SIGNATURE).append("=").append(signature);
        }
        return url.toString();
    }

    /**
     * Builds an immutable map of the WeiGouTong form fields: action "send", account, password,
     * extno, rt "json", the comma-joined mobiles and the content.
     */
    private static Map<String, Object> getWeiGouTongPostBody(MsgChannelInfo msgChannelInfo, String allPhone, String encodeContent) {
        ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
        builder.put(PARAM_ACTION, SEND);
        builder.put(PARAM_ACCOUNT, msgChannelInfo.getWeiGouTongClientId());
        builder.put("password", msgChannelInfo.getWeiGouTongClientSecret());
        // 商家自定义扩展代码
        builder.put(PARAM_EXTNO, msgChannelInfo.getWeiGouTongExtNo());
        // The rt field is set to "json", and the caller parses the response as JSON to read its
        // status.
        builder.put(PARAM_RT, JSON_STR);
        builder.put(PARAM_MOBILE, allPhone);
        // 内容不做 encode 处理
        builder.put(PARAM_CONTENT, encodeContent);
        return builder.build();
    }

    /**
     * A signature set on the message wins. Otherwise it is read from the channel's mobile app
     * config JSON, whose "signature" field is itself a JSON map from language code to signature
     * text.
     */
    private static String getSmsSignature(ShortMessageInfo shortMessageInfo, MsgChannelInfo msgChannelInfo) {
        String signature = shortMessageInfo.getSignature();
        if (StringUtils.isBlank(signature) && StringUtils.isNotBlank(msgChannelInfo.getMobileappconfig())) {
            JSONObject mobilAppConfig = JSON.parseObject(msgChannelInfo.getMobileappconfig());
            Map<String, Object> signatureMap =
                    SerializationUtils.fromJsonString(mobilAppConfig.getString("signature"), Map.class);
            // 获取签名
            Object st = signatureMap.get(RequestContext.get().getLang().toString());
            // The map is looked up with the current request language; a missing or blank entry
            // gives an empty signature, so getPostUrlPart leaves the parameter out.
            signature = StringUtils.isNotBlank(st) ? st.toString() : "";
        }
        return signature;
    }
}
