/*
 * Each test runs one operation with its plug-in and checks the returned Result together with the
 * stored base row and its versions. Tests of a time-series change run twice: the first run gets a
 * prompt whose sponsor is checked, and the second supplies an answer under that sponsor and
 * completes. Version arrays are read in start-date order, index 0 being the earliest. The expected
 * periods follow from the facade: an open end is 2199-12-31, and an earlier version ends on the
 * day the next one starts.
 */
package kd.swc.hsbp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.example.OperationRunner.Result;
import kd.swc.hsbp.opplugin.validator.SWCCoreBaseBillValidator;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataAuditValidator;
import kd.swc.hsbp.opplugin.validator.SWCHisBaseDataUnAuditValidator;
import kd.swc.hsbp.opplugin.validator.SWCTsHisBaseDataAuditValidator;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataAbandonParamOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataDeleteOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisAbandonOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisConfirmChangeOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisDeleteOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisEffectOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataSaveAfterAuditOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataSubmitOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataUnAuditOp;

/**
 * One test a job: each operation run with its plug-in, as the host runs it.
 */
class HisBaseDataJobsTest extends HisTestSupport {

    /**
     * A new row saved with id 0 gets status A. It has exactly one pending version, with an open
     * period, and vid points to it.
     */
    @Test
    void saveKeepsAPendingVersionAndItsVid() {
        long id = saved(TS, "津贴", "2026-01-01");
        DynamicObject row = load(TS, id);
        DynamicObject[] versions = versions(TSHIS, id);
        assertEquals("A", row.getString("status"));
        assertEquals(1, versions.length);
        assertEquals("0", versions[0].getString("datastatus"));
        assertEquals("2026-01-01~2199-12-31", period(versions[0]));
        assertEquals(versions[0].getLong("id"), row.getLong("vid"));
    }

    @Test
    void submitUpdatesThePendingVersion() {
        long id = saved(TS, "津贴", "2026-01-01");
        DynamicObject row = load(TS, id);
        row.set("name", "津贴二");
        // The row has never been audited, so its vid still points at a pending version. Submit
        // updates that version in place, so there is still only one, and sets status B.
        assertEquals("done", run(TS, "submit", new SWCHisBaseDataSubmitOp(), option(), row).toString());
        DynamicObject[] versions = versions(TSHIS, id);
        assertEquals("B", load(TS, id).getString("status"));
        assertEquals(1, versions.length);
        assertEquals("津贴二", versions[0].getString("name"));
        assertEquals(versions[0].getLong("id"), row.getLong("vid"));
    }

    @Test
    void auditMakesTheVersionEffective() {
        long id = audited(TS, "津贴", "2026-01-01");
        DynamicObject[] versions = versions(TSHIS, id);
        // Audit makes the same version effective (1) and the last version, and sets status C.
        assertEquals("C", load(TS, id).getString("status"));
        assertEquals("1", versions[0].getString("datastatus"));
        assertTrue(versions[0].getBoolean("islastversion"));
    }

    @Test
    void unauditLeavesTheVersions() {
        long id = audited(TS, "津贴", "2026-01-01");
        assertEquals("done", run(TS, "unaudit", new SWCHisBaseDataUnAuditOp(), option(), load(TS, id)).toString());
        // Unaudit only returns the status to A. The effective version is still 1.
        assertEquals("A", load(TS, id).getString("status"));
        assertEquals("1", versions(TSHIS, id)[0].getString("datastatus"));
    }

    @Test
    void deleteRemovesTheRowAndItsVersions() {
        long id = audited(TS, "津贴", "2026-01-01");
        assertEquals("done", run(TS, "delete", new SWCHisBaseDataDeleteOp(), option(), load(TS, id)).toString());
        // The host deletes the row itself, and its versions are removed as well, not just marked
        // -2.
        assertNull(load(TS, id));
        assertEquals(0, versions(TSHIS, id).length);
    }

    @Test
    void changeFromALaterDateAsksThenAddsTheNewestVersion() {
        long id = audited(TS, "津贴", "2026-01-01");
        DynamicObject row = load(TS, id);
        row.set("name", "津贴七月");
        row.set("bsed", day("2026-07-01"));
        row.set("bsled", null);
        // The first run stops before the transaction and reports the prompt with the new start
        // date. Nothing is stored yet.
        Result prompt = run(TS, "donothing", new SWCHisBaseDataHisEffectOp(), option(), row);
        assertEquals(EFFECT_SPONSOR, prompt.sponsor);
        assertEquals("当前变更的版本确认后，上一版本将在2026-07-01失效，当前变更的版本将更新为最新版本，确认继续？", prompt.message);
        // Answering "ok" under the same sponsor lets the run complete.
        assertEquals("done", run(TS, "donothing", new SWCHisBaseDataHisEffectOp(), answer(EFFECT_SPONSOR, "ok"), row).toString());

        DynamicObject[] versions = versions(TSHIS, id);
        // relink ends the January version on the day the July version starts, and the July version
        // stays open and becomes last.
        assertEquals("2026-01-01~2026-07-01", period(versions[0]));
        assertFalse(versions[0].getBoolean("islastversion"));
        assertEquals("2026-07-01~2199-12-31", period(versions[1]));
        assertTrue(versions[1].getBoolean("islastversion"));
        DynamicObject shown = load(TS, id);
        assertEquals("津贴七月", shown.getString("name"));
        assertEquals(versions[1].getLong("id"), shown.getLong("vid"));
    }

    @Test
    void saveAfterAuditReadsTheAnswerUnderItsOwnSponsor() {
        long id = audited(TS, "津贴", "2026-01-01");
        DynamicObject row = load(TS, id);
        row.set("bsed", day("2026-07-01"));
        String sponsor = "kd.swc.hsbp.opplugin.web.SWCHisBaseDataSaveAfterAuditOp";
        // An answer stored under another plug-in's sponsor is not read, so this plug-in asks again
        // under its own class name.
        assertEquals(sponsor, run(TS, "donothing", new SWCHisBaseDataSaveAfterAuditOp(), answer(EFFECT_SPONSOR, "ok"), row).sponsor);
        assertEquals("done", run(TS, "donothing", new SWCHisBaseDataSaveAfterAuditOp(), answer(sponsor, "ok"), row).toString());
        // The confirmed save after audit adds a second version rather than changing the effective
        // one.
        assertEquals(2, versions(TSHIS, id).length);
    }

    @Test
    void historySaveStoresANewPendingVersion() {
        long id = audited(TS, "津贴", "2026-01-01");
        DynamicObject effective = versions(TSHIS, id)[0];
        long effectiveId = effective.getLong("id");
        // The effective version is not pending, so storing the edit creates a new pending row and
        // leaves the original effective one untouched.
        DynamicObject edited = pendingFrom(TSHIS, effective, "津贴七月", "2026-07-01", null);
        DynamicObject[] versions = versions(TSHIS, id);
        assertEquals(2, versions.length);
        assertNotEquals(effectiveId, edited.getLong("id"));
        assertEquals("津贴", versions[0].getString("name"));
        assertEquals("1", versions[0].getString("datastatus"));
        assertEquals("津贴七月", versions[1].getString("name"));
        assertEquals("0", versions[1].getString("datastatus"));
    }

    @Test
    void confirmChangeMakesThePendingVersionTheNewest() {
        long id = audited(TS, "津贴", "2026-01-01");
        DynamicObject pending = pendingFrom(TSHIS, versions(TSHIS, id)[0], "津贴七月", "2026-07-01", null);
        // The pending history version itself is confirmed here, and the prompt is the same one as
        // for a change made on the base row.
        Result prompt = run(TSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(), option(), pending);
        assertEquals("当前变更的版本确认后，上一版本将在2026-07-01失效，当前变更的版本将更新为最新版本，确认继续？", prompt.message);
        assertEquals("done", run(TSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(), answer(CONFIRM_SPONSOR, "ok"), pending).toString());

        // The object passed in is updated in place to effective, and the base row then shows its
        // name and points vid at it.
        assertEquals("1", pending.getString("datastatus"));
        DynamicObject[] versions = versions(TSHIS, id);
        assertEquals("2026-01-01~2026-07-01", period(versions[0]));
        assertTrue(versions[1].getBoolean("islastversion"));
        assertEquals("津贴七月", load(TS, id).getString("name"));
        assertEquals(pending.getLong("id"), load(TS, id).getLong("vid"));
    }

    @Test
    void deleteTheNewestVersionGivesThePreviousItsPeriod() {
        long id = twoVersions();
        DynamicObject newest = versions(TSHIS, id)[1];
        // Deleting the last version hands its open end to the previous effective version, which
        // becomes last again.
        assertEquals("done", run(TSHIS, "donothing", new SWCHisBaseDataHisDeleteOp(), option(), newest).toString());
        DynamicObject[] versions = versions(TSHIS, id);
        assertEquals("2026-01-01~2199-12-31", period(versions[0]));
        assertTrue(versions[0].getBoolean("islastversion"));
        // The deleted version stays stored with status -2, and the base row goes back to the
        // earlier name.
        assertEquals("-2", versions[1].getString("datastatus"));
        assertEquals("津贴", load(TS, id).getString("name"));
    }

    @Test
    void abandonTheNewestVersionShowsThePrevious() {
        long id = twoVersions();
        DynamicObject newest = versions(TSHIS, id)[1];
        assertEquals("done", run(TSHIS, "donothing", new SWCHisBaseDataHisAbandonOp(), option(), newest).toString());
        DynamicObject[] versions = versions(TSHIS, id);
        assertTrue(versions[0].getBoolean("islastversion"));
        // Abandon marks the version -1, which leaves the valid set. The previous version becomes
        // last and is shown again through vid.
        assertEquals("-1", versions[1].getString("datastatus"));
        assertFalse(versions[1].getBoolean("islastversion"));
        assertEquals("津贴", load(TS, id).getString("name"));
        assertEquals(versions[0].getLong("id"), load(TS, id).getLong("vid"));
    }

    @Test
    void abandonCheckReportsTheGivenResult() {
        long id = twoVersions();
        DynamicObject version = versions(TSHIS, id)[1];
        // The checkResult text comes back as a validation error, which ends the run before the
        // transaction starts. Without it the run completes.
        Result result = run(TSHIS, "donothing", new SWCHisBaseDataAbandonParamOp(), option("checkResult", "参数已被薪资方案引用"), version);
        assertEquals("[参数已被薪资方案引用]", result.errors.toString());
        assertEquals("done", run(TSHIS, "donothing", new SWCHisBaseDataAbandonParamOp(), option(), version).toString());
    }

    @Test
    void basePlugInsAndEmptyValidatorsLetTheHostDoItsWork() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(NOTS);
        // A row saved with id 0 gets status A. The audit then sets C for the same object, now
        // stored with an id.
        assertEquals("done", run(NOTS, "save", new SWCCoreBaseBillOp(), option(), row).toString());
        assertEquals("done", run(NOTS, "audit", new SWCDataBaseOp(), option(), row).toString());
        assertEquals("C", load(NOTS, row.getLong("id")).getString("status"));
        for (AbstractValidator validator : new AbstractValidator[]{new SWCCoreBaseBillValidator(), new SWCDataBaseValidator(),
                new SWCHisBaseDataAuditValidator(), new SWCHisBaseDataUnAuditValidator(), new SWCTsHisBaseDataAuditValidator()}) {
            // The validators are called without initialize and still report no errors.
            validator.validate();
            assertTrue(validator.getErrors().isEmpty());
        }
    }
}
