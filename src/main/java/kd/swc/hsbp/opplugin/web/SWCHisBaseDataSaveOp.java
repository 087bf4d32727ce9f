/*
 * Save operation for base data that keeps a history record in step. At the start of the
 * transaction it runs SWCHisBaseDataHelper.setBredAndBrled over the batch. Once the transaction
 * ends, it re-reads the saved rows by id and hands them to
 * BaseDataHistoryFacade.batchSaveBoDataHis. It then copies the vid of each returned object back
 * onto the matching in-memory entity, which is why vid is among the prepared fields.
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
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataSaveValidator;

/**
 * 保存操作
 */
public class SWCHisBaseDataSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("vid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SWCHisBaseDataSaveValidator());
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
        // The ids go into a set, so an id repeated in the batch is queried only once.
        Set<Long> ids = Arrays.asList(dataEntities).stream().map(dy->dy.getLong("id")).collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(this.billEntityType.getName());
        QFilter filter = new QFilter("id", "in",ids);
        // Rows are re-read with the property list from getSelectProperties, so the facade gets
        // those properties rather than only the fields prepared for this operation.
        DynamicObject[] currDys = helper.query(SWCHisBaseDataHelper.getSelectProperties(billEntityType),new QFilter[]{filter});
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(this.billEntityType.getName());
        List<DynamicObject> boDyList = facade.batchSaveBoDataHis(Arrays.asList(currDys));
        setDataEntitiesValue(dataEntities,boDyList);
    }

    private void setDataEntitiesValue(DynamicObject[] dataEntities, List<DynamicObject> boDyList) {
        if(dataEntities == null || CollectionUtils.isEmpty(boDyList)){return;}
        // Indexes the entities by id; if two share an id, the later one wins, so only it receives
        // the vid.
        Map<Long,DynamicObject> idMap = Arrays.stream(dataEntities).collect(Collectors.toMap(data->data.getLong("id"), Function.identity(),
                (entity1, entity2) -> entity2));
        // Example: entities with ids 101 and 102 and a returned list holding only id 101 with vid
        // 9001 leave 101 with vid 9001 and 102 unchanged; returned ids with no matching entity are
        // skipped.
        for (DynamicObject boDy : boDyList){
            DynamicObject dataEntity = idMap.get(boDy.getLong("id"));
            if(dataEntity == null){continue;}
            dataEntity.set("vid",boDy.get("vid"));
        }
    }

}
