/*
 * Operation plugin that saves a history record of base data as a new version. It asks the
 * framework to load bsed, bsled and createorg, and registers a control-strategy validator and a
 * history-save validator. At the start of the operation transaction it runs
 * SWCHisBaseDataHelper.setBredAndBrled over the batch, then passes the first entity to
 * BaseDataHistoryFacade.batchSaveNewDataHis.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.opplugin.validator.SWCBaseDataCtrlStrategyValidator;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataHisSaveValidator;

/**
 * 历史版本保存操作
 */
public class SWCHisBaseDataHisSaveOp extends AbstractOperationServicePlugIn {
    public SWCHisBaseDataHisSaveOp() {
    }


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("createorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SWCBaseDataCtrlStrategyValidator());
        e.addValidator(new SWCHisBaseDataHisSaveValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if(objs == null){return;}
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){return;}
        // Runs on the whole array before the facade save, so the entity passed to the facade
        // already carries whatever this helper sets.
        SWCHisBaseDataHelper.setBredAndBrled(dataEntities);
        //历史保存为新版本。
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(this.billEntityType.getName());
        // Only index 0 is handed to the facade, and it is read again from the event args rather
        // than from the local array.
        facade.batchSaveNewDataHis(e.getDataEntities()[0]);
    }


}
