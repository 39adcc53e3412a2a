/*
 * Part of the API stand-in (see ApiServer): the app version check.
 *
 * GET version/android/{versionName} compares the app's version with the current and the lowest
 * accepted version in the seed's "version" object: below the lowest is a mandatory update, below
 * the current an available update; otherwise the seed's message (shown once per id, or always),
 * or ok. While maintenance is on, every call answers HTTP 503.
 *
 * Seed: "version": {"current": "1.6.12", "lowest": "1.0.0", "updateMessage": "...",
 *                   "message": {"id": "1", "text": "...", "show": "once" | "always"} (optional),
 *                   "maintenance": false}
 */
package apistub;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionApi {
    private final ApiServer server;

    /** The versions, the message and the maintenance flag; a test or a run may change them. */
    public volatile String current;
    public volatile String lowest;
    public volatile String updateMessage;
    public volatile String messageId;
    public volatile String messageText;
    public volatile String messageShow;
    public volatile boolean maintenance;

    public VersionApi(ApiServer server) {
        this.server = server;
        JSONObject version = server.seed.optJSONObject("version");
        if (version == null)
            version = new JSONObject();
        current = version.optString("current", "0");
        lowest = version.optString("lowest", "0");
        updateMessage = version.optString("updateMessage", "");
        JSONObject message = version.optJSONObject("message");
        if (message != null) {
            messageId = message.optString("id");
            messageText = message.optString("text");
            messageShow = message.optString("show", "once");
        }
        maintenance = version.optBoolean("maintenance", false);
        server.route("GET", "/version/android/([^/]+)", this::check);
    }

    /** Sets the message that an up-to-date app gets: shown once per id, or always; null text for none. */
    public void setMessage(String id, String text, String show) {
        messageId = id;
        messageText = text;
        messageShow = show;
    }

    private ApiServer.Reply check(ApiServer.Call call) throws JSONException {
        if (maintenance)
            return ApiServer.Reply.error(503, "Maintenance");
        String versionName = call.group(1);
        JSONObject version = new JSONObject();
        JSONObject result = new JSONObject().put("version", version);
        if (compare(versionName, lowest) < 0) {
            version.put("type", "updateMandatory").put("message", updateMessage);
        } else if (compare(versionName, current) < 0) {
            version.put("type", "updateAvailable").put("message", updateMessage);
        } else if (messageText != null) {
            version.put("type", "always".equals(messageShow) ? "showAlways" : "showOnce").put("message", messageText);
            result.put("id", messageId);
        } else {
            version.put("type", "ok");
        }
        return ApiServer.Reply.ok(result);
    }

    /** Compares dotted version names part by part as numbers ("1.10" is above "1.9"); a part that is no number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int diff = Integer.compare(part(x, i), part(y, i));
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        if (i >= parts.length)
            return 0;
        try {
            return Integer.parseInt(parts[i].replaceAll("[^0-9].*$", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
