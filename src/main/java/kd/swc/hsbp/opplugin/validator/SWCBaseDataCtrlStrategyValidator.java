/*
 * Checks that each row being operated on belongs to the organization given in the operation option
 * "createOrg", and adds an error naming the current operation when its createorg differs. Rows
 * whose createorg cannot be read are logged and skipped. Rows with no create organization are not
 * checked, and neither is any row when the option is missing or "0".
 */
package kd.swc.hsbp.opplugin.validator;

import java.text.MessageFormat;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Description 基础数据创建组织管控OP前端校验
 */
public class SWCBaseDataCtrlStrategyValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(SWCBaseDataCtrlStrategyValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        int length = dataEntities.length;
        String msg = ResManager.loadKDString("当前组织不是基础数据的创建组织，{0}失败。", "SWCBaseDataCtrlStrategyValidator_0", "swc-hsbp-opplugin");
        // The message depends only on the operation name, so it is built once before the loop and
        // reused for every failing row.
        msg = MessageFormat.format(msg, getOperationName());
        for (int i = 0; i < length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject createorg = null;
            try {
                createorg = dataEntity.getDataEntity().getDynamicObject("createorg");
            } catch (Exception e) {
                logger.error(e.getMessage());
                // A row whose createorg property cannot be read gets no error and is not checked.
                continue;
            }
            if (createorg != null) {
                String useorg = this.getOption().getVariableValue("createOrg", "0");
                String createOrg = dataEntity.getDataEntity().getDynamicObject("createorg").getPkValue().toString();
                // "0" is the fallback when the option was never set, so in that case every row
                // passes.
                if (!"0".equals(useorg)) {
                    // 当前组织须与数据的创建组织一致
                    if (!createOrg.equals(useorg)) {
                        addErrorMessage(dataEntity, msg);
                    }
                }
            }
        }
    }
}
