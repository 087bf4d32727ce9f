// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A row of an operation as its validators see it.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
