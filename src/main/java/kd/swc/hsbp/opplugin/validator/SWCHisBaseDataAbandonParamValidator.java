/*
 * Copies a check result supplied from outside onto the selected rows. If the operation option
 * holds "checkResult", that text is added as an error to every row; otherwise no row is flagged.
 */
package kd.swc.hsbp.opplugin.validator;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 基础资料历史版本弃用参数校验器
 */
public class SWCHisBaseDataAbandonParamValidator extends AbstractValidator {
    @Override
    public void validate() {
        if (dataEntities.length > 0) {
            // Rows are keyed by id, and on a duplicate id the later row wins, so each id receives
            // at most one error.
            Map<Long, ExtendedDataEntity> vidMap = Arrays.stream(dataEntities).collect(Collectors.toMap(o -> o.getDataEntity().getLong("id"), Function.identity(), (o1, o2) -> o2));
            validateSalaryParam(vidMap);
        }
    }

    /**
     * 存在校验结果参数 checkResult 时，将其作为错误信息加到每行数据
     * @param personDataEntities 数据行，key为ID，value为数据行
     */
    private void validateSalaryParam(Map<Long, ExtendedDataEntity> personDataEntities) {
        String checkResult = getOption().getVariableValue("checkResult");
        for (Map.Entry<Long, ExtendedDataEntity> personData : personDataEntities.entrySet()) {
            // When the variable is absent, getVariableValue gives null and no row is flagged.
            if (checkResult != null) {
                addErrorMessage(personData.getValue(), checkResult);
            }
        }
    }
}
