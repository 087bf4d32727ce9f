/*
 * Runs after the audit transaction. It collects the ids of the audited rows and re-reads those
 * rows from the bill entity, using the property list SWCHisBaseDataHelper builds for that entity
 * type. The fresh rows then go to BaseDataHistoryFacade, which audits their history data.
 */
package kd.swc.hsbp.opplugin.web;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;

public class SWCHisBaseDataAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        dataEntities=e.getDataEntities();
        // 根据历史实体获取数据
        Set<Long> ids = Arrays.asList(dataEntities).stream().map((dy) -> dy.getLong("id"))
                .collect(Collectors.toSet());
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billEntityType.getName());
        // The ids come from a set, so an id that appears twice among the audited rows is queried
        // only once.
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObject[] currDys = helper.query(SWCHisBaseDataHelper.getSelectProperties(billEntityType), new QFilter[]{filter});
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(billEntityType.getName());
        facade.batchAuditBoDataHis(Arrays.asList(currDys));
    }
}
