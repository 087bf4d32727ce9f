/*
 * Reads the history settings once, when the class loads, from swc-hisbasedata.properties on the
 * classpath. Each key names a base data entity, and its value gives the history entity and a
 * time-series flag. getHistoryEntityModel scans the entries and builds a model from the first one
 * whose key or history entity matches. Properties gives no order, so a name that appears under two
 * keys could match either one.
 */
package kd.swc.hsbp.business.history;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.history.model.SWCHistoryEntityModel;

/**
 * 历史基础资料的实体配置：swc-hisbasedata.properties，每行 基础资料实体=历史实体,是否时间序列
 */
public class BaseDataHistoryHelper {

    private static final Properties SETTINGS = loadSettings();

    /** 基础资料实体或历史实体对应的模型 */
    public static SWCHistoryEntityModel getHistoryEntityModel(String entityNumber) {
        for (String entity : SETTINGS.stringPropertyNames()) {
            // The value is split on commas with any surrounding spaces. For instance,
            // "hsbp_tssample=hsbp_tssamplehis, true" gives the model (hsbp_tssample,
            // hsbp_tssamplehis, true). Only "true", in any case, marks a time series, and a value
            // with no comma has no his[1] and throws ArrayIndexOutOfBoundsException.
            String[] his = SETTINGS.getProperty(entity).split("\\s*,\\s*");
            if (entity.equals(entityNumber) || his[0].equals(entityNumber)) {
                return new SWCHistoryEntityModel(entity, his[0], Boolean.parseBoolean(his[1]));
            }
        }
        throw new IllegalArgumentException("no history entity for " + entityNumber);
    }

    public static Map<Long, DynamicObject> convertArrayToMap(DynamicObject[] dynamicObjects, String key) {
        // Rows are keyed by the long value of the named property, and when two rows share a key
        // the later one wins.
        Map<Long, DynamicObject> map = new HashMap<>(dynamicObjects.length);
        for (DynamicObject dynamicObject : dynamicObjects) {
            map.put(dynamicObject.getLong(key), dynamicObject);
        }
        return map;
    }

    private static Properties loadSettings() {
        Properties settings = new Properties();
        try (InputStream in = BaseDataHistoryHelper.class.getResourceAsStream("/swc-hisbasedata.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return settings;
    }
}
