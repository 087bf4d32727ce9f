package kd.swc.hsbp.common.history.model;

import java.util.Arrays;
import java.util.List;

/**
 * 历史版本数据状态 datastatus：0 待生效，1 生效中，2 已失效，-1 已废弃，-2 已删除
 */
public class SWCHisBaseConstants {

    /** 有效状态：待生效、生效中、已失效 */
    public static List<String> getValidStatus() {
        // A new fixed-size list on each call; "1" (effective) is included.
        return Arrays.asList("0", "1", "2");
    }
}
