/*
 * Validator whose validate body is empty, so it never adds errors.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SWCCoreBaseBillValidator extends AbstractValidator {


    @Override
    public void validate() {
    }

}
