/*
 * Operation plugin that deletes history versions of base data. It asks the framework to load the
 * bo, datastatus, bsed, bsled and createorg fields, and registers a control-strategy validator and
 * a history-delete validator. After the operation transaction it hands every data entity to
 * BaseDataHistoryFacade for batch deletion, with the facade keyed by the bill entity name.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.opplugin.validator.SWCBaseDataCtrlStrategyValidator;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataHisDeleteValidator;

public class SWCHisBaseDataHisDeleteOp extends AbstractOperationServicePlugIn {
    public SWCHisBaseDataHisDeleteOp() {
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added to this list are loaded onto the data entities that the validators and
        // transaction events receive.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bo");
        fieldKeys.add("datastatus");
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("createorg");
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SWCBaseDataCtrlStrategyValidator());
        e.addValidator(new SWCHisBaseDataHisDeleteValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //删除历史版本数据
        DynamicObject[] dataEntities = e.getDataEntities();
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(this.billEntityType.getName());
        facade.batchDeleteDataHis(Arrays.asList(dataEntities));
    }
}
