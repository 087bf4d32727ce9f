// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * The user's answers, by sponsor, read from a flat JSON object.
 */
public class InteractionConfirmResult {

    private final Map<String, Object> results = new HashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        if (json != null && !json.isEmpty()) {
            result.results.putAll(JSON.parseObject(json));
        }
        return result;
    }

    public Map<String, Object> getResults() {
        return results;
    }
}
