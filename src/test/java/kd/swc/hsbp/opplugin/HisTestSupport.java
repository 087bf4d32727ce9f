/*
 * Shared fixture for the history tests: entity names, sponsor keys, and builders that create rows
 * by running the real plug-ins through OperationRunner. Before each test, setUpEntities resets
 * OperationRunner and saves a new organisation, which every saved row uses as its creating org.
 * The builders stack: saved runs the save plug-in, audited adds the audit, twoVersions adds a
 * change through the effect plug-in, and pendingFrom edits a version through history save. Answers
 * to prompts travel as JSON in the interactionconfirmresult option, keyed by the sponsor's class
 * name.
 */
package kd.swc.hsbp.opplugin;

import java.text.ParseException;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.SaveServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.example.OperationRunner;
import kd.swc.hsbp.example.OperationRunner.Result;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataAuditOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisEffectOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisSaveOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataSaveOp;

/**
 * Rows and operations for the tests, run through OperationRunner as the host runs them.
 */
abstract class HisTestSupport {

    /**
     * Each base entity is paired with a history entity that holds its versions, linked through the
     * version's bo field.
     */
    static final String TS = "hsbp_tssample";
    static final String TSHIS = "hsbp_tssamplehis";
    static final String NOTS = "hsbp_sample";
    static final String NOTSHIS = "hsbp_samplehis";
    /**
     * Key under which the effect plug-in's answer is read; the string must match the sponsor
     * exactly for the answer to be found.
     */
    static final String EFFECT_SPONSOR = "kd.swc.hsas.opplugin.web.salaryfile.AbstractSalaryFileSubTableHisEffectSaveOp";
    static final String CONFIRM_SPONSOR = "kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisConfirmChangeOp";

    /**
     * Replaced before each test, so rows from one test never share an organisation with the next.
     */
    DynamicObject org;

    @BeforeEach
    void setUpEntities() {
        // Resets OperationRunner before any rows are created, so ids and versions start fresh.
        OperationRunner.setUp();
        org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        SaveServiceHelper.save(new DynamicObject[]{org});
    }

    /**
     * Wraps the checked ParseException so dates can be built inside expressions.
     */
    static Date day(String text) {
        try {
            return SWCDateTimeUtils.parseDate(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Takes names and values in pairs, so option("baseDataType", "1") sets one variable; an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    static OperateOption option(String... namesAndValues) {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            option.setVariableValue(namesAndValues[i], namesAndValues[i + 1]);
        }
        return option;
    }

    static OperateOption answer(String sponsor, String answer) {
        // Builds {"sponsor":"ok"}, or {"sponsor":null} when no answer is given. The answer is not
        // escaped, so it must not contain quotes.
        return option("interactionconfirmresult", "{\"" + sponsor + "\":" + (answer == null ? "null" : "\"" + answer + "\"") + "}");
    }

    static Result run(String entity, String opType, AbstractOperationServicePlugIn plugIn, OperateOption option, DynamicObject... rows) {
        // Passes the same name as both operation names; the save-versus-submit test calls
        // OperationRunner directly to split them.
        return OperationRunner.run(entity, opType, opType, plugIn, option, rows);
    }

    static DynamicObject load(String entity, long id) {
        DynamicObject[] rows = new SWCDataServiceHelper(entity).query(new Object[]{id});
        // Returns null once the row is gone, as the abandon test relies on.
        return rows.length == 0 ? null : rows[0];
    }

    /** the versions of a base data row, oldest first */
    static DynamicObject[] versions(String hisEntity, long boId) {
        // Sorting by start date, then id, puts two versions with the same start in creation order.
        return new SWCDataServiceHelper(hisEntity).query(SWCHisBaseDataHelper.getSelectProperties(hisEntity),
                new QFilter[]{new QFilter("bo", "=", boId)}, "bsed,id");
    }

    static String period(DynamicObject row) {
        return SWCDateTimeUtils.formatDate(row.getDate("bsed")) + "~" + SWCDateTimeUtils.formatDate(row.getDate("bsled"));
    }

    /** a base data row saved through the save plug-in */
    long saved(String entity, String name, String bsed) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("number", name);
        row.set("name", name);
        row.set("bsed", day(bsed));
        row.set("createorg", org);
        // The save must finish so the row carries the id it was given.
        assertEquals("done", run(entity, "save", new SWCHisBaseDataSaveOp(), option(), row).toString());
        return row.getLong("id");
    }

    /** a base data row saved and audited: one effective version */
    long audited(String entity, String name, String bsed) {
        long id = saved(entity, name, bsed);
        // The audit result is not checked, so a failed audit shows up only in later assertions.
        run(entity, "audit", new SWCHisBaseDataAuditOp(), option(), load(entity, id));
        return id;
    }

    /** the base data row changed from a date through the effect plug-in, its prompt answered with ok */
    static void changeFrom(String entity, long id, String name, String bsed) {
        DynamicObject row = load(entity, id);
        row.set("name", name);
        row.set("bsed", day(bsed));
        // The end is cleared so the effect plug-in sets it; the ok answer gets past its prompt.
        row.set("bsled", null);
        run(entity, "donothing", new SWCHisBaseDataHisEffectOp(), answer(EFFECT_SPONSOR, "ok"), row);
    }

    /** a time-series row with two effective versions, from 2026-01-01 and from 2026-07-01 */
    long twoVersions() {
        long id = audited(TS, "津贴", "2026-01-01");
        changeFrom(TS, id, "津贴七月", "2026-07-01");
        return id;
    }

    /** a version edited from another and stored as a new pending version by the history save plug-in */
    static DynamicObject pendingFrom(String hisEntity, DynamicObject version, String name, String bsed, String bsled) {
        // Edits the passed version in place and returns it. After the save, the caller holds the
        // row whose id the tests use as the pending version.
        version.set("name", name);
        version.set("bsed", day(bsed));
        version.set("bsled", bsled == null ? null : day(bsled));
        assertEquals("done", run(hisEntity, "save", new SWCHisBaseDataHisSaveOp(), option(), version).toString());
        return version;
    }
}
