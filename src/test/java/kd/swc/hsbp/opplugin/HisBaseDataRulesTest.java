/*
 * Checks the rules of the history plug-ins by running each plug-in through the shared helpers on
 * fresh rows. It covers the prompts the effect and confirm-change plug-ins raise, how answers to
 * the confirm prompt rewrite the chain of versions, and the errors from the save, history save,
 * delete and abandon validators. Each test builds rows with HisTestSupport, calls run, then reads
 * the versions back in start-date order to check periods, statuses and the last-version flag. A
 * prompt comes back as a Result with message, confirm type and sponsor. Rerunning with an answer
 * keyed by that sponsor resumes the operation, while a null answer leaves it cancelled.
 */
package kd.swc.hsbp.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.example.OperationRunner;
import kd.swc.hsbp.example.OperationRunner.Result;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisAbandonOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisConfirmChangeOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisDeleteOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisEffectOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataHisSaveOp;
import kd.swc.hsbp.opplugin.web.SWCHisBaseDataSaveOp;

/**
 * The rules the jobs rest on: the confirm prompts and answers, and the validators' checks.
 */
class HisBaseDataRulesTest extends HisTestSupport {

    /**
     * Period error that both the history save and the save validators report when a start date
     * falls after the end date.
     */
    private static final String DATES = "生效日期必须早于失效日期";

    /**
     * The effect and confirm-change plug-ins must raise the same prompt for a new start date at
     * each position against two versions.
     */
    @Test
    void confirmAndEffectPromptByPosition() {
        // Each row holds the new start date, the expected message and the confirm type. The rows
        // cover a date equal to the later version's start, one after it, one before the first
        // version, and one inside the first version's period.
        String[][] cases = {
                {"2026-07-01", "当前确认变更的版本与已有版本的生效日期相同，确认后，相同生效日期的已有版本将被删除，确认继续？", "1"},
                {"2026-10-01", "当前变更的版本确认后，上一版本将在2026-10-01失效，当前变更的版本将更新为最新版本，确认继续？", "1"},
                {"2025-06-01", "当前变更的版本与已有版本生效时段有重叠，您希望将2026-01-01的版本删除，还是在这个版本之前插入当前版本？", "2"},
                {"2026-03-01", "当前要变更的版本与已有版本生效时段有重叠，您希望将2026-07-01的版本删除，还是在这个版本之前插入当前版本，"
                        + "并将2026-01-01的版本的失效日期更新为2026-03-01？", "2"}};
        for (String[] position : cases) {
            // Each case begins from empty entities, because the previous case stored a pending
            // version that would change the next prompt.
            setUpEntities();
            long id = twoVersions();
            DynamicObject row = load(TS, id);
            // Only the start date changes on a freshly loaded row, so the effect plug-in, given no
            // answer, stops at its prompt.
            row.set("bsed", day(position[0]));
            Result effect = run(TS, "donothing", new SWCHisBaseDataHisEffectOp(), option(), row);
            // The pending version is edited from the later version with the same start date, so
            // both plug-ins face the same position.
            DynamicObject pending = pendingFrom(TSHIS, versions(TSHIS, id)[1], "新版本", position[0], null);
            Result confirm = run(TSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(), option(), pending);
            // The case's date is the assertion message, so a failure names the position that
            // broke.
            for (Result prompt : new Result[]{effect, confirm}) {
                assertEquals(position[1], prompt.message, position[0]);
                assertEquals(position[2], prompt.confirmType, position[0]);
            }
        }
    }

    /**
     * For this entity pair one fixed prompt replaces the positional ones. A null answer to either
     * plug-in cancels and leaves the statuses as they were, and an ok answer to confirm-change
     * retires the old version and makes the pending one current.
     */
    @Test
    void notTimeSeriesKeepsOnlyTheConfirmedVersion() {
        long id = audited(NOTS, "社保", "2026-01-01");
        DynamicObject pending = pendingFrom(NOTSHIS, versions(NOTSHIS, id)[0], "社保三月", "2026-03-01", null);
        Result prompt = run(NOTSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(), option(), pending);
        assertEquals("当前变更的版本确认后，已有版本将被删除，确认继续？", prompt.message);
        assertTrue(run(NOTSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(), answer(CONFIRM_SPONSOR, null), pending).cancelled);
        DynamicObject row = load(NOTS, id);
        row.set("bsed", day("2026-02-01"));
        // The effect plug-in reads its answer under its own sponsor key, so a null there cancels
        // as well. The next two lines check that nothing moved: the old version is still "1" and
        // the pending one "0".
        assertTrue(run(NOTS, "donothing", new SWCHisBaseDataHisEffectOp(), answer(EFFECT_SPONSOR, null), row).cancelled);
        assertEquals("1", versions(NOTSHIS, id)[0].getString("datastatus"));
        assertEquals("0", versions(NOTSHIS, id)[1].getString("datastatus"));
        // A finished run is checked by comparing its text with done, here and in every helper.
        assertEquals("done", run(NOTSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(),
                answer(CONFIRM_SPONSOR, "ok"), pending).toString());
        DynamicObject[] versions = versions(NOTSHIS, id);
        // After confirming, the old version holds status "-2" and the pending one holds "1", is
        // flagged last, and gives its name to the base row.
        assertEquals("-2", versions[0].getString("datastatus"));
        assertEquals("1", versions[1].getString("datastatus"));
        assertTrue(versions[1].getBoolean("islastversion"));
        assertEquals("社保三月", load(NOTS, id).getString("name"));
    }

    /**
     * Walks the answers to the confirm prompt for a pending version inside the first version's
     * period: null, insert, delete, and ok for a version with the same start date.
     */
    @Test
    void answersInsertDeleteSameDateAndCancel() {
        long id = twoVersions();
        DynamicObject pending = pendingFrom(TSHIS, versions(TSHIS, id)[1], "三月", "2026-03-01", null);
        // With no answer the pending version keeps status "0".
        assertTrue(confirm(null, pending).cancelled);
        assertEquals("0", load(TSHIS, pending.getLong("id")).getString("datastatus"));
        // Insert keeps the later version: the first ends where the new one starts, and the new one
        // ends where the later one starts. The base row keeps the later version's name because
        // that version is still the latest.
        assertEquals("done", confirm("insert", pending).toString());
        DynamicObject[] versions = versions(TSHIS, id);
        assertEquals("2026-01-01~2026-03-01", period(versions[0]));
        assertEquals("2026-03-01~2026-07-01", period(versions[1]));
        assertEquals("2026-07-01~2199-12-31", period(versions[2]));
        assertTrue(versions[2].getBoolean("islastversion"));
        assertEquals("津贴七月", load(TS, id).getString("name"));

        // Delete instead lets the new version run to the open end and become last. The later
        // version, still listed third by start date, gets status "-2", and the base row takes the
        // new name.
        setUpEntities();
        id = twoVersions();
        confirm("delete", pendingFrom(TSHIS, versions(TSHIS, id)[1], "三月", "2026-03-01", null));
        versions = versions(TSHIS, id);
        assertEquals("2026-01-01~2026-03-01", period(versions[0]));
        assertEquals("2026-03-01~2199-12-31", period(versions[1]));
        assertTrue(versions[1].getBoolean("islastversion"));
        assertEquals("-2", versions[2].getString("datastatus"));
        assertEquals("三月", load(TS, id).getString("name"));

        setUpEntities();
        id = twoVersions();
        // A pending version with the same start date as the later version, answered ok, replaces
        // it. Both share a start date, so the id order puts the older row second with status "-2"
        // and the pending row third, keeping its id and the last flag.
        DynamicObject same = pendingFrom(TSHIS, versions(TSHIS, id)[1], "七月新", "2026-07-01", null);
        confirm("ok", same);
        versions = versions(TSHIS, id);
        assertEquals("2026-01-01~2026-07-01", period(versions[0]));
        assertEquals("-2", versions[1].getString("datastatus"));
        assertEquals(same.getLong("id"), versions[2].getLong("id"));
        assertTrue(versions[2].getBoolean("islastversion"));
    }

    /**
     * History save rejects a version whose start is after its end. It also rejects a name already
     * held by another base row, or only by another row's pending version.
     */
    @Test
    void historySaveChecksPeriodAndUniqueName() {
        long id = twoVersions();
        DynamicObject version = versions(TSHIS, id)[0];
        version.set("bsed", day("2026-05-01"));
        version.set("bsled", day("2026-03-01"));
        assertEquals("[" + DATES + "]", historySave(version, option()).errors.toString());

        // Neither of the two names is held by the row under test, so each clash comes from
        // elsewhere.
        audited(TS, "其他", "2026-01-01");
        long other = audited(TS, "乙", "2026-01-01");
        pendingFrom(TSHIS, versions(TSHIS, other)[0], "乙二", "2026-03-01", null);
        for (String name : new String[]{"其他", "乙二"}) {
            version = versions(TSHIS, id)[0];
            version.set("name", name);
            assertEquals("[津贴：“名称”已存在，请修改]", historySave(version, option()).errors.toString(), name);
        }
    }

    /**
     * With baseDataType "1", history save rejects a period that overlaps another version's period.
     * It also rejects a row that has no effective version.
     */
    @Test
    void historySaveChecksOverlapForTimeSeries() {
        long id = twoVersions();
        DynamicObject version = versions(TSHIS, id)[0];
        version.set("bsed", day("2026-03-01"));
        version.set("bsled", day("2026-09-01"));
        assertEquals("[当前版本的生效时间段“2026-03-01至2026-09-01” 与已有版本的生效时间段有重叠，请修正！]",
                historySave(version, option("baseDataType", "1")).errors.toString());
        // The same version with its end moved to the open end passes the check.
        version.set("bsled", day("2199-12-31"));
        assertEquals("done", historySave(version, option("baseDataType", "1")).toString());

        // Saved but never audited, so its only version is not effective.
        long single = saved(TS, "单版本", "2026-01-01");
        assertEquals("[当前对象不存在有效的版本数据，请检查数据状态。]",
                historySave(versions(TSHIS, single)[0], option("baseDataType", "1")).errors.toString());
    }

    /**
     * The save plug-in checks dates when the operation is save. Run as submit, with save as the
     * second name, the same out-of-order row passes.
     */
    @Test
    void saveChecksDatesOnlyForTheSaveKeys() {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(TS);
        row.set("bsed", day("2026-05-01"));
        row.set("bsled", day("2026-03-01"));
        assertEquals("[" + DATES + "]", run(TS, "save", new SWCHisBaseDataSaveOp(), option(), row).errors.toString());
        assertEquals("done", OperationRunner.run(TS, "submit", "save", new SWCHisBaseDataSaveOp(), option(), row).toString());
    }

    /**
     * History delete needs an audited base row, a version not already deleted, and at least one
     * other version left.
     */
    @Test
    void historyDeleteNeedsAnAuditedRowAValidVersionAndOneLeft() {
        long unaudited = saved(TS, "未审核", "2026-01-01");
        // Errors are prefixed with the version's period, and contains is used because an unaudited
        // row may report more than one error.
        assertTrue(historyDelete(versions(TSHIS, unaudited)[0]).errors
                .contains("2026-01-01~2199-12-31，当前数据未审核，不允许删除历史版本，请继续对当前数据进行操作。"));

        long id = audited(TS, "津贴", "2026-01-01");
        // Deleting the only version of an audited row would leave none.
        assertEquals("[2026-01-01~2199-12-31，请最少保留一个待生效、生效中或者已失效的历史版本记录。]",
                historyDelete(versions(TSHIS, id)[0]).errors.toString());

        // A second effective version makes the later one deletable. Deleting it again reports it
        // as already deleted, and the query still returns the deleted row at the same index.
        changeFrom(TS, id, "津贴七月", "2026-07-01");
        assertEquals("done", historyDelete(versions(TSHIS, id)[1]).toString());
        assertEquals("[2026-07-01~2199-12-31，该数据已经删除。]", historyDelete(versions(TSHIS, id)[1]).errors.toString());
    }

    /**
     * Abandon accepts only effective versions and keeps at least one, unless deleteCurrentVersion
     * is "true". In that case the base row is removed and the version gets status "-1".
     */
    @Test
    void abandonOnlyEffectiveAndKeepOneUnlessTheCurrentMayGo() {
        long id = audited(TS, "津贴", "2026-01-01");
        DynamicObject pending = pendingFrom(TSHIS, versions(TSHIS, id)[0], "七月", "2026-07-01", null);
        assertEquals("[只能废弃已生效版本数据！]", abandon(pending, option()).errors.toString());
        DynamicObject effective = versions(TSHIS, id)[0];
        // The pending version does not count as one kept, so abandoning the single effective
        // version is refused.
        assertEquals("[请最少保留一个历史版本记录]", abandon(effective, option()).errors.toString());

        assertEquals("done", abandon(effective, option("deleteCurrentVersion", "true")).toString());
        assertNull(load(TS, id));
        assertEquals("-1", load(TSHIS, effective.getLong("id")).getString("datastatus"));
    }

    /**
     * The createOrg option must match the row's creating organisation: a wrong id fails with an
     * error naming the operation, and the matching id reaches the confirm prompt.
     */
    @Test
    void createOrgMustBeTheRowsOrganisation() {
        long id = audited(TS, "津贴", "2026-01-01");
        DynamicObject pending = pendingFrom(TSHIS, versions(TSHIS, id)[0], "七月", "2026-07-01", null);
        Result other = run(TSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(), option("createOrg", "999"), pending);
        assertEquals("[当前组织不是基础数据的创建组织，donothing失败。]", other.errors.toString());
        String orgId = String.valueOf(org.getPkValue());
        assertEquals(CONFIRM_SPONSOR, run(TSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(),
                option("createOrg", orgId), pending).sponsor);
        // A row loaded with only id, bo and bsed does not carry createorg, and the test shows that
        // such a row reaches the prompt even with a wrong createOrg.
        DynamicObject withoutOrg = new SWCDataServiceHelper(TSHIS).query("id,bo,bsed",
                new QFilter[]{new QFilter("id", "=", pending.getLong("id"))})[0];
        assertEquals(CONFIRM_SPONSOR, run(TSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(),
                option("createOrg", "999"), withoutOrg).sponsor);
    }

    /**
     * Runs confirm-change with the answer under its sponsor key; a null answer cancels.
     */
    private static Result confirm(String answer, DynamicObject pending) {
        return run(TSHIS, "donothing", new SWCHisBaseDataHisConfirmChangeOp(), answer(CONFIRM_SPONSOR, answer), pending);
    }

    private static Result historySave(DynamicObject version, OperateOption option) {
        return run(TSHIS, "save", new SWCHisBaseDataHisSaveOp(), option, version);
    }

    private static Result historyDelete(DynamicObject version) {
        return run(TSHIS, "donothing", new SWCHisBaseDataHisDeleteOp(), option(), version);
    }

    private static Result abandon(DynamicObject version, OperateOption option) {
        return run(TSHIS, "donothing", new SWCHisBaseDataHisAbandonOp(), option, version);
    }
}
