/*
 * Operation plug-in whose only work is to register SWCHisBaseDataAbandonParamValidator, so that
 * validator runs on each operation this plug-in is bound to.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataAbandonParamValidator;

public class SWCHisBaseDataAbandonParamOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 弃审参数校验
        e.addValidator(new SWCHisBaseDataAbandonParamValidator());
    }
}
