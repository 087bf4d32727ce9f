/*
 * Abandons history versions of base data inside the operation transaction, once
 * SWCHisBaseDataHisAbandonValidator has checked them. Three option variables drive the work.
 * updateLastVersionIds names versions that become the latest again and are copied into the current
 * entity. deleteBoIds names current-entity rows to delete. updateNonLastVersionIds names operated
 * versions that lose the latest flag. The operated history rows are then saved with datastatus -1.
 * showInteractionMessage can raise a yes/no/cancel dialog whose answer is read back from the
 * operation option on a later run.
 */
package kd.swc.hsbp.opplugin.web;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.SWCConfirmType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataHisAbandonValidator;

/**
 * 历史基础资料放弃插件， 包含2种状态的放弃：
 * 1. 实体带时间戳，放弃生效的历史或待生效的历史
 * 2. 实体不带时间戳，放弃待生效的历史
 */
public class SWCHisBaseDataHisAbandonOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(SWCHisBaseDataHisAbandonOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验是否符合plugin
        e.addValidator(new SWCHisBaseDataHisAbandonValidator());
    }

    /**
     * This key is used both to raise the dialog and to look up its answer, so the two uses stay
     * matched through this one method.
     */
    private String getInteractionSponore() {
        return "kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisAbandonOp";
    }

    /**
     * The operated rows must carry datastatus and islastversion, because saveCurrHisDataEntitys
     * writes both before saving them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("datastatus");
        fieldKeys.add("islastversion");
        fieldKeys.add("bo");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }
    
    /**
     * The order of steps matters. Versions restored as latest are saved first, then pending
     * current rows are deleted, and only then are the abandoned rows saved. When the entity array
     * is null, none of the option-driven updates run either.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (null == objs) {
            return;
        }
        String hisEntity = billEntityType.getName();
        String currEntity = SWCHisBaseDataHelper.getCurrEntityByHis(hisEntity);
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper(hisEntity);
        
        // Holds comma-separated entries of the form id:something, and only the part before the
        // first colon is used; for example "101:a,102:b" yields version ids 101 and 102.
        String updateLastVersionIdsStr = getOption().getVariableValue("updateLastVersionIds");
        String deleteBoIds = "";  //历史实体对应的基础实体的id合集
        if (getOption().containsVariable("deleteBoIds")) {
            deleteBoIds = getOption().getVariableValue("deleteBoIds");
        }

        if (!SWCStringUtils.isEmpty(updateLastVersionIdsStr)) { //有历史实体的状态更新
            String[] updateLastVersionIds = updateLastVersionIdsStr.split(",");
            List<Long> vids = new ArrayList<>(updateLastVersionIds.length);
            for (String versionDataStr : updateLastVersionIds) {
                String[] versionData = versionDataStr.split(":");
                vids.add(Long.valueOf(versionData[0]));
            }

            DynamicObject[] hisDynamicObjects = getHisDynamicObjects(hisEntity, vids);
            List<Long> boIds = new ArrayList<>(hisDynamicObjects.length);
            for (DynamicObject dynamicObject : hisDynamicObjects) {
                boIds.add(dynamicObject.getLong("bo"));
            }

            SWCDataServiceHelper currHelper = new SWCDataServiceHelper(currEntity);
            DynamicObject[] currDynamicObjects = getCurrDynamicObjects(currEntity, boIds);
            // Current rows are keyed by id, so each history version finds its current row through
            // its bo value.
            Map<Long, DynamicObject> boMap = getDynamicObjectsMap(currDynamicObjects);
            // This array is filled in step with hisDynamicObjects, so the i-th current row is the
            // one updated from the i-th history version.
            DynamicObject[] currDynamicObjectsNew = new DynamicObject[hisDynamicObjects.length];
            int size = hisDynamicObjects.length;
            for (int i = 0; i < size; i++) {
                DynamicObject hisDynamicObject = hisDynamicObjects[i];
                hisDynamicObject.set("islastversion", Boolean.TRUE);
                Long boId = hisDynamicObject.getLong("bo");
                DynamicObject currDynamicObject = boMap.get(boId);
                SWCHisBaseDataHelper.updateHisDataToCurrent(currEntity, currHelper, currDynamicObject, hisDynamicObject);
                currDynamicObjectsNew[i] = currDynamicObject;
            }
            hisHelper.save(hisDynamicObjects);
            currHelper.save(currDynamicObjectsNew);
        }

        // deleteBoIds is a comma-separated id list. When the variable is absent it stays empty and
        // no delete is issued.
        if (SWCStringUtils.isNotEmpty(deleteBoIds)) {  //放弃待生效的基础实体，即删除
            SWCDataServiceHelper curHelper = new SWCDataServiceHelper(currEntity);
            curHelper.delete(deleteBoIds.split(","));
        }

        // 保存这次事务中数据
        saveCurrHisDataEntitys(hisHelper, objs);
    }
    
    /**
     * 保存实体中本次操作的历史实体
     */
    private void saveCurrHisDataEntitys(SWCDataServiceHelper hisHelper, DynamicObject[] objs) {
        String updateNonLastVersionIdsStr = getOption().getVariableValue("updateNonLastVersionIds");
        // Without this variable every operated row is still marked abandoned but keeps its
        // islastversion value.
        String[] updateNonLastVersionIds = updateNonLastVersionIdsStr == null ? null : updateNonLastVersionIdsStr.split(",");
        for (DynamicObject dataEntity : objs) {
            // 数据有效性
            Long vid = dataEntity.getLong("id");
            // Every operated version gets -1, whether or not its id appears in the list below.
            dataEntity.set("datastatus", "-1");
            if (updateNonLastVersionIds == null) {
                continue;
            }

            // 这个id的值需要修正
            for (String idStr : updateNonLastVersionIds) {
                // Ids are compared as decimal strings, so list entries must be bare numbers; for
                // example vid 205 matches "205" but not " 205".
                if (String.valueOf(vid).equals(idStr)) {
                    dataEntity.set("islastversion", Boolean.FALSE);
                }
            }
        }
        hisHelper.save(objs);
    }

    /**
     * Parses a fixed far-future date. If parsing fails, the error is logged and null is returned.
     */
    private Date getMaxLoseeffectDate() {
        Date bsled = null;
        try {
            bsled = SWCDateTimeUtils.parseDate("2199-12-31");
        } catch (ParseException e) {
            logger.error("日期解析失败。", e);
        }
        return bsled;
    }

    /**
     * When no answer is stored under this plugin's key, it throws KDInteractionException to open
     * hsbp_confirmdlg with the message and yes/no/cancel buttons. Once an answer is present, it
     * returns true only for "Yes" and false for anything else.
     */
    public boolean showInteractionMessage(String message) {
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            String result = (String) confirmResult.getResults().get(getInteractionSponore());
            if ("Yes".equals(result))
                return true;
            else
                return false;
        } else {
            InteractionContext interactionContext = new InteractionContext();
            interactionContext.setCustShowFormId("hsbp_confirmdlg");
            interactionContext.getCustShowParameter().put("message", message);
            interactionContext.getCustShowParameter().put("confirmType", String.valueOf(SWCConfirmType.YESNOCANCEL.getValue()));
            throw new KDInteractionException(getInteractionSponore(), interactionContext);
        }
    }

    /**
     * Rows are keyed by id, with the array length as the initial capacity. If two rows share an
     * id, the later one wins.
     */
    private Map<Long, DynamicObject> getDynamicObjectsMap(DynamicObject[] currDynamicObjects) {
        Map<Long, DynamicObject> map = new HashMap<>(currDynamicObjects.length);
        for (DynamicObject dynamicObject : currDynamicObjects) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return map;
    }

    /**
     * Loads the history rows whose id is in vids, selecting the properties SWCHisBaseDataHelper
     * lists for the history entity.
     */
    private DynamicObject[] getHisDynamicObjects(String hisEntity, List<Long> vids) {
        SWCDataServiceHelper hisHelper = new SWCDataServiceHelper(hisEntity);
        QFilter idFilter = new QFilter("id", "in", vids);
        QFilter[] dataFilterArray = { idFilter };
        String selectProperties = SWCHisBaseDataHelper.getSelectProperties(hisEntity);
        DynamicObject[] hisDynamicObjects = hisHelper.query(selectProperties, dataFilterArray);
        return hisDynamicObjects;
    }

    /**
     * Copies the bo ids into a Long array and loads the current-entity rows by primary key.
     */
    private DynamicObject[] getCurrDynamicObjects(String currEntity, List<Long> boIds) {
        SWCDataServiceHelper currHelper = new SWCDataServiceHelper(currEntity);
        Long[] pkArray = new Long[boIds.size()];
        for (int i = 0; i < boIds.size(); i++) {
            pkArray[i] = boIds.get(i);
        }
        DynamicObject[] currDynamicObjects = currHelper.query(pkArray);
        return currDynamicObjects;
    }

}
