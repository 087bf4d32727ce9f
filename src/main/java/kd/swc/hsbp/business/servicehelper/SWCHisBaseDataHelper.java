/*
 * Static helpers shared by the history base data code. The entity mapping goes both ways through
 * BaseDataHistoryHelper. Property lists are joined into select strings. Open dates get defaults.
 * getHisDataList finds a row's other valid versions, and updateHisDataToCurrent copies a version's
 * values back into its base row. None of these helpers saves anything, so callers save the rows
 * they change.
 */
package kd.swc.hsbp.business.servicehelper;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 历史基础资料的公共方法
 */
public class SWCHisBaseDataHelper {

    /**
     * Serves as the end date of a version that stays open.
     */
    private static final String MAX_BSLED = "2199-12-31";

    public static String getHisEntityByCurr(String currEntity) {
        return BaseDataHistoryHelper.getHistoryEntityModel(currEntity).getHisEntityNumber();
    }

    public static String getCurrEntityByHis(String hisEntity) {
        return BaseDataHistoryHelper.getHistoryEntityModel(hisEntity).getEntitynumber();
    }

    /** 实体的全部属性，逗号分隔 */
    public static String getSelectProperties(MainEntityType entityType) {
        return String.join(",", entityType.getProperties());
    }

    public static String getSelectProperties(String entityName) {
        return getSelectProperties(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** 生效日期为空取今天，失效日期为空取 2199-12-31 */
    public static void setBredAndBrled(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            if (dataEntity.getDate("bsed") == null) {
                // Today's date is formatted and then parsed again, which drops the time of day, so
                // bsed is midnight of the current day.
                dataEntity.set("bsed", toDate(SWCDateTimeUtils.formatDate(new Date())));
            }
            if (dataEntity.getDate("bsled") == null) {
                dataEntity.set("bsled", toDate(MAX_BSLED));
            }
        }
    }

    public static boolean isDateEqualsMaxBrled(Date date) {
        // Compares by day, so any time of day is ignored, and a null date gives false.
        return SWCDateTimeUtils.dayEquals(date, toDate(MAX_BSLED));
    }

    /** 业务对象除 vid 外的有效历史版本，按生效日期从新到旧 */
    public static DynamicObject[] getHisDataList(String hisEntity, Long boId, Long vid) {
        QFilter filter = new QFilter("bo", "=", boId);
        // The version itself is left out, and statuses outside 0, 1 and 2 (-1 and -2) are filtered
        // away. The order is bsed descending, which the loops in BaseDataHistoryFacade rely on.
        filter.and("id", "!=", vid);
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        return new SWCDataServiceHelper(hisEntity).query(getSelectProperties(hisEntity), new QFilter[]{filter}, "bsed desc");
    }

    /** 历史版本的值（除 id 外两个实体都有的属性）写回基础资料，vid 指向该版本；由调用方保存 */
    public static void updateHisDataToCurrent(String currEntity, SWCDataServiceHelper currHelper, DynamicObject currDy,
                                              DynamicObject hisDy) {
        List<String> hisProperties = hisDy.getDataEntityType().getProperties();
        for (String property : currDy.getDataEntityType().getProperties()) {
            // id is skipped so the base row keeps its own key. vid is then set after the loop to
            // the version's id.
            if (!"id".equals(property) && hisProperties.contains(property)) {
                currDy.set(property, hisDy.get(property));
            }
        }
        currDy.set("vid", hisDy.getLong("id"));
    }

    private static Date toDate(String text) {
        try {
            return SWCDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            // The only inputs are fixed dates and today's formatted text, and a failed parse
            // surfaces as an unchecked exception.
            throw new IllegalArgumentException(text, e);
        }
    }
}
