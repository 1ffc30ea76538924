// Stand-in for the WeChat Work API (gettoken, message/send, message/update_taskcard), served by LoopbackServer.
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

public class WeixinqyApi {

    /** Each message body received by message/send with a valid token. */
    public final List<JSONObject> messages = new ArrayList<>();

    /** The last clicked_key per task_id, set by message/update_taskcard. */
    public final Map<String, String> clickedKeys = new HashMap<>();

    private final Set<String> tokens = new HashSet<>();

    private final Set<String> taskIds = new HashSet<>();

    void register(LoopbackServer server) {
        server.route("/cgi-bin/gettoken", this::getToken);
        server.route("/cgi-bin/message/send", this::send);
        server.route("/cgi-bin/message/update_taskcard", this::updateTaskCard);
    }

    private JSONObject getToken(LoopbackServer.Request request) {
        // Any non-blank corpid and corpsecret get a token in this stub; the WeChat Work service
        // checks the pair and refuses a wrong secret.
        if (StringUtils.isBlank(request.query.get("corpid")) || StringUtils.isBlank(request.query.get("corpsecret"))) {
            return error(40001, "invalid corpid or corpsecret");
        }
        String token = UUID.randomUUID().toString();
        // Tokens kept here never expire despite expires_in, while the real service rejects a token
        // after those 7200 seconds.
        tokens.add(token);
        JSONObject answer = error(0, "ok");
        answer.put("access_token", token);
        answer.put("expires_in", 7200);
        return answer;
    }

    private JSONObject send(LoopbackServer.Request request) {
        if (!tokens.contains(request.query.get("access_token"))) {
            return error(40014, "invalid access_token");
        }
        JSONObject message = request.json();
        if (StringUtils.isBlank(message.getString("touser"))) {
            return error(40031, "invalid touser");
        }
        messages.add(message);
        JSONObject card = message.getJSONObject("taskcard");
        if (card != null) {
            taskIds.add(card.getString("task_id"));
        }
        JSONObject answer = error(0, "ok");
        answer.put("msgid", UUID.randomUUID().toString());
        return answer;
    }

    private JSONObject updateTaskCard(LoopbackServer.Request request) {
        if (!tokens.contains(request.query.get("access_token"))) {
            return error(40014, "invalid access_token");
        }
        JSONObject update = request.json();
        String taskId = update.getString("task_id");
        if (!taskIds.contains(taskId)) {
            return error(40058, "unknown task_id " + taskId);
        }
        clickedKeys.put(taskId, update.getString("clicked_key"));
        return error(0, "ok");
    }

    private static JSONObject error(int code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("errcode", code);
        answer.put("errmsg", message);
        return answer;
    }
}
