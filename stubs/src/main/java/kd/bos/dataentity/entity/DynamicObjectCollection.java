// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of rows.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    public DynamicObjectCollection(DynamicObject[] rows) {
        super(Arrays.asList(rows));
    }
}
