// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The rows of the operation, before its transaction.
 */
public class BeforeOperationArgs {

    /** true ends the operation before its transaction */
    public boolean cancel;

    private final DynamicObject[] dataEntities;

    public BeforeOperationArgs(DynamicObject[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
