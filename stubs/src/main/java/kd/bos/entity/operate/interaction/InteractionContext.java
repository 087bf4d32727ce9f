// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

/**
 * The form that the client shows to ask the user, with its show parameters.
 */
public class InteractionContext {

    private String custShowFormId;
    private final Map<String, Object> custShowParameter = new HashMap<>();

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }

    public String getCustShowFormId() {
        return custShowFormId;
    }

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
