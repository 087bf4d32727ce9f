/*
 * Checks saved base-data rows before they are stored. The start date must fall before the end
 * date, the name must not already belong to another object, and for time-series types the new
 * validity period must not overlap existing versions. validate reads two operation options and
 * resolves the history entity key once. It then runs each check per row and adds messages to that
 * row. Block types run on the current entity, so the history key is derived from it and the row's
 * own id is the object id; other types run on the history entity itself.
 */
package kd.swc.hsbp.opplugin.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.SWCHisBaseDataType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class SWCHisBaseDataHisSaveValidator extends AbstractValidator {
	
	@Override
	public void validate() {
		// An absent option gives an empty string, which matches neither type test, so the row is
		// treated as a history row and the period check is skipped.
		String baseDataType = getOption().getVariableValue("baseDataType", "");
		
		String checkUniqueName =getOption().getVariableValue("checkUniqueName", "true");//是否校验名称唯一性
		
		boolean isBlockBaseData = isBlockBaseData(baseDataType);
		String hisEntityKey = "";
		if(isBlockBaseData){
			String entityKey = getEntityKey();
			hisEntityKey = SWCHisBaseDataHelper.getHisEntityByCurr(entityKey);
		}else{
			hisEntityKey = getEntityKey();
		}
		
		for (ExtendedDataEntity dataEntity: getDataEntities()) {
			DynamicObject dynamicObject = dataEntity.getDataEntity();
			Long boId;
			// Block rows are current records, so their id is the object id and the version id is
			// 0. History rows carry the object in bo, and their own id is the version id.
			if(isBlockBaseData){
				boId = dynamicObject.getLong("id");
			}else{
				boId=dynamicObject.getLong("bo");
			}
			Long vid;
			if(isBlockBaseData){
				vid = 0L;
			}else{
				vid=dynamicObject.getLong("id");
			}
			
			// 校验生效日期早于失效日期
			checkBredEarlierThanBrled(dataEntity);
			
			//校验数据名称的唯一性
			if(SWCStringUtils.endsWithIgnoreCase(checkUniqueName, "true")){
				// The test uses endsWithIgnoreCase, so "TRUE" or any value ending in "true"
				// enables the check; the option defaults to "true".
				checkUniqueName(hisEntityKey,dataEntity,boId);
			}
			
			//通用校验不重叠
			if(isTsBaseData(baseDataType)){
				checkPeriodNoOverlap(hisEntityKey,dataEntity,boId,vid);
			}
		}
	}
	
	/**
	 * True for the two block codes, whether time series or not.
	 */
	private boolean isBlockBaseData(String baseDataType){
		if(baseDataType.equals(SWCHisBaseDataType.TSHISBLOCKBASEDATA.getCode())||
				baseDataType.equals(SWCHisBaseDataType.NOTSHISBLOCKBASEDATA.getCode())){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * True for the two time-series codes, block or not; only these run the overlap check.
	 */
	private boolean isTsBaseData(String baseDataType){
		if(baseDataType.equals(SWCHisBaseDataType.TSHISBLOCKBASEDATA.getCode())||
				baseDataType.equals(SWCHisBaseDataType.TSHISBASEDATA.getCode())){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	/**
	 * 校验生效日期早于失效日期
	 * 
	 * @param dataEntity
	 */
	private void checkBredEarlierThanBrled(ExtendedDataEntity dataEntity) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		Date bsed = dynamicObject.getDate("bsed");
		Date bsled = dynamicObject.getDate("bsled");
		// A missing start or end date skips the check, so open-ended ranges pass.
		if (bsed != null && bsled != null) {
			if (!SWCDateTimeUtils.dayBefore(bsed, bsled)) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("生效日期必须早于失效日期", "SWCHisBaseDataHisSaveValidator_0", "swc-hsbp-opplugin"));
			}
		}
	}
	
	/**
	 * 校验名称唯一性
	 * 
	 * @param dataEntity
	 */
	private void checkUniqueName(String hisEntityKey,ExtendedDataEntity dataEntity,Long boId) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		String name = dynamicObject.getString("name");
		String number= dynamicObject.getString("number");
		// Rows without a name are not checked for uniqueness.
		if (SWCStringUtils.isEmpty(name)) {
			return;
		}
		
		String currEntityKey = SWCHisBaseDataHelper.getCurrEntityByHis(hisEntityKey);
		
		// Looks first in the current entity for another object with the same name, and queries the
		// history entity only if that finds none. Each count excludes this object's id, so
		// versions of the same object never clash with one another.
		QFilter filter = new QFilter("id", "<>", boId);
		filter.and("name", "=", name);
		int count = new SWCDataServiceHelper(currEntityKey).count(new QFilter[]{filter});
		if(count==0){
			filter = new QFilter("bo", "<>", boId);
			filter.and("name", "=", name);
			// Only history rows with status 1 or 0 are counted, so rows in other states may share
			// the name.
			filter.and("datastatus","in",new String[]{"1","0"});
			count = new SWCDataServiceHelper(hisEntityKey).count(new QFilter[]{filter});
		}
		
		if(count>0){
			// The message names the row by its number, or by its name when the number is empty.
			String message = String.format(ResManager.loadKDString("%s：“名称”已存在，请修改","SWCHisBaseDataHisSaveValidator_2", "swc-hsbp-opplugin"),
					SWCStringUtils.isEmpty(number)?name:number);
			this.addFatalErrorMessage(dataEntity, message);
		}
	}
	
	private void checkPeriodNoOverlap(String hisEntityKey,ExtendedDataEntity dataEntity,Long boId,Long vid) {
		DynamicObject dynamicObject = dataEntity.getDataEntity();
		
		DynamicObject[] hisDataList = SWCHisBaseDataHelper.getHisDataList(hisEntityKey,boId,vid);
		
		// When no versions are returned the new one cannot be placed, so the row fails outright.
		if(hisDataList.length==0){
			this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("当前对象不存在有效的版本数据，请检查数据状态。","SWCHisBaseDataHisSaveValidator_3", "swc-hsbp-opplugin")));
			return;
		}
		
		// last holds the start of the previous version scanned and now the current one; the loop
		// walks the returned versions to find where the new start falls.
		Date last = null; //上一个版本生效日期
		Date now = null; //下一个版本生效日期
		boolean noinsert = false;//是否找到插入位置
		Date minBred = dynamicObject.getDate("bsed");
		Date minBrled = dynamicObject.getDate("bsled");
		for (DynamicObject hisDy : hisDataList) {
			now = hisDy.getDate("bsed");
			Date brled = hisDy.getDate("bsled");
			
			// Versions without a start, or a row without one, are skipped, and last is left
			// unchanged.
			if(minBred==null||now==null){
				continue;
			}
			
			// Once a previous version exists, the scan stops here without a message if the new
			// range begins on or after this version's end and does not end after the previous
			// start.
			if(minBrled!=null&&(last!=null)&&
					!SWCDateTimeUtils.dayBefore(minBred,brled)&&
					!SWCDateTimeUtils.dayAfter(minBrled,last)){
				// 重叠
				noinsert = true;
				break;
			}
			
			// The new start is after this version's start. If no earlier version has been seen,
			// the loop moves on, and because continue skips the update below, last stays null.
			// Otherwise the new end, unless it is the maximum end date, must not run past this
			// start.
			if(SWCDateTimeUtils.dayAfter(minBred, now)){
				if(last==null){
					continue;
				}
				if(!SWCHisBaseDataHelper.isDateEqualsMaxBrled(minBrled)){
					if(SWCDateTimeUtils.dayAfter(minBrled, now)){
						//重叠
						this.addFatalErrorMessage(dataEntity, getErrorMessage(minBred,minBrled));
					}
				}
				noinsert = true;
				break;
			}else if(SWCDateTimeUtils.dayEquals(minBred, now)){
				if(!SWCHisBaseDataHelper.isDateEqualsMaxBrled(minBrled)){
					if(last!=null&&SWCDateTimeUtils.dayAfter(minBrled,last)){
						//重叠
						this.addFatalErrorMessage(dataEntity, getErrorMessage(minBred,minBrled));
					}
				}
				noinsert = true;
				break;
			}
			
			last = now;
		}

		// No stopping point was found, so the new end is compared with the start of the last
		// version scanned; a maximum end date is never flagged.
		if(!noinsert) {
			if(last!=null){
				if(!SWCHisBaseDataHelper.isDateEqualsMaxBrled(minBrled)){
					if(now!=null&&SWCDateTimeUtils.dayAfter(minBrled,now)){
						//重叠
						this.addFatalErrorMessage(dataEntity, getErrorMessage(minBred,minBrled));
					}
				}
			}
		}
	}
	/**
	 * Formats both dates into the shared overlap message.
	 */
	public String getErrorMessage(Date bred, Date brled) {
		return String.format(ResManager.loadKDString("当前版本的生效时间段“%s至%s” 与已有版本的生效时间段有重叠，请修正！",
				"SWCHisBaseDataHisSaveValidator_1", "swc-hsbp-opplugin"), SWCDateTimeUtils.formatDate(bred),
				SWCDateTimeUtils.formatDate(brled));
	}
}
