/*
 * Submit operation for base data that mirrors the save flow. setBredAndBrled runs over the batch
 * at the start of the transaction. At its end the rows are re-read by id and passed to
 * BaseDataHistoryFacade.batchSubmitBoDataHis, whose returned objects supply the vid written back
 * onto the in-memory entities by matching id.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

/**
 * 提交操作
 */
public class SWCHisBaseDataSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // vid is loaded so the entities carry the field that setDataEntitiesValue later
        // overwrites.
        fieldKeys.add("vid");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){return;}
        SWCHisBaseDataHelper.setBredAndBrled(dataEntities);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> ids = Arrays.asList(dataEntities).stream().map(dy->dy.getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.billEntityType.getName());
        QFilter filter = new QFilter("id", "in",ids);
        // The query uses the property list from getSelectProperties rather than the fields
        // prepared above, so the facade receives the rows as stored after submit.
        DynamicObject[] currDys = helper.query(SWCHisBaseDataHelper.getSelectProperties(billEntityType),new QFilter[]{filter});
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(this.billEntityType.getName());
        List<DynamicObject> boDyList = facade.batchSubmitBoDataHis(Arrays.asList(currDys));
        setDataEntitiesValue(dataEntities,boDyList);
    }

    private void setDataEntitiesValue(DynamicObject[] dataEntities, List<DynamicObject> boDyList) {
        // Does nothing when no entities came in or the facade returned no objects, leaving every
        // vid as it was.
        if(dataEntities == null || CollectionUtils.isEmpty(boDyList)){return;}
        // Duplicate ids keep the later entity. Example: a returned id 7 with vid 55 sets vid 55 on
        // entity 7, and a returned id with no entity is skipped.
        Map<Long,DynamicObject> idMap = Arrays.stream(dataEntities).collect(Collectors.toMap(data->data.getLong("id"), Function.identity(),
                (entity1, entity2) -> entity2));
        for (DynamicObject boDy : boDyList){
            DynamicObject dataEntity = idMap.get(boDy.getLong("id"));
            if(dataEntity == null){continue;}
            dataEntity.set("vid",boDy.get("vid"));
        }
    }


}
