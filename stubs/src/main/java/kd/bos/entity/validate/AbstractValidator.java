// Stand-in for the host platform's class of the same name: only the members this project calls.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

/**
 * A validator of an operation: the host hands it the rows and the operation, runs validate() and
 * ends the operation when it reports an error.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    protected String entityKey;
    private OperateOption option;
    private String operateKey;
    private String operationName;
    private final List<String> errors = new ArrayList<>();

    /** the host's part: the rows and the operation this validator checks */
    public void initialize(String entityKey, ExtendedDataEntity[] dataEntities, OperateOption option,
                           String operateKey, String operationName) {
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.operationName = operationName;
    }

    public abstract void validate();

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    /**
     * The row is ignored here, unlike the platform, which ties each message to its row.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(message);
    }

    /** the messages reported, for the host */
    public List<String> getErrors() {
        return errors;
    }
}
