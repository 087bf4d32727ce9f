/*
 * Keeps a base data row and its history versions in step, and each public method saves what it
 * changes. Save and submit write the row's values into the pending version its vid points to, and
 * make a new pending version when there is none. Audit and confirm make a version effective: for
 * time series, other versions with the same start day are marked deleted; otherwise every other
 * valid version is. After that, relink chains the effective versions by start date and copies the
 * newest one back into the base row. Deleting a version also calls relink, and deleting the base
 * rows removes all their versions outright.
 */
package kd.swc.hsbp.business.history;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.history.model.SWCHistoryEntityModel;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 基础资料的历史版本维护：每个方法保存它改动的数据
 */
public class BaseDataHistoryFacade {

    /**
     * Codes for datastatus. Only 0, 1 and 2 count as valid in getHisDataList, so versions marked
     * -2 drop out of every later search, and relink reads only status 1.
     */
    private static final String STATUS_PENDING = "0";
    private static final String STATUS_EFFECTIVE = "1";
    private static final String STATUS_DELETED = "-2";

    private final SWCHistoryEntityModel model;
    private final SWCDataServiceHelper currHelper;
    private final SWCDataServiceHelper hisHelper;

    /** 基础资料实体或历史实体 */
    public BaseDataHistoryFacade(String entityNumber) {
        // Either the base entity or its history entity resolves to the same model, so the two
        // helpers always cover one pair. An unknown name throws IllegalArgumentException.
        this.model = BaseDataHistoryHelper.getHistoryEntityModel(entityNumber);
        this.currHelper = new SWCDataServiceHelper(model.getEntitynumber());
        this.hisHelper = new SWCDataServiceHelper(model.getHisEntityNumber());
    }

    /** 基础资料复制为新的待生效历史版本，未保存 */
    public DynamicObject copyCurrDyToHisDy(DynamicObject currDy) {
        // The copy skips id, so the new version stays unsaved with id 0 and does not take the base
        // row's key. bo links the version back to its row.
        DynamicObject hisDy = BusinessDataServiceHelper.newDynamicObject(model.getHisEntityNumber());
        copyValues(currDy, hisDy);
        hisDy.set("bo", currDy.getLong("id"));
        hisDy.set("datastatus", STATUS_PENDING);
        return hisDy;
    }

    /** 每条基础资料有一个待生效版本：vid 指向的版本仍待生效则沿用，否则新建；版本取基础资料的值 */
    public List<DynamicObject> batchSaveBoDataHis(List<DynamicObject> currDys) {
        for (DynamicObject currDy : currDys) {
            // The version is saved before vid is read from it, so a new version already has its
            // id. The jobs test expects vid to equal the pending version's id.
            DynamicObject hisDy = takeValues(currDy, true);
            hisHelper.save(new DynamicObject[]{hisDy});
            currDy.set("vid", hisDy.getLong("id"));
        }
        // The base rows are saved in one batch after all their versions, each carrying its new
        // vid.
        currHelper.save(currDys.toArray(new DynamicObject[0]));
        return currDys;
    }

    public List<DynamicObject> batchSubmitBoDataHis(List<DynamicObject> currDys) {
        // Submit does exactly what save does.
        return batchSaveBoDataHis(currDys);
    }

    /** vid 指向的版本取基础资料的值，按插入确认生效 */
    public void batchAuditBoDataHis(List<DynamicObject> currDys) {
        // pendingOnly is false here, so audit reuses the vid's version whatever its status. The
        // "insert" mode keeps any later version rather than deleting it.
        List<DynamicObject> hisDys = currDys.stream().map(currDy -> takeValues(currDy, false)).collect(Collectors.toList());
        batchSaveAndConfirmDataHis(hisDys, "insert");
    }

    /**
     * 确认历史版本生效。时间序列：相同生效日期的其他有效版本删除，opType 为 delete 时其后第一个版本也删除；
     * 非时间序列：其他有效版本全部删除。然后重新衔接生效版本，基础资料显示最新版本。
     */
    public List<DynamicObject> batchSaveAndConfirmDataHis(List<DynamicObject> hisDys, String opType) {
        // Versions are confirmed one at a time, and each relinks before the next, so a later
        // version in the list sees the earlier ones already effective.
        for (DynamicObject hisDy : hisDys) {
            long boId = hisDy.getLong("bo");
            Date bsed = hisDy.getDate("bsed");
            List<DynamicObject> deleteDys = new ArrayList<>();
            DynamicObject afterDy = null;
            // 从新到旧，最后遇到的较晚版本就是其后第一个版本
            for (DynamicObject otherDy : SWCHisBaseDataHelper.getHisDataList(model.getHisEntityNumber(), boId, hisDy.getLong("id"))) {
                // For a non-time-series entity every other valid version goes, pending ones
                // included. dayEquals is false when either date is null.
                if (!model.isTs() || SWCDateTimeUtils.dayEquals(otherDy.getDate("bsed"), bsed)) {
                    deleteDys.add(otherDy);
                } else if (SWCDateTimeUtils.dayAfter(otherDy.getDate("bsed"), bsed)) {
                    afterDy = otherDy;
                }
            }
            // Only with "delete" is the following version dropped. With "insert" it stays, and
            // relink makes this version end where that one starts.
            if (afterDy != null && "delete".equals(opType)) {
                deleteDys.add(afterDy);
            }
            for (DynamicObject deleteDy : deleteDys) {
                deleteDy.set("datastatus", STATUS_DELETED);
                deleteDy.set("islastversion", Boolean.FALSE);
            }
            // The replaced versions are saved as deleted before this one turns effective, so
            // relink's query of status 1 no longer finds them.
            hisHelper.save(deleteDys.toArray(new DynamicObject[0]));
            hisDy.set("datastatus", STATUS_EFFECTIVE);
            hisHelper.save(new DynamicObject[]{hisDy});
            relink(boId);
        }
        return hisDys;
    }

    /** 编辑后的历史版本另存为新的待生效版本，原版本不变 */
    public void batchSaveNewDataHis(DynamicObject hisDy) {
        DynamicObject[] storedDys = hisHelper.query(new Object[]{hisDy.getLong("id")});
        // A stored version that is still pending is overwritten in place. Otherwise id 0 makes the
        // save store a new row, and the stored version is left as it was.
        if (storedDys.length == 0 || !STATUS_PENDING.equals(storedDys[0].getString("datastatus"))) {
            hisDy.set("id", 0L);
        }
        hisDy.set("datastatus", STATUS_PENDING);
        hisDy.set("islastversion", Boolean.FALSE);
        hisHelper.save(new DynamicObject[]{hisDy});
    }

    /** 删除历史版本；删除的是最新版本时，前一个生效版本取其失效日期 */
    public void batchDeleteDataHis(List<DynamicObject> hisDys) {
        Object[] ids = hisDys.stream().map(hisDy -> hisDy.getLong("id")).toArray();
        // The versions are reloaded by id, so islastversion, bsed and bsled are the stored values,
        // not the caller's edits.
        for (DynamicObject hisDy : hisHelper.query(ids)) {
            long boId = hisDy.getLong("bo");
            if (hisDy.getBoolean("islastversion")) {
                // relink never changes the last version's bsled, so this step is what reopens the
                // previous version. For example, deleting 2026-07-01~2199-12-31 turns
                // 2026-01-01~2026-07-01 into 2026-01-01~2199-12-31. The newest-first order makes
                // the break take the nearest earlier effective version.
                for (DynamicObject beforeDy : SWCHisBaseDataHelper.getHisDataList(model.getHisEntityNumber(), boId, hisDy.getLong("id"))) {
                    if (STATUS_EFFECTIVE.equals(beforeDy.getString("datastatus"))
                            && SWCDateTimeUtils.dayBefore(beforeDy.getDate("bsed"), hisDy.getDate("bsed"))) {
                        beforeDy.set("bsled", hisDy.get("bsled"));
                        hisHelper.save(new DynamicObject[]{beforeDy});
                        break;
                    }
                }
            }
            hisDy.set("datastatus", STATUS_DELETED);
            hisDy.set("islastversion", Boolean.FALSE);
            hisHelper.save(new DynamicObject[]{hisDy});
            relink(boId);
        }
    }

    /** 删除这些基础资料的全部历史版本 */
    public void batchDeleteBoDataHis(List<DynamicObject> currDys) {
        List<Long> boIds = currDys.stream().map(currDy -> currDy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] hisDys = hisHelper.query("id", new QFilter[]{new QFilter("bo", "in", boIds)});
        // These versions are removed from storage, not marked -2.
        hisHelper.delete(Arrays.stream(hisDys).map(DynamicObject::getPkValue).toArray());
    }

    /** vid 指向的版本取基础资料的值；没有该版本，或要求待生效而它不是，则新建版本 */
    private DynamicObject takeValues(DynamicObject currDy, boolean pendingOnly) {
        DynamicObject[] hisDys = hisHelper.query(new Object[]{currDy.getLong("vid")});
        // && binds tighter than ||: a new version is made when vid finds nothing, or when
        // pendingOnly is set and the found version is not pending. Saving after audit therefore
        // starts a new version, while audit reuses the effective one.
        if (hisDys.length == 0 || pendingOnly && !STATUS_PENDING.equals(hisDys[0].getString("datastatus"))) {
            return copyCurrDyToHisDy(currDy);
        }
        // datastatus, bo and islastversion are not base row properties, so copying keeps the
        // version's own status.
        copyValues(currDy, hisDys[0]);
        return hisDys[0];
    }

    /** 生效版本按生效日期衔接：每个版本在下一个版本生效时失效，最新的为当前版本，基础资料显示其值 */
    private void relink(long boId) {
        // Only effective versions take part, sorted by bsed ascending.
        QFilter filter = new QFilter("bo", "=", boId);
        filter.and("datastatus", "=", STATUS_EFFECTIVE);
        DynamicObject[] effectiveDys = hisHelper.query(SWCHisBaseDataHelper.getSelectProperties(model.getHisEntityNumber()),
                new QFilter[]{filter}, "bsed");
        // With no effective version the base row is left unchanged.
        if (effectiveDys.length == 0) {
            return;
        }
        int last = effectiveDys.length - 1;
        // For example, effective versions starting 2026-01-01 and 2026-07-01 give the first the
        // period 2026-01-01~2026-07-01 and make the second the last version. The last version
        // keeps its own bsled.
        for (int i = 0; i < last; i++) {
            effectiveDys[i].set("bsled", effectiveDys[i + 1].get("bsed"));
            effectiveDys[i].set("islastversion", Boolean.FALSE);
        }
        effectiveDys[last].set("islastversion", Boolean.TRUE);
        hisHelper.save(effectiveDys);
        DynamicObject[] currDys = currHelper.query(new Object[]{boId});
        for (DynamicObject currDy : currDys) {
            // Each base row with this id takes the newest version's values and points vid at it.
            SWCHisBaseDataHelper.updateHisDataToCurrent(model.getEntitynumber(), currHelper, currDy, effectiveDys[last]);
        }
        currHelper.save(currDys);
    }

    /** 除 id 外，两行都有的属性 */
    private static void copyValues(DynamicObject fromDy, DynamicObject toDy) {
        // The properties listed are the target's, and only those the source also has are copied.
        // id is skipped so the target keeps its own key.
        List<String> fromProperties = fromDy.getDataEntityType().getProperties();
        for (String property : toDy.getDataEntityType().getProperties()) {
            if (!"id".equals(property) && fromProperties.contains(property)) {
                toDy.set(property, fromDy.get(property));
            }
        }
    }
}
