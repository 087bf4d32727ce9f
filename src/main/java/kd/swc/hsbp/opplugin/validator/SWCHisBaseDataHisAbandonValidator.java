/*
 * Validates abandoning history versions and prepares the follow-up work through option variables.
 * Selected rows are keyed by version id and grouped by their bo, and all stored versions of those
 * bos are loaded newest bsed first. For each group, rows whose stored datastatus is not "1" get an
 * error and are dropped. If no effective version would then remain, the group is rejected unless
 * option deleteCurrentVersion is true, in which case its bo id is queued for deletion. Finally
 * three comma-joined id lists are written back to the option.
 */
package kd.swc.hsbp.opplugin.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCBaseUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 历史版本弃用校验：
 *  1 只能弃用已生效的版本；
 *  2 弃用后至少保留一个已生效的历史版本，允许删除当前版本时除外。
 */
public class SWCHisBaseDataHisAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        if (dataEntities.length > 0) {
            // On a duplicate id the later row wins; existsAfterAbandon uses this map only to test
            // whether a stored version is selected.
            Map<Long, ExtendedDataEntity> vidMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), Function.identity(), (o1, o2) -> o2));
            // The group lists built here are shrunk in place by checkHisDataStatus, so later steps
            // see only effective rows.
            Map<Long, List<ExtendedDataEntity>> boMap = Arrays.stream(dataEntities).collect(Collectors.groupingBy(o -> o.getDataEntity().getLong("bo")));
            checkCanAbandon(vidMap, boMap);
        }
    }

    /**
     * 判断参数版本能否弃用
     *  只能弃用部分已生效版本
     *  不能全部弃用，允许删除当前版本时除外
     * @param vidMap 参数版本ID和数据行的映射
     * @param boMap 参数版本和所属参数的映射
     */
    private void checkCanAbandon(Map<Long, ExtendedDataEntity> vidMap, Map<Long, List<ExtendedDataEntity>> boMap) {
        List<String> updateLastVersionIds = new ArrayList<>();
        List<String> updateNonLastVersionIds = new ArrayList<>();
        List<String> deleteBoIds = new ArrayList<>();
        // 获取所有相关参数及其下的所有参数版本
        Set<Long> boIds = boMap.keySet();
        // A single query covers every bo in the batch instead of one query per group.
        Map<Long, List<DynamicObject>> allBoMap = getDynamicObjectsByBoId(boIds);
        // 逐个检查每个参数下的参数版本能否弃用
        for (Map.Entry<Long, List<ExtendedDataEntity>> entry : boMap.entrySet()) {
            Long boId = entry.getKey();
            List<ExtendedDataEntity> boList = entry.getValue();
            List<DynamicObject> allVidList = allBoMap.get(boId);
            //校验弃用数据的状态，非已生效数据，报错修改。
            checkHisDataStatus(boList, allVidList);
            if (boList.isEmpty()) {
                continue;
            }
            // 弃用后不存在已生效的参数版本
            if (!existsAfterAbandon(vidMap, allVidList, updateLastVersionIds, updateNonLastVersionIds)) {
                if (!shouldDeleteCurrentVersion()) {
                    // 所有版本都弃用 不允许
                    for (ExtendedDataEntity dataEntity : boList) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("请最少保留一个历史版本记录", "SWCHisBaseDataHisAbandonValidator_0", "swc-hsbp-opplugin"));
                    }
                    continue;
                }
                //此处现在统一通过变量的值，判断是否可删除当前版本，后台服务进行实现真正的删除。
                deleteBoIds.add(boId.toString());
            }
        }
        //设置自定义变量，用于后台服务弃用。
        getOption().setVariableValue("updateLastVersionIds", SWCBaseUtils.join(updateLastVersionIds, ","));
        getOption().setVariableValue("updateNonLastVersionIds", SWCBaseUtils.join(updateNonLastVersionIds, ","));
        getOption().setVariableValue("deleteBoIds", SWCBaseUtils.join(deleteBoIds, ","));
    }

    /**
     * 弃用后是否还存在参数版本
     * @param vidMap 参数版本ID和数据行的映射
     * @param allVidList 某个主数据所有的参数版本
     * @param updateLastVersionIds 弃用当前版本后的新的当前版本（ID:失效日期）
     * @param updateNonLastVersionIds 将弃用的当前版本的ID
     * @return 弃用后是否还存在参数版本
     */
    private boolean existsAfterAbandon(Map<Long, ExtendedDataEntity> vidMap, List<DynamicObject> allVidList, List<String> updateLastVersionIds, List<String> updateNonLastVersionIds) {
        // Example, newest first: V1 effective, current and selected; V2 and V3 effective and not
        // selected. V1 goes to updateNonLastVersionIds; V2 is the next unselected one, so
        // "V2id:bsled" goes to updateLastVersionIds, the loop stops, and true is returned. If
        // every effective version is selected, the result is false.
        boolean existsAfterAbandon = false;
        boolean isLastVersionAbandon = false;
        for (DynamicObject dynamicObject : allVidList) {
            // Only effective versions count, both for surviving the abandon and for succeeding the
            // current version.
            if (!"1".equals(dynamicObject.getString("datastatus"))) {
                continue;
            }
            Long vid = (Long)dynamicObject.get("id");
            if (vidMap.containsKey(vid)) {
                // 弃用当前版本的情况
                if (dynamicObject.getBoolean("islastversion")) {
                    isLastVersionAbandon = true;
                    updateNonLastVersionIds.add(String.valueOf(vid));
                }
            } else {
                // One unselected effective version is enough for the bo to keep a version.
                existsAfterAbandon = true;
                // 已经弃用当前版本时，该未弃用的版本作为新的当前版本
                if (isLastVersionAbandon) {
                    Date bsled = dynamicObject.getDate("bsled");
                    updateLastVersionIds.add(vid.toString() + ":" + SWCDateTimeUtils.format(bsled, "yyyy-MM-dd"));
                    // Versions come newest bsed first, so the first unselected one after the
                    // current is the newest survivor. The result is already true, so stopping here
                    // loses nothing.
                    break;
                }
            }
        }
        return existsAfterAbandon;
    }

    private boolean shouldDeleteCurrentVersion() {
        if (getOption().containsVariable("deleteCurrentVersion")) {
            String deleteCurrentVersion = getOption().getVariableValue("deleteCurrentVersion");
            // Boolean.parseBoolean accepts only "true", ignoring case; any other value means the
            // current version may not be deleted.
            return SWCStringUtils.isNotEmpty(deleteCurrentVersion) && Boolean.parseBoolean(deleteCurrentVersion);
        }
        return false;
    }

    private void checkHisDataStatus(List<ExtendedDataEntity> dataList,List<DynamicObject> allVidList) {
        // Indexes the stored versions of this bo by id, so each selected row is looked up by id.
        Map<Long, DynamicObject> boVidMap = new HashMap<Long, DynamicObject>(allVidList.size());
        
        for (DynamicObject dynamicObject : allVidList) {
            boVidMap.put(dynamicObject.getLong("id"), dynamicObject);
        }
        List<ExtendedDataEntity> noEffectDataList = new ArrayList<ExtendedDataEntity>();
        for (ExtendedDataEntity dataEntity : dataList) {
            DynamicObject dynamicObject=dataEntity.getDataEntity();
            Long vid=dynamicObject.getLong("id");
            DynamicObject dyobj=boVidMap.get(vid);
            // Status is read from the stored version rather than from the row, and each selected
            // id is expected among its bo's queried versions.
            String dataStatus=dyobj.getString("datastatus");
            if (!"1".equals(dataStatus)) {
                noEffectDataList.add(dataEntity);
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("只能废弃已生效版本数据！", "SWCHisBaseDataHisAbandonValidator_1", "swc-hsbp-opplugin"));
            }
        }
        
        // Removes the rejected rows from the caller's group list, so the caller sees only
        // effective rows afterwards.
        dataList.removeAll(noEffectDataList);
    }
    
    private Map<Long, List<DynamicObject>> getDynamicObjectsByBoId(Set<Long> boIds) {
        QFilter boFilter = new QFilter("bo", "in", boIds);
        QFilter[] dataFilterArray = new QFilter[] {boFilter };
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityKey);
        DynamicObjectCollection dynObjects = serviceHelper.queryOriginalCollection(
            "id,bo,number,name,datastatus,islastversion,bsed,bsled",
            dataFilterArray, "bsed desc");
        return dynObjects.stream().collect(Collectors.groupingBy(o -> o.getLong("bo")));
    }
}
