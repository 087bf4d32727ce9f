/*
 * Unaudit operation plugin that registers SWCHisBaseDataUnAuditValidator to check the records and
 * has the framework load the vid field with each data entity; its transaction hook makes no
 * changes to the entities.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataUnAuditValidator;

/**
 * 反审核操作
 */
public class SWCHisBaseDataUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SWCHisBaseDataUnAuditValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // vid is added so it is present on the entities the validator checks.
        fieldKeys.add("vid");
    }



    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){return;}
        this.billEntityType.getName();
    }
}
