// Stand-in for the SMS platform and the WeiGouTong SMS service, served by LoopbackServer.
package loopback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.message.service.MessageServiceProperties;

/**
 * "/sms": the SMS platform, one POST per country code. "/weigoutong": the WeiGouTong form POST.
 */
public class SmsApi {

    /** The signed body values, in the order they are signed. */
    private static final String[] SIGNED = { "prod_inst_code", "prod_line_code", "prod_version", "req_id", "timestamp" };

    /** Each accepted platform request: country_code, phones (list), signature, smscode, content. */
    public final List<JSONObject> platform = new CopyOnWriteArrayList<>();

    /** One message per accepted WeiGouTong mobile: mobile, content, extno. */
    public final List<JSONObject> weiGouTong = new CopyOnWriteArrayList<>();

    private final AtomicLong smsIds = new AtomicLong(System.currentTimeMillis());

    void register(LoopbackServer server) {
        server.route("/sms", this::platform);
        server.route("/weigoutong", this::weiGouTong);
    }

    private JSONObject platform(LoopbackServer.Request request) {
        if (StringUtils.isBlank(request.headers.getFirst("X-Api-ClientID"))
                || StringUtils.isBlank(request.headers.getFirst("X-Api-ClientSecret"))) {
            return error("errcode", 401, "errmsg", "X-Api-ClientID and X-Api-ClientSecret are required");
        }
        JSONObject body = request.json();
        StringBuilder source = new StringBuilder();
        for (String key : SIGNED) {
            source.append(String.valueOf(body.get(key)));
        }
        source.append(MessageServiceProperties.smsSalt);
        if (!sha256(source.toString()).equals(body.getString("nonce"))) {
            return error("errcode", 403, "errmsg", "invalid nonce");
        }
        String phone = request.query.get("phone");
        if (StringUtils.isBlank(phone)) {
            return error("errcode", 400, "errmsg", "phone is required");
        }
        List<String> phones = Arrays.asList(phone.split(";"));
        JSONObject record = new JSONObject();
        record.put("country_code", request.query.get("country_code"));
        record.put("phones", phones);
        record.put("signature", request.query.get("signature"));
        record.put("smscode", request.query.get("smscode"));
        record.put("content", body.getJSONArray("content"));
        platform.add(record);
        JSONObject answer = new JSONObject();
        answer.put("errcode", 0);
        if (phones.size() == 1) {
            answer.put("smsid", smsIds.incrementAndGet());
            answer.put("phone", phone);
            return answer;
        }
        JSONArray detail = new JSONArray();
        for (String number : phones) {
            JSONObject sent = new JSONObject();
            sent.put("errcode", 0);
            sent.put("smsid", smsIds.incrementAndGet());
            sent.put("phone", number);
            detail.add(sent);
        }
        answer.put("detail", detail);
        return answer;
    }

    private JSONObject weiGouTong(LoopbackServer.Request request) {
        Map<String, String> form = request.form();
        if (StringUtils.isBlank(form.get("account")) || StringUtils.isBlank(form.get("password"))
                || StringUtils.isBlank(form.get("mobile"))) {
            return error("status", 1, "message", "account, password and mobile are required");
        }
        JSONArray list = new JSONArray();
        for (String mobile : form.get("mobile").split(",")) {
            JSONObject message = new JSONObject();
            message.put("mobile", mobile);
            message.put("content", form.get("content"));
            message.put("extno", form.get("extno"));
            weiGouTong.add(message);
            JSONObject sent = new JSONObject();
            sent.put("mobile", mobile);
            sent.put("mid", smsIds.incrementAndGet());
            list.add(sent);
        }
        JSONObject answer = new JSONObject();
        answer.put("status", 0);
        answer.put("list", list);
        return answer;
    }

    private static JSONObject error(String codeKey, int code, String messageKey, String message) {
        JSONObject answer = new JSONObject();
        answer.put(codeKey, code);
        answer.put(messageKey, message);
        return answer;
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
