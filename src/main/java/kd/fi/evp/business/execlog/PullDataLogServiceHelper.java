/*
 * Writes the extraction logs: one task log per run and one detail log per batch. Each write runs in
 * a transaction of its own, so a batch that rolls back still leaves its log.
 */
package kd.fi.evp.business.execlog;

import java.util.Date;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;

/**
 * Task logs and detail logs share status and time handling through newLog and finish. Each log is
 * saved once when created, with status running, and saved again through the same DynamicObject
 * when finished.
 */
public class PullDataLogServiceHelper {
    private static final String TASK_LOG = "evp_pulltasklog";
    private static final String DETAIL_LOG = "evp_pulldetaillog";

    // 执行状态：执行中、成功、失败
    public static final String STATUS_RUNNING = "0";
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAIL = "2";

    /**
     * 创建拉取任务日志
     */
    public static DynamicObject createTaskLog(String opName, RequestContext context, TaskInfo taskInfo,
        AccountBookInfo acctBook, String periodNumber, String periodName, Date beginDate, Date endDate) {
        // The caller reads this log's id after it returns, to tie detail logs to it through their
        // logid.
        DynamicObject taskLog = newLog(TASK_LOG);
        taskLog.set("taskid", taskInfo.getId());
        taskLog.set("opname", opName);
        // The creator comes from the request context, so the current user must be set before a run
        // starts.
        taskLog.set("creator", context.getCurrUserId());
        taskLog.set("org", acctBook.getOrgId());
        taskLog.set("periodnumber", periodNumber);
        taskLog.set("periodname", periodName);
        taskLog.set("begindate", beginDate);
        taskLog.set("enddate", endDate);
        return save(TASK_LOG, taskLog);
    }

    /**
     * The pull count is only written on success; a failed task log carries a message instead.
     */
    public static void successFinishTask(DynamicObject taskLog, int pullDataCnt) {
        taskLog.set("pullcount", pullDataCnt);
        finish(TASK_LOG, taskLog, STATUS_SUCCESS);
    }

    /**
     * The log is null when creating it failed; then nothing is written.
     */
    public static void failFinishTask(DynamicObject taskLog, String errorMsg) {
        if (taskLog != null) {
            taskLog.set("message", errorMsg);
            finish(TASK_LOG, taskLog, STATUS_FAIL);
        }
    }

    /**
     * 创建批次子日志
     */
    public static DynamicObject createDetailLog(String batchNo, long logId, int taskSeq, String billType) {
        // logid ties the batch to its task log, and taskseq gives the batch's place within the
        // run.
        DynamicObject detailLog = newLog(DETAIL_LOG);
        detailLog.set("batchno", batchNo);
        detailLog.set("logid", logId);
        detailLog.set("taskseq", taskSeq);
        detailLog.set("billtype", billType);
        return save(DETAIL_LOG, detailLog);
    }

    /**
     * evpBillTypes is null when the batch had no query plugin.
     */
    public static void successFinishDetail(DynamicObject detailLog, int pullDataCnt, Set<String> evpBillTypes) {
        detailLog.set("pullcount", pullDataCnt);
        finishDetail(detailLog, evpBillTypes, STATUS_SUCCESS);
    }

    public static void failFinishDetail(DynamicObject detailLog, Set<String> evpBillTypes, String errorMsg) {
        detailLog.set("message", errorMsg);
        finishDetail(detailLog, evpBillTypes, STATUS_FAIL);
    }

    private static void finishDetail(DynamicObject detailLog, Set<String> evpBillTypes, String status) {
        // A null set leaves evpbilltypes unset, while an empty set writes an empty string. For
        // example, the set {evp_invoice, evp_voucher} is written as "evp_invoice,evp_voucher", in
        // the set's iteration order.
        if (evpBillTypes != null) {
            detailLog.set("evpbilltypes", String.join(",", evpBillTypes));
        }
        finish(DETAIL_LOG, detailLog, status);
    }

    private static DynamicObject newLog(String entity) {
        DynamicObject log = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // Every log starts out as running, and it stays that way in storage if finish is never
        // reached.
        log.set("status", STATUS_RUNNING);
        log.set("starttime", new Date());
        return log;
    }

    private static void finish(String entity, DynamicObject log, String status) {
        log.set("status", status);
        // endtime is stamped at finish, so the span from starttime to endtime covers the task or
        // the batch.
        log.set("endtime", new Date());
        save(entity, log);
    }

    private static DynamicObject save(String entity, DynamicObject log) {
        // The inner transaction's scope is exactly this one save, because the handle is closed
        // before the method returns.
        try (TXHandle txHandle = TX.requiresNew()) {
            SaveServiceHelper.saveOperate(entity, new DynamicObject[] {log}, OperateOption.create());
        }
        // The same object is returned, so callers keep setting fields on it and later pass it back
        // to finish.
        return log;
    }
}
