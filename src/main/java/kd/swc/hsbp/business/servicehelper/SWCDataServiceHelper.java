/*
 * Binds one entity name to the platform's load, save and delete helpers, so callers read and write
 * that entity without naming it each time. The query overloads with no order pass null for it, and
 * the collection forms wrap the same arrays. count loads only ids and counts them. save does not
 * use the bound name and saves whatever rows it is given.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * 单个实体的数据读写
 */
public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters, orderBy);
    }

    /** 按主键查询，带全部属性 */
    public DynamicObject[] query(Object[] ids) {
        // Loads by primary key using the registered type, so all of the entity's properties are
        // filled.
        return BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters) {
        return queryOriginalCollection(selectProperties, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectProperties, QFilter[] filters, String orderBy) {
        return new DynamicObjectCollection(query(selectProperties, filters, orderBy));
    }

    public int count(QFilter[] filters) {
        return query("id", filters).length;
    }

    public void save(DynamicObject[] dataEntities) {
        SaveServiceHelper.save(dataEntities);
    }

    /** 主键可以是数字或文本 */
    public void delete(Object[] ids) {
        DeleteServiceHelper.delete(entityName, ids);
    }
}
