// Stand-in for the public-account gateway (connect/getAccessToken, sendNoticeMessage, updateNoticeMessage), served by LoopbackServer.
package loopback;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.utils.StringUtils;

/** Served under /lightservice: the base URL is url("/lightservice"). */
public class GatewayApi {

    private static final String CONNECT = "/lightservice/connect/";

    /** How many tokens getAccessToken issued. */
    public int tokenFetches;

    /** Each notice sent: bizId, toUser and content. */
    public final List<JSONObject> notices = new ArrayList<>();

    /** The last cardButton set, by bizId. */
    public final Map<String, String> cardButtons = new HashMap<>();

    private final Set<String> tokens = new HashSet<>();

    void register(LoopbackServer server) {
        server.route("/lightservice", this::answer);
    }

    private JSONObject answer(LoopbackServer.Request request) {
        JSONObject body = request.json();
        String path = request.path;
        if ((CONNECT + "getAccessToken").equals(path)) {
            if (StringUtils.isBlank(body.getString("eid")) || StringUtils.isBlank(body.getString("accountId"))
                    || StringUtils.isBlank(body.getString("secret"))) {
                return failure(10001, "eid, accountId and secret are required");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            tokenFetches++;
            JSONObject data = new JSONObject();
            data.put("accessToken", token);
            data.put("expireIn", 7200);
            JSONObject answer = success();
            answer.put("data", data);
            return answer;
        }
        boolean send = (CONNECT + "sendNoticeMessage").equals(path);
        if (!send && !(CONNECT + "updateNoticeMessage").equals(path)) {
            return failure(10404, "no such api: " + path);
        }
        String auth = request.headers.getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return failure(10401, "invalid access token");
        }
        if (send) {
            JSONObject content = body.getJSONObject("content");
            if (content == null || StringUtils.isBlank(content.getString("bizId"))) {
                return failure(10002, "content.bizId is required");
            }
            JSONObject notice = new JSONObject();
            notice.put("bizId", content.getString("bizId"));
            notice.put("toUser", body.getString("toUser"));
            notice.put("content", content);
            notices.add(notice);
            return success();
        }
        String bizId = body.getString("bizId");
        if (notices.stream().noneMatch(n -> n.getString("bizId").equals(bizId))) {
            return failure(10003, "unknown bizId: " + bizId);
        }
        JSONObject option = body.getJSONObject("option");
        JSONObject details = option == null ? null : option.getJSONObject("details");
        cardButtons.put(bizId, details == null ? null : details.getString("cardButton"));
        return success();
    }

    private static JSONObject success() {
        JSONObject answer = new JSONObject();
        answer.put("success", true);
        return answer;
    }

    private static JSONObject failure(int errorCode, String message) {
        JSONObject answer = new JSONObject();
        answer.put("success", false);
        answer.put("errorCode", errorCode);
        answer.put("message", message);
        return answer;
    }
}
