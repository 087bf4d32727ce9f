/*
 * Runs a history-effect operation on base data in two phases. Before the transaction, it inspects
 * the first object's existing history versions and asks the user, through a confirmation dialog,
 * how the new version should relate to them. The chosen answer is stored in the opType option.
 * Inside the transaction, it fills start and end dates, copies each object into a new history row,
 * and saves and confirms that row with the opType. The dialog works by throwing an interaction
 * exception when no answer is stored, then reading the answer back from the
 * interactionconfirmresult option once one exists.
 */
package kd.swc.hsbp.opplugin.web;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.enums.SWCConfirmType;
import kd.swc.hsbp.common.history.model.SWCHistoryEntityModel;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public class AbstractSWCHisBaseDataHisEffectOp extends AbstractOperationServicePlugIn {

    /**
     * Map keys for the nearest earlier version, a version with the same start, and the nearest
     * later version, as filled by getBeforeAndAfterDy.
     */
    private static final String KEY_BEFOREHISDY = "beforeHisDy";
    private static final String KEY_EQUALHISDY = "equalHisDy";
    private static final String KEY_AFTERHISDY = "afterHisDy";

    /**
     * Loads the date and modifier fields that the transaction steps read and write.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("bsed");
        fieldKeys.add("bsled");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null){
            return;
        }

        OperateOption operateOption = getOption();
        // opType is set only after showInteractionMessage has taken an answer, so when it is
        // present the prompt is skipped.
        String opType = operateOption.getVariableValue("opType", null);
        if (opType != null){
            return;
        }

        String billEntityType = this.billEntityType.getName();
        SWCHistoryEntityModel historyEntityModel = BaseDataHistoryHelper.getHistoryEntityModel(billEntityType);
        // Only objs[0] is examined, so the prompt reflects the first object alone. Time-series
        // models get a message chosen by where the new start sits among existing versions; other
        // models always get the same delete warning.
        if (historyEntityModel.isTs()) {//时间序列的基础数据
            // 是否需要提示：保存当前版本，并删除历史版本数据，是否继续
            boolean flag = checkConfirmHisDataTs(objs[0], billEntityType, getOption());
            // A false result, from a null stored choice, cancels the operation.
            e.cancel = !flag;
        }else{//非时间序列的基础数据
            // 是否需要提示：保存当前版本，并删除历史版本数据，是否继续
            boolean flag = checkConfirmHisDataNonTs(objs[0], billEntityType, getOption());
            e.cancel = !flag;
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] objs = e.getDataEntities();
        if (objs == null) {
            return;
        }

        // 设置生效日期和失效日期
        SWCHisBaseDataHelper.setBredAndBrled(objs);

        OperateOption operateOption = getOption();
        // The opType stored before the transaction is passed to every history save below.
        String opType = operateOption.getVariableValue("opType");
        Date updateCurrBrled = null;

        for (DynamicObject dy : objs) {
            // 保存当前版本数据到历史版本数据
            saveThisHisData(dy, updateCurrBrled, opType);
        }
    }

    /**
     * 保存当前版本数据到历史版本数据
     *
     * @param dynamicObject
     * @param type 操作类型是insert还是delete
     */
    private void saveThisHisData(DynamicObject dynamicObject, Date updateCurrBrled,
                                 String type) {
        // A new facade is built for each object, keyed by this operation's entity name.
        BaseDataHistoryFacade baseDataHistoryFacade = new BaseDataHistoryFacade(billEntityType.getName());
        // 将当前版本数据复制到新的历史数据
        DynamicObject newHisDynamicObject = baseDataHistoryFacade.copyCurrDyToHisDy(dynamicObject);
        List<DynamicObject> hisDys = new ArrayList<>(1);
        hisDys.add(newHisDynamicObject);
        // 批量保存和批量提交
        baseDataHistoryFacade.batchSaveAndConfirmDataHis(hisDys, type);
    }

    /**
     * 是否需要提示
     *
     * @param currDy
     * @param entityKey
     * @param operateOption
     * @return
     */
    private boolean checkConfirmHisDataTs(DynamicObject currDy, String entityKey, OperateOption operateOption) {
        // 是否需要提示：保存当前版本，并删除历史版本数据，是否继续
        SWCHistoryEntityModel historyEntityModel = BaseDataHistoryHelper.getHistoryEntityModel(entityKey);
        // 查询所有的历史数据
        DynamicObject[] hisDys = queryHisData(historyEntityModel, currDy);
        // Sorts existing versions around the new start. The branches below go from an exact match,
        // to no later version, to a later version with or without an earlier one.
        Map<String, DynamicObject> beforeAndAfterMap = getBeforeAndAfterDy(historyEntityModel, currDy, hisDys);
        DynamicObject beforeHisDy = beforeAndAfterMap.get(KEY_BEFOREHISDY);
        DynamicObject equalHisDy = beforeAndAfterMap.get(KEY_EQUALHISDY);
        DynamicObject afterHisDy = beforeAndAfterMap.get(KEY_AFTERHISDY);

        String msg = null;
        SWCConfirmType confirmType = null;
        if (equalHisDy != null) {
            // 保存当前版本数据，并删除历史版本数据
            msg = ResManager.loadKDString("当前确认变更的版本与已有版本的生效日期相同，确认后，相同生效日期的已有版本将被删除，确认继续？",
                    "SWCTsHisBaseDataHisEdit_3", "swc-hsbp-formplugin");
            confirmType = SWCConfirmType.OKCANCEL;
        } else {
            // No later version exists: the new version becomes the latest, and the previous one
            // ends at its start.
            if (afterHisDy == null) {// 表示当前版本已经是最新版本了
                msg = MessageFormat.format(ResManager.loadKDString("当前变更的版本确认后，上一版本将在{0}失效，当前变更的版本将更新为最新版本，确认继续？",
                                "SWCTsHisBaseDataHisEdit_4", "swc-hsbp-formplugin"),
                        SWCDateTimeUtils.formatDate(currDy.getDate(historyEntityModel.getBsedFieldName())));
                confirmType = SWCConfirmType.OKCANCEL;
            } else {
                // A later version exists but none earlier, so the user may delete that later
                // version or insert before it.
                if (beforeHisDy == null) {
                    msg = MessageFormat.format(ResManager.loadKDString("当前变更的版本与已有版本生效时段有重叠，您希望将{0}的版本删除，还是在这个版本之前插入当前版本？",
                                    "SWCTsHisBaseDataHisEdit_5", "swc-hsbp-formplugin"),
                            SWCDateTimeUtils.formatDate(afterHisDy.getDate("bsed")));
                    confirmType = SWCConfirmType.INSERTDELETECANCEL;
                } else {
                    msg = MessageFormat.format(ResManager.loadKDString("当前要变更的版本与已有版本生效时段有重叠，您希望将{0}的版本删除，还是在这个版本之前插入当前版本，并将{1}的版本的失效日期更新为{2}？",
                                    "SWCTsHisBaseDataHisEdit_6", "swc-hsbp-formplugin"),
                            SWCDateTimeUtils.formatDate(afterHisDy.getDate("bsed")),
                            SWCDateTimeUtils.formatDate(beforeHisDy.getDate("bsed")),
                            SWCDateTimeUtils.formatDate(currDy.getDate(historyEntityModel.getBsedFieldName())));
                    confirmType = SWCConfirmType.INSERTDELETECANCEL;
                }
            }
        }

        if (StringUtils.isNotEmpty(msg)) {
            return showInteractionMessage(msg, confirmType, operateOption);
        } else {
            return true;
        }
    }

    /**
     * 获取当前版本前一条和后一条
     *
     * @param historyEntityModel
     * @param currHisDy
     * @param hisDys
     * @return
     */
    private Map<String, DynamicObject> getBeforeAndAfterDy(SWCHistoryEntityModel historyEntityModel,
                                                           DynamicObject currHisDy, DynamicObject[] hisDys) {
        // Relies on the ascending bsed order from queryHisData. Each earlier version overwrites
        // the before entry, leaving the latest one, while the after entry keeps only the first
        // later one. compareTo matches exact instants, not days. Example: versions starting Jan 1,
        // Mar 1 and May 1 with a new start of Apr 1 give before = Mar 1, after = May 1 and no
        // equal entry.
        Map<String, DynamicObject> beforeAndAfterMap = new HashMap<>(2);
        Date bsedDate = currHisDy.getDate(historyEntityModel.getBsedFieldName());
        for (DynamicObject hisDy : hisDys) {
            Date bsedDateTemp = hisDy.getDate("bsed");
            if (bsedDateTemp.compareTo(bsedDate) == 0) {
                beforeAndAfterMap.put(KEY_EQUALHISDY, hisDy);
                continue;
            }
            if (bsedDateTemp.before(bsedDate)) {// 当前版本的前一条
                beforeAndAfterMap.put(KEY_BEFOREHISDY, hisDy);
            }
            if (!beforeAndAfterMap.containsKey(KEY_AFTERHISDY) && bsedDateTemp.after(bsedDate)) {// 当前版本的后一条，只取第一条
                beforeAndAfterMap.put(KEY_AFTERHISDY, hisDy);
            }
        }
        return beforeAndAfterMap;
    }

    /**
     * 查询所有的历史数据
     *
     * @param historyEntityModel
     * @param currDy
     * @return
     */
    private DynamicObject[] queryHisData(SWCHistoryEntityModel historyEntityModel, DynamicObject currDy) {
        // Statuses 0, 1 and 2 count as existing versions. Only id and bsed are loaded, sorted by
        // bsed within the single bo.
        List<String> status = new ArrayList<>(3);
        status.add("0");
        status.add("1");
        status.add("2");
        QFilter hisFilter = new QFilter("datastatus", "in", status);
        hisFilter.and("bo", "=", currDy.getLong("id"));
        String orderBys = "bo,bsed";
        SWCDataServiceHelper hisServiceHelper = new SWCDataServiceHelper(historyEntityModel.getHisEntityNumber());
        DynamicObject[] hisDys = hisServiceHelper.query("id,bsed", new QFilter[] { hisFilter }, orderBys);
        return hisDys;
    }

    /**
     * 是否需要提示
     *
     * @param dynamicObject
     * @param entityNumber
     * @param option
     * @return
     */
    private boolean checkConfirmHisDataNonTs(DynamicObject dynamicObject, String entityNumber, OperateOption option) {
        // 保存当前版本数据，已有版本将被删除，确认继续？
        String msg = ResManager.loadKDString("当前变更的版本确认后，已有版本将被删除，确认继续？"
        , "SWCHisBaseDataHisEdit_3", "swc-hsbp-formplugin");
        // Without a stored answer this call throws to show the prompt. Once an answer exists, a
        // cancelled prompt returns false.
        return showInteractionMessage(msg, SWCConfirmType.OKCANCEL, operateOption);
    }

    /**
     * 交互信息的处理者
     *
     * @return
     */
    protected String getInteractionSponore() {
        // Key under which the dialog answer is stored and looked up; it is protected so a subclass
        // can return its own.
        return "kd.swc.hsas.opplugin.web.salaryfile.AbstractSalaryFileSubTableHisEffectSaveOp";
    }

    /**
     * 显示交互信息
     *
     * @param message
     * @param confirmType
     * @param operateOption
     * @return
     */
    private boolean showInteractionMessage(String message, SWCConfirmType confirmType, OperateOption operateOption) {
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        // 如果确认结果集合里面有交互处理者标识符
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            // 取得用户在信息表单上的选择
            String result = (String)confirmResult.getResults().get(getInteractionSponore());
            // A null choice returns false, which the caller turns into a cancelled operation.
            if (result == null) {
                return false;
            }
            // Any choice other than delete, including a plain OK, maps to insert.
            String opType = "insert";
            if("insert".equals(result)){
                opType = "insert";
            }else if("delete".equals(result)){
                opType = "delete";
            }
            // 有选择结果即可继续执行
            operateOption.setVariableValue("opType", opType);
            return true;
        } else {
            // With no stored answer, the exception ends this run and carries the dialog form and
            // its parameters under the sponsor key.
            InteractionContext interactionContext = getInteractionContext(message, confirmType);
            throw new KDInteractionException(getInteractionSponore(), interactionContext);
        }
    }

    /**
     * 构造交互消息实体
     *
     * @param message 交互信息
     * @param confirmType 交互类型
     * @return
     */
    private InteractionContext getInteractionContext(String message, SWCConfirmType confirmType) {
        InteractionContext interactionContext = new InteractionContext();

        // The dialog receives the message and the confirm type's numeric value, or "0" when no
        // type is given.
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        interactionContext.getCustShowParameter().put("message", message);
        String confirmTypeValue = "0";
        if (confirmType != null) {
            confirmTypeValue = String.valueOf(confirmType.getValue());
        }
        interactionContext.getCustShowParameter().put("confirmType", confirmTypeValue);
        return interactionContext;
    }
}
