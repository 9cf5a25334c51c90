/*
 * The example data is loaded once for the whole class, and each test then starts a manual
 * extraction through ExtractDataExample.run and checks the stored rows and task logs by query.
 * Because the store is shared, each test also sees the rows written by runs in other tests. The
 * counts it asserts therefore rely on repeated runs not storing duplicates. Task logs are looked
 * up by the run's task id, which limits each log check to its own run.
 */
package kd.fi.evp.business.task;

import static kd.fi.evp.business.execlog.PullDataLogServiceHelper.STATUS_FAIL;
import static kd.fi.evp.business.execlog.PullDataLogServiceHelper.STATUS_SUCCESS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import example.ExtractDataExample;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Manual extractions started as the form starts them: generateTask, then the scheduler runs ExtractDataFormTask.
 */
class ExtractDataFormTaskTest {

    /**
     * This runs once before any test, so all tests share one set of loaded rows.
     */
    @BeforeAll
    static void loadExampleData() throws Exception {
        ExtractDataExample.load(Files.readString(Paths.get("example/data.json")));
        RequestContext.get().setCurrUserId(10001L);
    }

    static DynamicObjectCollection rows(String entity, String fields, QFilter... filters) {
        return QueryServiceHelper.query(entity, fields, filters);
    }

    /** The task logs of a run by op name. */
    static Map<String, DynamicObject> logs(TaskInfo run) {
        // toMap throws IllegalStateException on a duplicate op name, so a run is expected to have
        // at most one log per op name; a voucher run has two, 抽取数据 and 抽取总账凭证.
        return rows("evp_pulltasklog", "opname,status,pullcount,message", new QFilter("taskid", "=", run.getId()))
            .stream().collect(Collectors.toMap(log -> log.getString("opname"), log -> log));
    }

    @Test
    void voucherRunStoresLedgerVouchersThenTheTicketsOfTheirLinkedBills() throws Exception {
        // Pull type A makes this run log a ledger voucher pull as well as the run itself, under
        // the same task id.
        TaskInfo run = ExtractDataExample.run("evpbilltype", "evp_voucher", "org", 100, "period", 1, "vchpulltype", "A");

        // 103 was imported from the other system's EXT-9001, so it is not pulled again; 102's invoice lacks its number
        Map<String, String> flags = rows("evp_voucher", "billid,haspullbill").stream()
            .collect(Collectors.toMap(vch -> vch.getString("billid"), vch -> vch.getString("haspullbill")));
        // Keying the map by billid also checks that no voucher was stored twice, since a duplicate
        // billid would make toMap throw.
        assertEquals(Map.of("101", "1", "102", "0", "EXT-9001", "1"), flags);
        DynamicObjectCollection invoices = rows("evp_invoice", "id,voucherid,directbillno,uniquecodeofinvoice,buyername");
        assertEquals(1, invoices.size());
        DynamicObject invoice = invoices.get(0);
        assertEquals(List.of("101", "AP-0001", "04400190011100012345", "本公司"),
            List.of(invoice.getString("voucherid"), invoice.getString("directbillno"),
                invoice.getString("uniquecodeofinvoice"), invoice.getString("buyername")));
        // The full invoice is loaded to count its items entries, and two lines are expected.
        assertEquals(2, BusinessDataServiceHelper.loadSingle("evp_invoice", new QFilter("id", "=", invoice.getLong("id"))
            .toArray()).getDynamicObjectCollection("items").size());
        assertEquals(1, rows("evp_ntrevgpmreceiver", "id").size());
        // No evp_efi rows are expected from this data, even though EVoucherModel maps efi tickets
        // to that entity.
        assertEquals(0, rows("evp_efi", "id").size());
        // The ticket linked to the imported voucher is stored under the other system's id
        // EXT-9001, as getExtLinkUpBills maps it, not under a ledger voucher id.
        assertEquals("EXT-9001", rows("evp_bkerreceiver", "voucherid").get(0).getString("voucherid"));

        Map<String, DynamicObject> logs = logs(run);
        assertEquals(STATUS_SUCCESS, logs.get("抽取总账凭证").getString("status"));
        // The ledger voucher pull succeeded, but the run's own log failed with the fixed message
        // because at least one batch failed.
        assertEquals(STATUS_FAIL, logs.get("抽取数据").getString("status"));
        assertEquals("has exception", logs.get("抽取数据").getString("message"));

        // a second run pulls no ledger voucher again and does not store 101's tickets twice
        TaskInfo again = ExtractDataExample.run("evpbilltype", "evp_voucher", "org", 100, "period", 1, "vchpulltype", "A");
        // The count is 0 because every voucher of the period already has an evp_voucher, either by
        // xhvoucherid or, for 103, by its extbillid.
        assertEquals(0, logs(again).get("抽取总账凭证").getInt("pullcount"));
        assertEquals(3, rows("evp_voucher", "id").size());
        assertEquals(1, rows("evp_invoice", "id").size());
    }

    @Test
    void bankStatementRunStoresTheStatementsBetweenTheDates() throws Exception {
        TaskInfo run = ExtractDataExample.run("evpbilltype", "evp_bkrs", "org", 100, "begindate", "2026-11-01",
            "enddate", "2026-11-30");

        // Rows are filtered by org 100 and sorted before comparing, so query order does not
        // matter.
        DynamicObjectCollection statements = rows("evp_bkrs", "billno,hasbeenbooked,batchcode", new QFilter("org", "=", 100L));
        assertEquals(List.of("BS-0001", "BS-0002"),
            statements.stream().map(row -> row.getString("billno")).sorted().collect(Collectors.toList()));
        // Statements are stored with hasbeenbooked false.
        assertTrue(statements.stream().noneMatch(row -> row.getBoolean("hasbeenbooked")));
        DynamicObject log = logs(run).get("抽取数据");
        assertEquals(STATUS_SUCCESS, log.getString("status"));
        // The pull count matches the two statements that were stored.
        assertEquals(2, log.getInt("pullcount"));
    }

    @Test
    void unknownBillTypeFailsTheRunAndItsLog() {
        // The exception reaches the test because ExtractDataFormTask rethrows it after marking its
        // log failed.
        KDBizException error = assertThrows(KDBizException.class,
            () -> ExtractDataExample.run("evpbilltype", "evp_unknown", "org", 100, "period", 1));
        assertTrue(error.getMessage().contains("evp_unknown"));
        // All failed logs are searched, because the thrown run returns no TaskInfo whose id could
        // narrow the query.
        assertTrue(rows("evp_pulltasklog", "message", new QFilter("status", "=", STATUS_FAIL)).stream()
            .anyMatch(log -> log.getString("message").contains("evp_unknown")));
    }

    @Test
    void clickOpensTheRunsOwnLogNotItsVoucherPullLog() throws Exception {
        TaskInfo run = ExtractDataExample.run("evpbilltype", "evp_voucher", "org", 100, "period", 1, "vchpulltype", "A");
        List<Object> opened = new ArrayList<>();
        // The form id and key the click would open are recorded instead of showing a form.
        JobClient.click(run.getId(), (formId, pkId) -> opened.add(formId + ":" + pkId));

        // The expected log is the run's 抽取数据 log. The same task id also has a 抽取总账凭证 log, which
        // FormTaskClick passes over by taking the lowest id.
        long runLogId = rows("evp_pulltasklog", "id", new QFilter("taskid", "=", run.getId()),
            new QFilter("opname", "=", "抽取数据")).get(0).getLong("id");
        // Exactly one form must be opened, and it must be the run's own log.
        assertEquals(List.of("evp_pulltasklog:" + runLogId), opened);
    }
}
