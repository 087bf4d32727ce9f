/*
 * Validates deleting history versions in two passes over the selected rows grouped by bo. First,
 * every row of a bo whose main record has a status other than "C" is rejected. Second, rows
 * already deleted ("-2") are flagged, and for each bo the selected valid-status rows are rejected
 * when they would remove every valid-status version stored. Each error message begins with the
 * row's bsed~bsled range. Both passes always run, so one row can collect several errors.
 */
package kd.swc.hsbp.opplugin.validator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.history.model.SWCHistoryEntityModel;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 历史版本删除校验：
 * 1 主数据必须已审核；
 * 2 已删除的数据不能再删除；
 * 3 必须保留的最低历史版本校验。
 */
public class SWCHisBaseDataHisDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (dataEntities.length > 0) {
            Map<Long, ExtendedDataEntity> vidMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), Function.identity(), (o1, o2) -> o2));
            Map<Long, List<ExtendedDataEntity>> boMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> o.getDataEntity().getLong("bo")));
            // The history model supplies the main entity number, which checkBoStatus needs because
            // it checks the main records, not the versions.
            SWCHistoryEntityModel model = BaseDataHistoryHelper.getHistoryEntityModel(entityKey);
            checkBoStatus(model, vidMap, boMap);
            checkCanDelete(vidMap, boMap);
        }
    }

    /**
     * 主数据未审核时，不允许删除其历史版本。
     * 给出提示：{0}，当前数据未审核，不允许删除历史版本，请继续对当前数据进行操作
     * @param model    历史版本实体模型
     * @param vidMap   参数版本ID和数据行的映射
     * @param boMap    参数版本和所属参数的映射
     */
    private void checkBoStatus(SWCHistoryEntityModel model, Map<Long, ExtendedDataEntity> vidMap, Map<Long, List<ExtendedDataEntity>> boMap) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(model.getEntitynumber());
        QFilter boFilter = new QFilter("id", "in", boMap.keySet());
        // Only bos not in status "C" come back; if none do, the method returns without errors.
        boFilter.and("status", "!=", "C");
        DynamicObjectCollection notAuditDys = serviceHelper.queryOriginalCollection("id", new QFilter[]{boFilter});
        if (CollectionUtils.isEmpty(notAuditDys)) {
            return;
        }
        String msg = ResManager.loadKDString("{0}，当前数据未审核，不允许删除历史版本，请继续对当前数据进行操作。", "SWCHisBaseDataHisDeleteValidator_2", "swc-hsbp-opplugin");
        List<ExtendedDataEntity> boList = null;
        for (DynamicObject notAudit : notAuditDys) {
            // The returned ids come from boMap's keys, so each one maps to a group of selected
            // rows.
            boList = boMap.get(notAudit.get("id"));
            for (ExtendedDataEntity dataEntity : boList) {
                addErrorMessage(dataEntity, MessageFormat.format(msg, getMsgheader(dataEntity)));
            }
        }
    }

    /**
     * 判断参数版本能否删除
     * 必须至少保留一个有效状态的历史版本记录
     * @param vidMap   参数版本ID和数据行的映射
     * @param boMap    参数版本和所属参数的映射
     */
    private void checkCanDelete(Map<Long, ExtendedDataEntity> vidMap, Map<Long, List<ExtendedDataEntity>> boMap) {
        // 获取所有相关参数及其下的所有参数版本
        Set<Long> boIds = boMap.keySet();
        Map<Long, List<DynamicObject>> allBoMap = getDynamicObjectsByBoId(boIds);
        // 逐个检查每个参数下的参数版本能否删除
        String msg = ResManager.loadKDString("{0}，请最少保留一个待生效、生效中或者已失效的历史版本记录。", "SWCHisBaseDataHisDeleteValidator_0", "swc-hsbp-opplugin");
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : boMap.entrySet()) {
            Long boId = entry.getKey();
            // Besides filtering, getValidHis adds the "already deleted" error for rows with status
            // "-2".
            List<ExtendedDataEntity> boList = getValidHis(entry.getValue());
            List<DynamicObject> allVidList = allBoMap.get(boId);
            // 删除后仍存在有效的历史版本，可以删除历史版本。
            if (!CollectionUtils.isEmpty(allVidList) && boList.size() != allVidList.size()) {
                continue;
            }
            // 所有的历史版本都进行删除，不允许。
            for (ExtendedDataEntity dataEntity : boList) {
                addErrorMessage(dataEntity, MessageFormat.format(msg, getMsgheader(dataEntity)));
            }
        }
    }

    /**
     * 获取报错信息前缀
     * @param dataEntity 数据行实体
     * @return 详细日期格式化后的字符串
     */
    private Object getMsgheader(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        // Produces a prefix such as "bsed~bsled", with each date formatted as yyyy-MM-dd.
        return SWCDateTimeUtils.format(data.getDate("bsed"), "yyyy-MM-dd")
            + "~"
            + SWCDateTimeUtils.format(data.getDate("bsled"), "yyyy-MM-dd");
    }

    /**
     * 获取有效状态的历史版本
     * @param hisList 某个主数据下的所有历史版本
     * @return 有效状态的参数版本
     */
    private List<ExtendedDataEntity> getValidHis(List<ExtendedDataEntity> hisList) {
        List<ExtendedDataEntity> newList = new ArrayList<>(hisList.size());
        String msg = ResManager.loadKDString("{0}，该数据已经删除。", "SWCHisBaseDataHisDeleteValidator_1", "swc-hsbp-opplugin");
        List<String> valids = SWCHisBaseConstants.getValidStatus();
        for (ExtendedDataEntity data : hisList) {
            // 数据已经删除
            String status = data.getDataEntity().getString("datastatus");
            // This error does not exclude the row; whether it is still counted depends on whether
            // "-2" is in the valid status list.
            if ("-2".equals(status)) {
                addErrorMessage(data, MessageFormat.format(msg, getMsgheader(data)));
            }
            if (valids.contains(status)) {
                newList.add(data);
            }
        }
        return newList;
    }
    
    /**
     * 按主数据ID查询有效状态的历史版本，并按主数据分组。
     *
     * @param boIds 主数据ID
     * @return key为主数据ID，value为其历史版本列表
     */
    private Map<Long, List<DynamicObject>> getDynamicObjectsByBoId(Set<Long> boIds) {
        QFilter boFilter = new QFilter("bo", "in", boIds);
        // The stored versions are filtered by the same valid status list as getValidHis, so both
        // sides of the count comparison use one set of statuses.
        boFilter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());
        QFilter[] dataFilterArray = new QFilter[] {boFilter };
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityKey);
        DynamicObjectCollection dynObjects = serviceHelper.queryOriginalCollection(
            "id,bo,datastatus,bsed",
            dataFilterArray, "bsed desc");
        // Groups by bo, so allBoMap.get returns null for a bo that has no valid-status versions.
        return dynObjects.stream().collect(Collectors.groupingBy(o -> o.getLong("bo")));
    }
}
