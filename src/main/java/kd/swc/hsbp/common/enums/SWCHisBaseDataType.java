/*
 * Kinds of history base data, each with the text code that getCode returns for comparison with an
 * operation parameter.
 */
package kd.swc.hsbp.common.enums;

/**
 * 历史基础资料类型，与操作参数 baseDataType 比较
 */
public enum SWCHisBaseDataType {

    /** 时间序列的历史基础资料 */
    TSHISBASEDATA("1"),
    /** 时间序列的历史块基础资料 */
    TSHISBLOCKBASEDATA("2"),
    /** 非时间序列的历史块基础资料 */
    NOTSHISBLOCKBASEDATA("3");

    private final String code;

    SWCHisBaseDataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
