/*
 * Runs voucher extractions on example data that is loaded once for the class, then checks the task
 * counters, the stored rows and the pull log. It checks three cases. A batch whose save fails
 * leaves nothing behind, while the next batch still saves. A disabled voucher type stores nothing.
 * A ledger-voucher run that cannot store its voucher marks its log row as failed. The first two
 * tests share bankStatementRun and accountNos, and setEnabled changes the shared database
 * directly.
 */
package kd.fi.evp.business.task.extractdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.ExtractDataExample;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.DateFomatUtils;

/**
 * The batch, conversion and log rules that every extraction rests on.
 */
class AbstractExtractBillTaskTest {

    @BeforeAll
    static void loadExampleData() throws Exception {
        // The path is resolved against the working directory. Tests call load again to add rows of
        // their own.
        ExtractDataExample.load(Files.readString(Paths.get("example/data.json")));
        // Sets a current user before any run, because each run is handed RequestContext.get().
        RequestContext.get().setCurrUserId(10001L);
    }

    /**
     * Prepares the evp_bkrs extraction for one org over a fixed one-month window, with batch code
     * "B-" plus the org (for example "B-200"). It then runs the task and returns it so callers can
     * read its counters.
     */
    static AbstractExtractBillTask bankStatementRun(long orgId) throws Exception {
        AbstractExtractBillTask task = ExtractDataService.get("evp_bkrs", new AccountBookInfo(orgId))
            .prepareByDate(null, DateFomatUtils.stringToDate("2026-11-01", "yyyy-MM-dd"),
                DateFomatUtils.stringToDate("2026-11-30", "yyyy-MM-dd"), "B-" + orgId, null);
        task.execute(RequestContext.get(), null);
        return task;
    }

    /**
     * Gives the accountno of each evp_bkrs row stored for the org, which shows which extracted
     * records were kept.
     */
    static List<String> accountNos(long orgId) {
        return QueryServiceHelper.query("evp_bkrs", "accountno", new QFilter("org", "=", orgId).toArray()).stream()
            .map(row -> row.getString("accountno")).collect(Collectors.toList());
    }

    @Test
    void failedSaveRollsBackItsWholeBatchWhileTheNextBatchSaves() throws Exception {
        // one statement a batch; 401's second ticket lacks the required accountno
        ExtractDataExample.load("{\"cas_bankstatement\": [{\"id\": 401, \"org\": 200, \"bizdate\": \"2026-11-10\"},"
            + " {\"id\": 402, \"org\": 200, \"bizdate\": \"2026-11-11\"}], \"bos_billticket\": ["
            + "{\"billtype\": \"cas_bankstatement\", \"billid\": 401, \"content\": {\"tickettype\": \"bkrs\", \"accountno\": \"A-1\"}},"
            + "{\"billtype\": \"cas_bankstatement\", \"billid\": 401, \"content\": {\"tickettype\": \"bkrs\"}},"
            + "{\"billtype\": \"cas_bankstatement\", \"billid\": 402, \"content\": {\"tickettype\": \"bkrs\", \"accountno\": \"A-2\"}}]}");

        AbstractExtractBillTask task = bankStatementRun(200);
        // The batch of statement 401 is the one failed task, and the single record of 402 is the
        // one pulled.
        assertEquals(1, task.getErrorTaskCnt());
        assertEquals(1, task.getPullDataCnt());
        // A-1 is missing although its own ticket was complete, because it shared a batch with
        // 401's incomplete ticket.
        assertEquals(List.of("A-2"), accountNos(200));
    }

    @Test
    void recordsOfADisabledVoucherTypeAreDropped() throws Exception {
        setEnabled("evp_bkrs", false);
        // The finally restores the flag, because it persists in the shared database for the tests
        // that follow.
        try {
            assertEquals(0, bankStatementRun(100).getPullDataCnt());
            assertEquals(List.of(), accountNos(100));
        }
        finally {
            setEnabled("evp_bkrs", true);
        }
    }

    /**
     * Sets fenable with a parameterized update on the fi route. A type with no matching row is
     * left as it was.
     */
    static void setEnabled(String evpBillType, boolean enable) {
        DB.execute(DBRoute.of("fi"), new SqlBuilder().append("update t_evp_elevouchertype set fenable = ? ",
            new Object[] {enable}).append("where fnumber = ?", new Object[] {evpBillType}));
    }

    @Test
    void failedLedgerVoucherBatchFailsTheVoucherPullLog() throws Exception {
        // a ledger voucher without a number can't be stored as evp_voucher
        ExtractDataExample.load("{\"gl_voucher\": [{\"id\": 901, \"org\": 300, \"period\": 1}]}");
        // The id of the returned TaskInfo ties this run to its evp_pulltasklog rows.
        TaskInfo run = ExtractDataExample.run("evpbilltype", "evp_voucher", "org", 300, "period", 1, "vchpulltype", "A");

        // Reads only the log row of this run with the given opname, and get(0) fails the test if
        // that row is missing.
        assertEquals(PullDataLogServiceHelper.STATUS_FAIL, QueryServiceHelper.query("evp_pulltasklog", "status",
            new QFilter[] {new QFilter("taskid", "=", run.getId()), new QFilter("opname", "=", "抽取总账凭证")})
            .get(0).getString("status"));
    }
}
