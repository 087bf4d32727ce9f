// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties a plug-in asks the host to load onto the operation's rows.
 */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
