/*
 * Audit validator for history versions; validate is empty and adds no errors.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 历史版本的审核校验
 */
public class SWCHisBaseDataAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
