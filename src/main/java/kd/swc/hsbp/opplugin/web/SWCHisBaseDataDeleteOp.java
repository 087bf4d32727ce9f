/*
 * Runs after the delete transaction and passes the deleted rows, as the event supplies them, to
 * BaseDataHistoryFacade, which deletes their history data in one batch.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.Arrays;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;

/**
 * 删除接口响应增加删除历史数据接口
 */
public class SWCHisBaseDataDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        dataEntities=e.getDataEntities();
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(billEntityType.getName());
        facade.batchDeleteBoDataHis(Arrays.asList(dataEntities));
    }

}
