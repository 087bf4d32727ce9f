/*
 * Confirms a changed history version of base data. Before the transaction, and only when no opType
 * option is set yet, it compares the first operated version with the other versions of the same
 * business object. It then raises a confirmation dialog whose text and buttons depend on where the
 * new effective date falls, and the user's answer comes back as opType insert or delete. After the
 * transaction, BaseDataHistoryFacade saves and confirms the versions with that opType, and the
 * resulting datastatus is copied back onto the operated rows.
 */
package kd.swc.hsbp.opplugin.web;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.history.BaseDataHistoryFacade;
import kd.swc.hsbp.business.history.BaseDataHistoryHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.SWCConfirmType;
import kd.swc.hsbp.common.history.model.SWCHistoryEntityModel;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.validator.SWCBaseDataCtrlStrategyValidator;

/**
 * 确认变更操作插件
 */
public class SWCHisBaseDataHisConfirmChangeOp extends AbstractOperationServicePlugIn {

    /**
     * These are the map keys getBeforeAndAfterDy uses for the closest earlier version, the version
     * with the same effective date and the earliest later version.
     */
    private static final String KEY_BEFOREHISDY = "beforeHisDy";
    private static final String KEY_EQUALHISDY = "equalHisDy";
    private static final String KEY_AFTERHISDY = "afterHisDy";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("createorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验配置的控制策略
        e.addValidator(new SWCBaseDataCtrlStrategyValidator());
    }

    /**
     * showInteractionMessage sets opType once an answer has been read, so a non-null value means
     * the question is settled and the check is skipped. Only objs[0] is examined. e.cancel becomes
     * true only when the check returns false, which happens for a stored null answer.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] objs = e.getDataEntities();
        if (null == objs) {
            return;
        }
        OperateOption operateOption = getOption();
        String opType = operateOption.getVariableValue("opType", null);
        if (opType != null) {
            return;
        }
        String billEntityType = this.billEntityType.getName();
        // isTs chooses between comparing effective dates and the plain overwrite prompt.
        SWCHistoryEntityModel model = BaseDataHistoryHelper.getHistoryEntityModel(billEntityType);
        if (model.isTs()) {
            e.cancel = !checkConfirmHisDataTs(objs[0], billEntityType, getOption());
        } else {
            e.cancel = !checkConfirmHisDataNonTs(objs[0], billEntityType, getOption());
        }
    }
    
    /**
     * 带时间戳实体的确认校验
     * 
     * @param currHisDy 当前操作的历史实体
     * @param entityKey 当前操作的历史实体标识
     * @param operateOption opType 
     */
    private boolean checkConfirmHisDataTs(DynamicObject currHisDy, String entityKey, OperateOption operateOption) {
        // With no other version of the same bo there is nothing to overlap, so the change is
        // confirmed without a dialog.
        DynamicObject[] hisDys = queryHisData(currHisDy, entityKey);
        if (hisDys == null || hisDys.length == 0) {
            return true;
        }

        Map<String, DynamicObject> beforeAndAfterMap = getBeforeAndAfterDy(currHisDy, hisDys);
        DynamicObject beforeHisDy = beforeAndAfterMap.get(KEY_BEFOREHISDY);
        DynamicObject equalHisDy = beforeAndAfterMap.get(KEY_EQUALHISDY);
        DynamicObject afterHisDy = beforeAndAfterMap.get(KEY_AFTERHISDY);

        // 根据不同的细粒度提示语
        String msg = null;
        SWCConfirmType confirmType = null;
        // 场景1： 确认变更的版本时间与已有的相同；
        if (equalHisDy != null) {
            // An equal date takes precedence over the other cases. For example, existing versions
            // on 1 Jan, 1 Mar and 1 Jun with a new version on 1 Mar give this prompt.
            msg = ResManager.loadKDString("当前确认变更的版本与已有版本的生效日期相同，确认后，相同生效日期的已有版本将被删除，确认继续？",
                "SWCTsHisBaseDataHisEdit_3", "swc-hsbp-formplugin", new Object[] {});
            confirmType = SWCConfirmType.OKCANCEL;
        } else if (afterHisDy == null) {
            // 场景2： 确认变更的版本时间晚于最后一个版本；
            msg = MessageFormat.format(
                ResManager.loadKDString("当前变更的版本确认后，上一版本将在{0}失效，当前变更的版本将更新为最新版本，确认继续？", "SWCTsHisBaseDataHisEdit_4",
                    "swc-hsbp-formplugin", new Object[] {}),
                SWCDateTimeUtils.formatDate(currHisDy.getDate("bsed")));

            confirmType = SWCConfirmType.OKCANCEL;
        } else {
            // 场景3，4： 确认变更的版本时间小于最后一个版本；
            if (beforeHisDy == null) {
                // 场景3： 比最小版本时间更小；
                msg = MessageFormat.format(
                    ResManager.loadKDString("当前变更的版本与已有版本生效时段有重叠，您希望将{0}的版本删除，还是在这个版本之前插入当前版本？",
                        "SWCTsHisBaseDataHisEdit_5", "swc-hsbp-formplugin", new Object[] {}),
                    SWCDateTimeUtils.formatDate(afterHisDy.getDate("bsed")));
                // For example, versions on 1 Mar and 1 Jun with a new version on 1 Feb give after
                // = 1 Mar and before = null. The delete/insert/cancel buttons let the answer
                // become opType delete or insert.
                confirmType = SWCConfirmType.INSERTDELETECANCEL;
            } else {
                // 场景4：介于最小和最大版本之间。
                msg = MessageFormat.format(
                    ResManager.loadKDString("当前要变更的版本与已有版本生效时段有重叠，您希望将{0}的版本删除，还是在这个版本之前插入当前版本，并将{1}的版本的失效日期更新为{2}？",
                        "SWCTsHisBaseDataHisEdit_6", "swc-hsbp-formplugin", new Object[] {}),
                    SWCDateTimeUtils.formatDate(afterHisDy.getDate("bsed")),
                    SWCDateTimeUtils.formatDate(beforeHisDy.getDate("bsed")),
                    SWCDateTimeUtils.formatDate(currHisDy.getDate("bsed")));
                // For example, versions on 1 Jan, 1 Mar and 1 Jun with a new version on 1 Apr give
                // before = 1 Mar and after = 1 Jun, so the message names 1 Jun, 1 Mar and 1 Apr in
                // that order.
                confirmType = SWCConfirmType.INSERTDELETECANCEL;
            }
        }
        // Each branch above assigns msg, so in practice the dialog is raised or its stored answer
        // is read here.
        if (StringUtils.isNotEmpty(msg)) {
            return showInteractionMessage(msg, confirmType, operateOption);
        }
        return true;
    }

    /**
     * Relies on hisDys being sorted by bsed ascending. Each earlier version overwrites the before
     * entry, so the closest one remains, while the after entry is set only once, so the first
     * later one is kept. For dates 1 Jan, 1 Mar and 1 Jun against 1 Apr, before goes 1 Jan then 1
     * Mar, and after is 1 Jun. A case with no match leaves its key absent, so get returns null.
     */
    private Map<String, DynamicObject> getBeforeAndAfterDy(DynamicObject currHisDy, DynamicObject[] hisDys) {
        Map<String, DynamicObject> beforeAndAfterMap = new HashMap<>(2);
        Date bsedDate = currHisDy.getDate("bsed");

        // 之前版本取最后一个，之后版本取第一个
        for (DynamicObject hisDy : hisDys) {
            Date bsedDateTemp = hisDy.getDate("bsed");
            if (bsedDateTemp.compareTo(bsedDate) == 0) {
                beforeAndAfterMap.put(KEY_EQUALHISDY, hisDy);
            } else {
                if (bsedDateTemp.before(bsedDate)) {
                    beforeAndAfterMap.put(KEY_BEFOREHISDY, hisDy);
                }
                if (!beforeAndAfterMap.containsKey(KEY_AFTERHISDY) && bsedDateTemp.after(bsedDate)) {
                    beforeAndAfterMap.put(KEY_AFTERHISDY, hisDy);
                }
            }
        }
        return beforeAndAfterMap;
    }

    /**
     * Only versions with datastatus 0, 1 or 2 are compared. Ordering by bo and then bsed gives the
     * ascending dates getBeforeAndAfterDy needs, and only id and bsed are selected.
     */
    private DynamicObject[] queryHisData(DynamicObject currHisDy, String entityKey) {
        // 查询同一业务对象的历史版本
        List<String> status = new ArrayList<>(3);
        status.add("0");
        status.add("1");
        status.add("2");

        QFilter hisFilter = new QFilter("datastatus", "in", status);
        hisFilter.and("bo", "in", currHisDy.getLong("bo"));
        // 不含当前确认的版本本身
        hisFilter.and("id", "!=", currHisDy.getLong("id"));
        String orderBys = "bo,bsed";
        SWCDataServiceHelper hisServiceHelper = new SWCDataServiceHelper(entityKey);
        DynamicObject[] hisDys = hisServiceHelper.query("id,bsed", new QFilter[] { hisFilter }, orderBys);
        return hisDys;
    }
    /**
     * 非带时间戳实体的校验，默认弹出提示，覆盖之前的版本
     */
    private boolean checkConfirmHisDataNonTs(DynamicObject dynamicObject, String entityNumber, OperateOption option) {
        String msg = ResManager.loadKDString("当前变更的版本确认后，已有版本将被删除，确认继续？",
            "SWCHisBaseDataHisEdit_3", "swc-hsbp-formplugin", new Object[] {});
        return showInteractionMessage(msg, SWCConfirmType.OKCANCEL, operateOption);
    }


    /**
     * This is the key of this plugin's entry in the interaction result, used both to raise the
     * dialog and to read its answer.
     */
    private String getInteractionSponore() {
        return "kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisConfirmChangeOp";
    }


    /**
     * If no answer is stored yet, it throws KDInteractionException to show the dialog, so the
     * operation stops here. A stored null answer returns false. "delete" sets opType to delete,
     * and any other non-null answer sets insert; both of these return true.
     */
    private boolean showInteractionMessage(String message, SWCConfirmType confirmType, OperateOption operateOption) {
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(getInteractionSponore())) {
            String result = (String) confirmResult.getResults().get(getInteractionSponore());
            if (result == null) {
                return false;
            }
            String opType = "insert";
            if ("insert".equals(result)) {
                opType = "insert";
            } else if ("delete".equals(result)) {
                opType = "delete";
            }
            operateOption.setVariableValue("opType", opType);
            return true;
        } else {
            InteractionContext interactionContext = getInteractionContext(message, confirmType);
            throw new KDInteractionException(getInteractionSponore(), interactionContext);
        }
    }

    /**
     * Fills the parameters for hsbp_confirmdlg: the message text and the numeric value of the
     * button set, or "0" when no confirm type is given.
     */
    private InteractionContext getInteractionContext(String message, SWCConfirmType confirmType) {
        InteractionContext interactionContext = new InteractionContext();
        interactionContext.setCustShowFormId("hsbp_confirmdlg");
        interactionContext.getCustShowParameter().put("message", message);
        String confirmTypeValue = "0";
        if (confirmType != null) {
            confirmTypeValue = String.valueOf(confirmType.getValue());
        }
        interactionContext.getCustShowParameter().put("confirmType", confirmTypeValue);
        return interactionContext;
    }

    /**
     * opType falls back to insert when no dialog set it, for example when no other versions
     * existed. The facade returns the saved history rows, which are matched to the operated rows
     * by id. Their datastatus is copied over, and rows with no match keep their own status.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        dataEntities=e.getDataEntities();
        String opType = getOption().getVariableValue("opType", "insert");
        BaseDataHistoryFacade facade = new BaseDataHistoryFacade(billEntityType.getName());
        List<DynamicObject> afterSaveHisDys = facade.batchSaveAndConfirmDataHis(Arrays.asList(dataEntities), opType);
        Map<Long, DynamicObject> afterSaveHisDyMap = BaseDataHistoryHelper.convertArrayToMap(afterSaveHisDys.toArray(new DynamicObject[0]),
            "id");
        DynamicObject afterSaveHisDy = null;
        // 同步状态回历史实体
        for (DynamicObject de : dataEntities) {
            afterSaveHisDy = afterSaveHisDyMap.get(de.getLong("id"));
            if (afterSaveHisDy != null) {
                de.set("datastatus", afterSaveHisDy.get("datastatus"));
            }
        }
    }
    
}
