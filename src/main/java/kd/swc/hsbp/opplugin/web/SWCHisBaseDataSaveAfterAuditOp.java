/*
 * Reuses the inherited effect operation and overrides getInteractionSponore to return this class's
 * own qualified name.
 */
package kd.swc.hsbp.opplugin.web;

/**
 * 历史版本生效审核，自动同步至生效版本操作
 */
public class SWCHisBaseDataSaveAfterAuditOp extends AbstractSWCHisBaseDataHisEffectOp {
    @Override
    public String getInteractionSponore() {
        return "kd.swc.hsbp.opplugin.web.SWCHisBaseDataSaveAfterAuditOp";
    }
}
