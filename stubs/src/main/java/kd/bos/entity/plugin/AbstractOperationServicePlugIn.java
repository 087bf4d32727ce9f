// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * An operation plug-in: the host calls its events in order while it runs an operation on rows of
 * an entity. The events do nothing unless a plug-in overrides them.
 */
public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected DynamicObject[] dataEntities;
    protected OperateOption operateOption;

    /** the host's part: the entity, rows and option of the operation this plug-in runs in */
    public void initialize(MainEntityType billEntityType, DynamicObject[] dataEntities, OperateOption operateOption) {
        this.billEntityType = billEntityType;
        this.dataEntities = dataEntities;
        this.operateOption = operateOption;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }
}
