/*
 * Plays the host for the example: loads example/data.json into the stand-in platform, sets the
 * current user, runs manual extractions through the stand-in scheduler and prints what was stored.
 */
package example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.evp.business.task.extractdata.ExtractDataService;

/**
 * The steps run in a fixed order: the data is loaded and the user set first, then each run is
 * followed by prints of the entities it writes to, and the logs are printed after all runs.
 */
public class ExtractDataExample {

    /**
     * Every run below depends on the loaded rows and the current user, since createTaskLog stores
     * context.getCurrUserId() as the creator of each task log.
     */
    public static void main(String[] args) throws Exception {
        load(Files.readString(Paths.get("example/data.json")));
        RequestContext.get().setCurrUserId(10001L);

        // Params are passed as alternating name and value, with the period given as id 1 rather
        // than dates; the returned TaskInfo is kept so that its id can be clicked at the end.
        TaskInfo vchRun = run("evpbilltype", "evp_voucher", "org", 100, "period", 1, "vchpulltype", "A");
        print("evp_voucher", "billno,billid,xhvoucherid,originsys,haspullbill");
        print("evp_invoice", "voucherid,directbillno,seqno,invoicenumber,uniquecodeofinvoice,buyername,totalamount");
        print("evp_ntrevgpmreceiver", "voucherid,directbillno,billno,xbrlType,policyno,amount");
        print("evp_bkerreceiver", "voucherid,directbillno,billno,payername,amount");

        // With no period param, ExtractDataFormTask parses these yyyy-MM-dd texts and moves the
        // end date to 23:59:59.999, so statements dated any time on 2026-11-30 are included.
        run("evpbilltype", "evp_bkrs", "org", 100, "begindate", "2026-11-01", "enddate", "2026-11-30");
        print("evp_bkrs", "billno,accountno,bizdate,amount,hasbeenbooked");
        try {
            // An unknown evpbilltype comes back out of run as KDBizException. The run's task log
            // has already been saved, and it is marked failed, so it shows up in the
            // evp_pulltasklog print below.
            run("evpbilltype", "evp_unknown", "org", 100, "period", 1);
        }
        catch (KDBizException e) {
            System.out.println("unknown bill type: " + e.getMessage());
        }
        print("evp_pulltasklog", "taskid,opname,status,pullcount,message");
        print("evp_pulldetaillog", "logid,taskseq,billtype,evpbilltypes,status,pullcount,message");

        // The callback receives the form id and primary key that the click opens, and loads that
        // row to show which log it was; the test expects it to be the run's own 抽取数据 log.
        JobClient.click(vchRun.getId(), (formId, pkId) -> {
            DynamicObject log = BusinessDataServiceHelper.loadSingle(formId, new QFilter("id", "=", pkId).toArray());
            System.out.println("clicked run " + vchRun.getId() + ", opened " + formId + " " + pkId + ": "
                + log.getString("opname") + " status=" + log.getString("status"));
        });
    }

    /**
     * Saves the rows of each entity named in the JSON text; a JSON value is stored as its text.
     */
    public static void load(String json) {
        JSONObject data = JSON.parseObject(json);
        for (String entity : data.keySet()) {
            // Each array element becomes one row of the entity named by its JSON key, and all rows
            // of one entity are saved in a single saveOperate call.
            DynamicObject[] rows = data.getJSONArray(entity).stream().map(item -> {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
                ((JSONObject)item).forEach((key, val) -> row.set(key, val instanceof JSON ? JSON.toJSONString(val) : val));
                return row;
            }).toArray(DynamicObject[]::new);
            SaveServiceHelper.saveOperate(entity, rows, OperateOption.create());
        }
    }

    /**
     * Starts a manual extraction with the given param names and values, as the extraction form does.
     */
    public static TaskInfo run(Object... keyValues) throws Exception {
        Map<String, Object> params = new HashMap<>(8);
        // Names and values are read two at a time. An odd count makes keyValues[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a repeated name keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String)keyValues[i], keyValues[i + 1]);
        }
        // The TaskInfo's id is the taskid that every task log of this run stores, which is how
        // logs and clicks find the run.
        return JobClient.dispatch(ExtractDataService.generateTask(params, null));
    }

    private static void print(String entity, String fields) {
        System.out.println("== " + entity + " (" + fields + ")");
        // An empty filter array selects every row of the entity, so rows written by earlier runs
        // are printed as well.
        for (DynamicObject row : QueryServiceHelper.query(entity, fields, new QFilter[0])) {
            StringJoiner line = new StringJoiner(" | ", "  ", "");
            for (String field : fields.split(",")) {
                // only the first line of a logged stack trace
                line.add(String.valueOf(row.get(field)).split("\n")[0]);
            }
            // The "  " prefix indents each row under its header line.
            System.out.println(line);
        }
    }
}
