package kd.swc.hsbp.opplugin.web;

/**
 * 历史版本生效操作
 */
public class SWCHisBaseDataHisEffectOp extends AbstractSWCHisBaseDataHisEffectOp {


}
