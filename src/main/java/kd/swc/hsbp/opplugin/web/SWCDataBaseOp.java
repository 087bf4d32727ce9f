/*
 * Operation plug-in that overrides nothing, so it keeps only the inherited behaviour.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {

}
