/*
 * On save and formsave, checks that each row's start date falls before its end date and adds an
 * error to any row that breaks this. Other operation keys pass unchecked, and rows missing either
 * date are not checked.
 */
package kd.swc.hsbp.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class SWCHisBaseDataSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String operateKey = this.getOperateKey();
		if ("save".equals(operateKey) || "formsave".equals(operateKey)) {

			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject dynamicObject = dataEntity.getDataEntity();

				Date bsed = dynamicObject.getDate("bsed");
				Date bsled = dynamicObject.getDate("bsled");
				if (bsed != null && bsled != null) {
					// 校验生效日期早于失效日期
					if (!SWCDateTimeUtils.dayBefore(bsed, bsled)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("生效日期必须早于失效日期","SWCHisBaseDataSaveValidator_0", "swc-hsbp-opplugin"));
					}
				}
				
			}
		}
	}

}
