// The host's part, which this project cannot have: a short scenario run through OperationRunner.
package kd.swc.hsbp.example;

import java.text.ParseException;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataAuditOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisEffectOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataSaveOp;

/**
 * Saves a time-series record, audits it, makes a change effective from a later date (prompt,
 * answer, run again) and prints the record and its versions.
 */
public class ExampleMain {

    public static void main(String[] args) throws ParseException {
        // Starts from empty tables with the sample entities registered, so the ids and versions
        // printed come only from this run.
        OperationRunner.setUp();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "总部");
        // The organisation is saved before the sample row refers to it through createorg.
        SaveServiceHelper.save(new DynamicObject[]{org});

        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("hsbp_tssample");
        row.set("number", "S001");
        row.set("name", "岗位津贴");
        row.set("bsed", SWCDateTimeUtils.parseDate("2026-01-01"));
        row.set("createorg", org);
        // The host's work for "save" sets status A on this new row. The jobs test expects one
        // pending version from 2026-01-01 whose id becomes the row's vid.
        print("save", OperationRunner.run("hsbp_tssample", "save", "save", new SWCHisBaseDataSaveOp(), OperateOption.create(), row));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbp_tssample");
        // The row is reloaded by key so the audit sees the stored vid. The host then sets status
        // C.
        print("audit", OperationRunner.run("hsbp_tssample", "audit", "audit", new SWCHisBaseDataAuditOp(), OperateOption.create(),
                helper.query(new Object[]{row.getPkValue()})));

        // A fresh copy carries the change: a new name, a start date of 2026-07-01 and no end date,
        // so the new version stays open.
        DynamicObject change = helper.query(new Object[]{row.getPkValue()})[0];
        change.set("name", "岗位津贴（调整）");
        change.set("bsed", SWCDateTimeUtils.parseDate("2026-07-01"));
        change.set("bsled", null);
        // With "donothing" the host does no work of its own. This first run ends in the plug-in's
        // prompt, and nothing is saved.
        OperationRunner.Result prompt = OperationRunner.run("hsbp_tssample", "hiseffect", "donothing",
                new SWCHisBaseDataHisEffectOp(), OperateOption.create(), change);
        print("change from 2026-07-01", prompt);
        OperateOption answer = OperateOption.create();
        // The answer is a JSON object keyed by the prompt's sponsor. The jobs test shows that an
        // answer under any other sponsor just gets the prompt again.
        answer.setVariableValue("interactionconfirmresult", "{\"" + prompt.sponsor + "\":\"ok\"}");
        print("answer ok", OperationRunner.run("hsbp_tssample", "hiseffect", "donothing", new SWCHisBaseDataHisEffectOp(), answer, change));

        // The jobs test expects the row to show the July name and point vid at the newest version.
        DynamicObject shown = helper.query(new Object[]{row.getPkValue()})[0];
        System.out.println("base data: " + shown.getString("number") + " " + shown.getString("name") + " status "
                + shown.getString("status") + " vid " + shown.getLong("vid") + " "
                + SWCDateTimeUtils.formatDate(shown.getDate("bsed")) + "~" + SWCDateTimeUtils.formatDate(shown.getDate("bsled")));
        // Ordering by bsed prints the oldest version first. The expected output is
        // 2026-01-01~2026-07-01, then 2026-07-01~2199-12-31 marked last.
        for (DynamicObject version : new SWCDataServiceHelper("hsbp_tssamplehis").query("id,name,bsed,bsled,datastatus,islastversion",
                new QFilter[]{new QFilter("bo", "=", row.getPkValue())}, "bsed")) {
            System.out.println("version " + version.getLong("id") + ": " + version.getString("name") + " "
                    + SWCDateTimeUtils.formatDate(version.getDate("bsed")) + "~" + SWCDateTimeUtils.formatDate(version.getDate("bsled"))
                    + " datastatus " + version.getString("datastatus") + (version.getBoolean("islastversion") ? " last" : ""));
        }
    }

    private static void print(String step, OperationRunner.Result result) {
        // Result.toString gives the errors, the prompt, "cancelled" or "done", checked in that
        // order.
        System.out.println(step + ": " + result);
    }
}
