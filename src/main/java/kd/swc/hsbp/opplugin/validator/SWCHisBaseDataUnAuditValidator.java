/*
 * Validator with an empty validate, so it never adds a message.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SWCHisBaseDataUnAuditValidator extends AbstractValidator {

	@Override
	public void validate() {
	}

}
