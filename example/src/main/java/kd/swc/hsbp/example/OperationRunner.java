// The host's part, which this project cannot have: the sample entities' metadata and a runner that
// runs one operation on rows in the host's order.
package kd.swc.hsbp.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DeleteServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;

/**
 * Runs one operation plug-in through the host's steps against the entities registered by setUp.
 */
public class OperationRunner {

    /**
     * Property names decide what copies between base data and history: only names in both lists
     * are copied.
     */
    private static final String[] BASE_DATA = {"id", "number", "name", "status", "bsed", "bsled", "vid", "createorg",
            "modifier", "modifytime"};
    /**
     * History rows add bo, datastatus and islastversion, and have no status or vid.
     */
    private static final String[] HISTORY = {"id", "bo", "number", "name", "bsed", "bsled", "datastatus", "islastversion",
            "createorg", "modifier", "modifytime"};
    /** the status the host's own work gives a row, by operation type */
    private static final Map<String, String> STATUS = new HashMap<>();

    static {
        // Operation types missing here, such as delete and donothing, change no status and save
        // nothing.
        STATUS.put("save", "A");
        STATUS.put("submit", "B");
        STATUS.put("audit", "C");
        STATUS.put("unaudit", "A");
    }

    /** What an operation gave back: its validation errors, the prompt it asks, or its cancel. */
    public static class Result {
        public final List<String> errors = new ArrayList<>();
        public String sponsor;
        public String message;
        public String confirmType;
        public boolean cancelled;

        @Override
        public String toString() {
            // Errors come before a prompt, and a prompt before a cancel; callers compare against
            // these strings.
            if (!errors.isEmpty()) {
                return "errors " + errors;
            }
            if (sponsor != null) {
                return "prompt [" + confirmType + "] " + message;
            }
            return cancelled ? "cancelled" : "done";
        }
    }

    /** Registers the sample entities' metadata, with empty tables. */
    public static void setUp() {
        // Cleared first so each setUp discards rows left by an earlier run.
        BusinessDataServiceHelper.clear();
        EntityMetadataCache.register(new MainEntityType("bos_org", "id", "number", "name"));
        EntityMetadataCache.register(new MainEntityType("hsbp_tssample", BASE_DATA));
        EntityMetadataCache.register(new MainEntityType("hsbp_sample", BASE_DATA));
        EntityMetadataCache.register(new MainEntityType("hsbp_tssamplehis", HISTORY));
        EntityMetadataCache.register(new MainEntityType("hsbp_samplehis", HISTORY));
    }

    /**
     * Runs an operation as the host does: the plug-in's properties and validators, the validators
     * (any error ends it), the check before the transaction (a prompt or a cancel ends it), the
     * transaction's start, the host's own work for the operation type (save, submit, audit,
     * unaudit, delete, donothing) and the transaction's end.
     */
    public static Result run(String entityName, String operateKey, String opType, AbstractOperationServicePlugIn plugIn,
                             OperateOption option, DynamicObject... rows) {
        Result result = new Result();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        plugIn.initialize(type, rows, option);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validators);
        ExtendedDataEntity[] dataEntities = Arrays.stream(rows).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        for (AbstractValidator validator : validators.getValidators()) {
            validator.initialize(entityName, dataEntities, option, operateKey, operateKey);
            validator.validate();
            // Every validator runs even after an earlier one reported errors; their errors are
            // checked together.
            result.errors.addAll(validator.getErrors());
        }
        if (!result.errors.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(rows);
        try {
            // A KDInteractionException is a request for confirmation. Its sponsor, message and
            // confirmType are kept so the caller can answer on the next run. Nothing is saved and
            // no transaction event fires.
            plugIn.beforeExecuteOperationTransaction(before);
        } catch (KDInteractionException e) {
            result.sponsor = e.getSponsor();
            result.message = (String) e.getInteractionContext().getCustShowParameter().get("message");
            result.confirmType = (String) e.getInteractionContext().getCustShowParameter().get("confirmType");
            return result;
        }
        // A cancel set by the plug-in also stops before any saving.
        if (before.cancel) {
            result.cancelled = true;
            return result;
        }
        plugIn.beginOperationTransaction(new BeginOperationTransactionArgs(rows));
        String status = STATUS.get(opType);
        if (status != null) {
            for (DynamicObject row : rows) {
                // Saving a row that already has an id keeps its status, so re-saving an audited
                // row stays "C"; only a new row (id 0) becomes "A". Entities without status are
                // saved as they are.
                if (type.getProperties().contains("status") && !("save".equals(opType) && row.getLong("id") != 0L)) {
                    row.set("status", status);
                }
            }
            // Saved between the transaction's start and end, so endOperationTransaction sees new
            // rows with their ids.
            SaveServiceHelper.save(rows);
        } else if ("delete".equals(opType)) {
            DeleteServiceHelper.delete(entityName, Arrays.stream(rows).map(DynamicObject::getPkValue).toArray());
        }
        plugIn.endOperationTransaction(new EndOperationTransactionArgs(rows));
        return result;
    }
}
