/*
 * An immutable pair of a base data entity and its history entity, plus a time-series flag, built
 * by BaseDataHistoryHelper from the settings. getBsedFieldName always returns "bsed".
 */
package kd.swc.hsbp.common.history.model;

/**
 * 基础资料实体与其历史实体的对应关系
 */
public class SWCHistoryEntityModel {

    private final String entitynumber;
    private final String hisEntityNumber;
    private final boolean ts;

    public SWCHistoryEntityModel(String entitynumber, String hisEntityNumber, boolean ts) {
        this.entitynumber = entitynumber;
        this.hisEntityNumber = hisEntityNumber;
        this.ts = ts;
    }

    /** 基础资料实体 */
    public String getEntitynumber() {
        return entitynumber;
    }

    public String getHisEntityNumber() {
        return hisEntityNumber;
    }

    /** 是否时间序列 */
    public boolean isTs() {
        return ts;
    }

    public String getBsedFieldName() {
        return "bsed";
    }
}
