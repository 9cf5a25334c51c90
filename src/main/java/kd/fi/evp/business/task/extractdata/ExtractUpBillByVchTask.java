/*
 * Extracts the ticket data attached to the upstream business bills of an accounting book's
 * vouchers for one period, and stores it as electronic voucher records. execute can first run a
 * general-ledger voucher pull. queryBillIds then reads the evp_voucher rows not yet pulled,
 * resolves the upstream bills linked to them and splits the work into batches of at most 2000 ids.
 * Each batch goes through _executeQuery in its own new transaction: executeQuery pulls and
 * enriches JSON per bill type, the inherited convert step builds records, the records are saved
 * per type, and afterSaveData flags the vouchers that succeeded. A VchPullevpDataParam carries the
 * voucher ids, link maps and failed ids between these steps.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.business.invoke.InvokeBizQueryService;
import kd.fi.evp.common.OriginSystemServiceHelper;
import kd.fi.evp.common.constant.enums.DataFromType;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.EvpDapUtil;
import kd.fi.evp.common.util.MapUtil;

/**
 * Reads inherited state such as acctBook, period, batchNo, vchPullType, logger and errorTaskCnt
 * rather than fields of its own.
 */
public class ExtractUpBillByVchTask extends AbstractExtractBillTask{

    /**
     * Upper bound on ids per batch; also used as the initial capacity of the id sets and maps and
     * in executeQuery's map sizing.
     */
    private static final int BATCH_LIMIT = 2000;

    public ExtractUpBillByVchTask(AccountBookInfo acctBook) {
        super(acctBook);
    }

    @Override
    public void execute(RequestContext context, Map<String, Object> params) throws Exception {
        // With pull type "A", the general-ledger voucher extraction runs to completion under its
        // own task log before the linked-bill batches are built; any other type goes straight to
        // the batches.
        if ("A".equals(vchPullType)) {
            DynamicObject vchLogEntity = null;
            try {
                // 创建拉取总账凭证日志
                TaskInfo taskInfo = JobClient.queryTask(batchNo);
                String opName = ResManager.loadKDString("抽取总账凭证", "PullDataOpName_1", "fi-evp-business", new Object[0]);
                vchLogEntity = PullDataLogServiceHelper.createTaskLog(opName, context, taskInfo,
                        acctBook, period.getString("number"), period.getString("name"), beginDate, endDate);

                long t1 = System.currentTimeMillis();
                logger.info("开始抽取星瀚凭证数据, t1 = {}", t1);
                // 总账凭证
                AbstractExtractBillTask vchTask = (new ExtractGlVoucherTask(acctBook))
                        .prepareByPeriod(params, period, batchNo, vchPullType)
                        .log(vchLogEntity.getLong("id"));
                vchTask.execute(context, params);
                long t2 = System.currentTimeMillis();
                logger.info("完成抽取星瀚凭证数据, cost = {}", t2 - t1);
                // The log is marked failed when a batch of the voucher task failed; otherwise
                // success is recorded with the voucher task's pulled count.
                if (vchTask.getErrorTaskCnt() > 0) {
                    PullDataLogServiceHelper.failFinishTask(vchLogEntity, "has exception");
                } else {
                    PullDataLogServiceHelper.successFinishTask(vchLogEntity, vchTask.getPullDataCnt());
                }
            } catch (Exception ex) {
                // On any failure the error count is raised, the log gets the stack trace and the
                // exception is rethrown, so no bill batches are processed.
                errorTaskCnt++;
                PullDataLogServiceHelper.failFinishTask(vchLogEntity, ExceptionUtils.getExceptionStackTraceMessage(ex));
                throw ex;
            }
        }
        // Batches run one after another with sequence numbers starting at 1; _executeQuery catches
        // its own exceptions, so a failed batch does not stop the later ones.
        List<PullevpDataParam> batchQueryParams = queryBillIds();
        int taskSeq = 1;
        for (PullevpDataParam queryParam : batchQueryParams) {
            _executeQuery(taskSeq, queryParam);
            ++taskSeq;
        }
    }

    @Override
    protected List<PullevpDataParam> queryBillIds() throws Exception{
        List<QFilter> filters = new ArrayList<QFilter>(4);
        filters.add(new QFilter("org", "=", acctBook.getOrgId()));
        filters.add(new QFilter("period", "=", period.getLong("id")));
        filters.add(new QFilter("isdelete", "=", false));
        // Only rows of this org and period that are not deleted and still have haspullbill "0" are
        // read; afterSaveData sets the flag to '1', so vouchers that succeeded are skipped on
        // later runs.
        filters.add(new QFilter("haspullbill", "=", "0"));
        DataSet dataSet = QueryServiceHelper.queryDataSet("ExtractBKERTask", "evp_voucher",
                "id,billid,xhvoucherid,originsys", filters.toArray(new QFilter[0]), "id");

        // defSysIds collects voucher ids of the default origin system and otherSysIds collects
        // bill ids from other systems. xhVchIdMap maps a voucher id to what identifies its row in
        // a batch: the id itself for the default system, the bill id otherwise. extVchids holds
        // other-system bill ids whose voucher id is still 0.
        Set<Long> defSysIds = new HashSet<>(BATCH_LIMIT);
        Set<Object> otherSysIds = new HashSet<>(BATCH_LIMIT);
        Map<Long, Object> xhVchIdMap = new HashMap<>(BATCH_LIMIT);
        Set<Object> extVchids = new HashSet<>(16);
        //对于默认系统凭证，获取对应的星瀚凭证id查询上下游单据
        try (dataSet) {
            for (Row row : dataSet) {
                Long sysId = row.getLong("originsys");
                Long xhvoucherid = row.getLong("xhvoucherid");
                // Default-system rows are usable only with a non-zero xhvoucherid, since that id is
                // what getLinkUpBills is queried with; rows with 0 are dropped.
                if (OriginSystemServiceHelper.getDefaultSystemId() == sysId) {
                    if (0L == xhvoucherid) {
                        continue;
                    }
                    defSysIds.add(xhvoucherid);
                    xhVchIdMap.put(xhvoucherid,xhvoucherid);
                }else {
                    // Every other-system row is batched by its bill id, whether or not its voucher id
                    // is known yet.
                    otherSysIds.add(row.getString("billid"));
                    // A voucher id of 0 means the mapping is unknown; those bill ids are resolved
                    // together in one call after the loop.
                    if (0L != xhvoucherid) {
                        xhVchIdMap.put(xhvoucherid,row.getString("billid"));
                    } else {
                        extVchids.add(row.getString("billid"));
                    }
                }
            }
        }
        logger.info("extVchids : {}", extVchids);
        // The resolved mappings are merged into xhVchIdMap; a key already present is overwritten
        // with the resolved value.
        if (extVchids.size()>0) {
            Map<Long, Object> tempMap = EvpDapUtil.getXhVchIdMap(extVchids);
            xhVchIdMap.putAll(tempMap);
        }

        logger.info("xhVchIdMap : {}", xhVchIdMap);

        // Each element is a VchPullevpDataParam of bill type evp_voucher. When a batch has no
        // linked upstream bill, buildBatchVchParam returns null and the batch is left out, so this
        // class never flags those vouchers.
        List<PullevpDataParam> vchQueryParamList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(defSysIds)) {
            // Up to 2000 ids form one batch with no catch here, so a failure in getLinkUpBills
            // propagates out of queryBillIds and execute. The set itself, not a copy, becomes the
            // batch's voucher ids.
            if (defSysIds.size() <= BATCH_LIMIT) {
                Map<String, Map<Long, Set<Object>>> linkUpBills = EvpDapUtil.getLinkUpBills(defSysIds);
                VchPullevpDataParam vchParam = buildBatchVchParam(defSysIds, linkUpBills);
                if (vchParam != null) {
                    vchParam.setVoucherIds(defSysIds);
                    vchParam.setXhVchIdMap(xhVchIdMap);
                    vchQueryParamList.add(vchParam);
                }
            } else {
                List<Long> ids = new ArrayList<>(defSysIds);
                // The batch count is rounded up. For 4500 ids, ceil(2.25) = 3: the loop builds the
                // full batches [0,2000) and [2000,4000), and the tail below takes [4000,4500).
                // More than 2000 ids always gives a batchSize of at least 2.
                int batchSize = (int)Math.ceil(ids.size() * 1.0 / BATCH_LIMIT);
                for (int i = 0; i < batchSize - 1; ++i) {
                    List<Long> batchIds = ids.subList(i * BATCH_LIMIT, (i + 1) * BATCH_LIMIT);
                    try {
                        Map<String, Map<Long, Set<Object>>> linkUpBills = EvpDapUtil.getLinkUpBills(batchIds);
                        VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                        if (vchParam != null) {
                            vchParam.setVoucherIds(new HashSet<>(batchIds));
                            vchParam.setXhVchIdMap(xhVchIdMap);
                            vchQueryParamList.add(vchParam);
                        }
                    } catch (Exception e) {
                        logger.warn("当前批次凭证上下游单据失败", e);
                    }
                }
                // The last batch is handled after the loop because its size may be below
                // BATCH_LIMIT.
                List<Long> batchIds = ids.subList((batchSize - 1) * BATCH_LIMIT, ids.size());
                try {
                    Map<String, Map<Long, Set<Object>>> linkUpBills = EvpDapUtil.getLinkUpBills(batchIds);
                    VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                    if (vchParam != null) {
                        vchParam.setVoucherIds(new HashSet<>(batchIds));
                        vchParam.setXhVchIdMap(xhVchIdMap);
                        vchQueryParamList.add(vchParam);
                    }
                } catch (Exception e) {
                    logger.warn("当前批次凭证上下游单据失败", e);
                }
            }
        }

        // Other-system rows are batched the same way by bill id, with getExtLinkUpBills resolving
        // their upstream bills.
        if (!CollectionUtils.isEmpty(otherSysIds)) {
            if (otherSysIds.size() <= BATCH_LIMIT) {
                Map<String, Map<Long, Set<Object>>> extLinkUpBills = EvpDapUtil.getExtLinkUpBills(otherSysIds);
                VchPullevpDataParam vchParam = buildBatchVchParam(otherSysIds,extLinkUpBills);
                if (vchParam != null) {
                    // In the single-batch case the voucher ids are every key of xhVchIdMap, which
                    // also holds the default-system voucher ids collected above.
                    vchParam.setVoucherIds(new HashSet<>(xhVchIdMap.keySet()));
                    vchParam.setXhVchIdMap(xhVchIdMap);
                    vchQueryParamList.add(vchParam);
                }
            } else {
                List<Object> ids = new ArrayList<>(otherSysIds);
                int batchSize = (int)Math.ceil(ids.size() * 1.0 / BATCH_LIMIT);
                for (int i = 0; i < batchSize - 1; ++i) {
                    List<Object> batchIds = ids.subList(i * BATCH_LIMIT, (i + 1) * BATCH_LIMIT);
                    try {
                        Map<String, Map<Long, Set<Object>>> linkUpBills = EvpDapUtil.getExtLinkUpBills(batchIds);
                        VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                        if (vchParam != null) {
                            // With several batches, only voucher ids whose mapped bill id is in
                            // this batch are attached, found by a reverse lookup over xhVchIdMap.
                            vchParam.setVoucherIds(getXhVchIds(batchIds, xhVchIdMap));
                            vchParam.setXhVchIdMap(xhVchIdMap);
                            vchQueryParamList.add(vchParam);
                        }
                    } catch (Exception e) {
                        logger.warn("当前批次凭证上下游单据失败", e);
                    }
                }
                List<Object> batchIds = ids.subList((batchSize - 1) * BATCH_LIMIT, ids.size());
                try {
                    Map<String, Map<Long, Set<Object>>> linkUpBills = EvpDapUtil.getExtLinkUpBills(batchIds);
                    VchPullevpDataParam vchParam = buildBatchVchParam(batchIds, linkUpBills);
                    if (vchParam != null) {
                        vchParam.setVoucherIds(getXhVchIds(batchIds, xhVchIdMap));
                        vchParam.setXhVchIdMap(xhVchIdMap);
                        vchQueryParamList.add(vchParam);
                    }
                } catch (Exception e) {
                    logger.warn("当前批次凭证上下游单据失败", e);
                }
            }
        }
        return vchQueryParamList;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Map<String, Map<Long, List<JSONObject>>> executeQuery(PullevpDataParam queryParam,
                                                                    PullDataInterfaceConfig pluginCfg) throws Exception {
        // The wrapper param from queryBillIds holds one sub-param per upstream bill type; each is
        // queried with its own plugin, and the results are keyed by bill type.
        VchPullevpDataParam vchQueryParam = (VchPullevpDataParam)queryParam;
        List<PullevpDataParam> paramList = vchQueryParam.getParamList();
        Map<String, Map<Long, List<JSONObject>>> resultMap = MapUtil.newHashMap();
        for (PullevpDataParam pullevpDataParam : paramList) {
            // Each sub-param gets the batch's voucher ids and the book's org before its query.
            pullevpDataParam.setVoucherIds(queryParam.getVoucherIds());
            logger.info("begin extract bill by vch, param = {}", pullevpDataParam);
            // A new map is made per bill type, so the capacity is only a sizing hint; the map
            // receives exactly step1Datas below.
            Map<Long, List<JSONObject>> totalDatas = MapUtil.newHashMap(BATCH_LIMIT * paramList.size());
            pullevpDataParam.setAccorgid(acctBook.getOrgId());
            // Bill types without a configured plugin, or with an empty query result, are skipped
            // and get no entry in the result map.
            PullDataInterfaceConfig billQueryPlugin = getServicePathByBillType(pullevpDataParam.getBillType());
            if (billQueryPlugin == null) {
                continue;
            }
            Map<Long, List<JSONObject>> step1Datas = InvokeBizQueryService.pullEvpJsonList(pullevpDataParam, billQueryPlugin.getPluginPath());
            if (MapUtil.isEmpty(step1Datas)) {
                logger.info(pullevpDataParam.getBillType() + " 根据单据查询到的票据数据集为空");
                continue;
            }
            // 非 bker_receiver 票据：按 seqno 补充查询到的辅助数据
            Collection<List<JSONObject>> values = step1Datas.values();
            if (!values.isEmpty()) {
                // Only the first record of the first list is checked: its tickettype decides for
                // the whole result set whether the seqno enrichment runs.
                List<JSONObject> firstEntryVal = values.iterator().next();
                if (firstEntryVal != null && firstEntryVal.size() > 0) {
                    JSONObject firstVal = firstEntryVal.get(0);
                    String tickettype = firstVal.getString("tickettype");
                    if (!"bker_receiver".equals(tickettype)) {
                        Map<String, JSONObject> step2Datas = InvokeBizQueryService.getSeqNoAndJson(step1Datas);
                        //step2Datas为空时不做处理
                        if (!step2Datas.isEmpty()) {
                            // step1Datas 的seqno 与 step2Datas 做比较，相同就加进去
                            for (Map.Entry<Long, List<JSONObject>> step1Data : step1Datas.entrySet()) {
                                List<JSONObject> value = step1Data.getValue();
                                for (JSONObject data : value) {
                                    String seqNo = data.getString("seqno");
                                    // Records are matched by their seqno string, and a record
                                    // without a match is left unchanged. For example, a record
                                    // with seqno S1 receives all fields of the step2 entry for S1.
                                    JSONObject invoiceData = step2Datas.get(seqNo);
                                    if (invoiceData == null) {
                                        continue;
                                    }
                                    // putAll overwrites any field the matched entry also contains,
                                    // and it changes the JSON objects inside step1Datas in place.
                                    data.putAll(invoiceData);
                                }
                            }
                        }
                    }
                }
            }
            totalDatas.putAll(step1Datas);
            // Bill types come from the distinct keys of the link map, so one bill type's result
            // never replaces another's.
            resultMap.put(pullevpDataParam.getBillType(), totalDatas);
        }
        return resultMap;
    }



    /**
     * Delegates unchanged to the base conversion; the voucher-specific fields are added in
     * afterConvertData.
     */
    @Override
    protected DynamicObject convertData(Map<String, Object> param) {
        return super.convertData(param);
    }

    @Override
    protected void afterConvertData(DynamicObject dynObj, Map<String, Object> param) {
        super.afterConvertData(dynObj, param);
        // The param must carry the source JSON, bill type, bill id and the vchId placed by
        // convertDatas; json is dereferenced without a null check.
        JSONObject json = (JSONObject) param.get("json");
        String srcBillType = (String) param.get("billType");
        Long srcBillId = (Long) param.get("billId");
        String srcBillNo = (String) param.get("srcBillNo");
        Object vchId = param.get("vchId");
        String xbrlUrl = json.getString("xbrlUrl");
        // An empty xbrlUrl or a blank srcBillNo leaves that field as the base conversion set it.
        if (StringUtils.isNotEmpty(xbrlUrl)) {
            dynObj.set("sourcexbrl", xbrlUrl);
        }
        // Every record is stamped with the default origin system, the one voucher id being
        // processed, and the direct source bill's type and id.
        dynObj.set("originsys", OriginSystemServiceHelper.getDefaultSystemId());
        dynObj.set("voucherid", vchId);
        if (StringUtils.isNotBlank(srcBillNo)) {
            dynObj.set("directbillno", srcBillNo);
        }
        dynObj.set("directbilltype", srcBillType);
        dynObj.set("directbillid", srcBillId);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    protected List<DynamicObject> convertDatas(Map<String, Object> param) {
        List<DynamicObject> billList = new ArrayList<>(16);
        PullevpDataParam queryParam = (PullevpDataParam)param.get("queryParam");
        String srcBillType = (String)param.get("billType");
        Long srcBillId = (Long)param.get("billId");
        // billLinkVchsMap goes from bill type to bill id to the linked voucher ids, the same map
        // the batch was built from. Both lookups are unchecked, so the bill type and id must be
        // present in it.
        Map<Long, Set<Object>> srcBillLinksMap = ((VchPullevpDataParam)queryParam).getBillLinkVchsMap().get(srcBillType);
        Set<Object> vchIds = srcBillLinksMap.get(srcBillId);
        // One record is made per linked voucher. A bill linked to vouchers 11 and 12 yields two
        // records, with voucherid 11 and 12.
        for (Object vchId : vchIds) {
            // vchId is written into the shared param map before each conversion and overwritten on
            // the next pass, so afterConvertData always reads the current voucher.
            param.put("vchId", vchId);
            DynamicObject dynObj = convertData(param);
            afterConvertData(dynObj, param);
            billList.add(dynObj);
        }
        return billList;
    }


    @Override
    protected void afterSaveData(int taskSeq, PullevpDataParam queryParam,
                                 Map<String, Map<Long, List<JSONObject>>> dataList, Set<String> evpBillTypes) {
        VchPullevpDataParam vchPullevpDataParam = (VchPullevpDataParam) queryParam;
        // vchIds are the batch ids as strings. failVchIds is either null or the set _executeQuery
        // built from records still lacking an id after a failed save.
        List<String> vchIds = vchPullevpDataParam.getVchIds();
        Set<String> failVchIds = vchPullevpDataParam.getFailVchIds();
        logger.info("当前批次凭证-总数{},失败凭证数{}",vchIds.size(),failVchIds == null ? 0 : failVchIds.size());
        List<String> successIds = null;
        // Success means not in the failed set: ids [A, B, C] with failures {B} give [A, C].
        if (failVchIds != null) {
            successIds = vchIds.stream().filter(id -> !failVchIds.contains(id)).collect(Collectors.toList());
        } else {
            successIds = vchIds;
        }

        if (successIds.size() > 0) {
            SqlBuilder updateSql = new SqlBuilder();
            // Rows of this org whose fbillid is in the success list are set to '1' on the fi
            // route, which keeps them out of the haspullbill = '0' query next time. Nothing is
            // updated when every id failed.
            updateSql.append("update t_evp_voucher set fhaspullbill = '1' where ", new Object[0]);
            updateSql.append("forgid = ?", new Object[]{acctBook.getOrgId()});
            updateSql.appendIn("and fbillid", successIds.toArray());
            DB.execute(DBRoute.of("fi"), updateSql);
        }
        super.afterSaveData(taskSeq, queryParam, dataList, evpBillTypes);
    }

    @Override
    protected PullDataInterfaceConfig getServicePathByBillType(String billType) {
        // The wrapper's type evp_voucher gets an empty config, so _executeQuery treats the batch
        // as configured. The real plugins are resolved per upstream bill type inside executeQuery
        // through the base lookup.
        if ("evp_voucher".equals(billType)) {
            return new PullDataInterfaceConfig();
        }
        return super.getServicePathByBillType(billType);
    }

    private void _executeQuery(int taskSeq, PullevpDataParam queryParam) {
        // requiresNew gives every batch its own transaction, so rolling back one batch leaves the
        // saves of earlier batches committed.
        try (TXHandle h = TX.requiresNew()) {
            Set<String> evpBillTypes = new HashSet<>(4);
            try {
                beforeExecuteQuery(taskSeq, queryParam);
                PullDataInterfaceConfig pluginCfg = getServicePathByBillType(queryParam.getBillType());
                if (pluginCfg != null) {
                    long t1 = System.currentTimeMillis();
                    logger.info("begin extract bill query at {}, param = {}", t1, queryParam.toString());
                    Map<String, Map<Long, List<JSONObject>>> dataList = executeQuery(queryParam, pluginCfg);
                    long t2 = System.currentTimeMillis();
                    logger.info("end extract bill query at {}, cost: {}, datasize = {}", t2, t2 - t1, dataList == null ? 0 : dataList.size());
                    afterExecuteQuery(taskSeq, queryParam, dataList);
                    Map<String, List<DynamicObject>> billTypeMap = convert(queryParam, dataList);
                    Set<String> failVchPks = new HashSet<>();
                    List<String> errorInfos = new ArrayList<>(100);


                    for (Map.Entry<String, List<DynamicObject>> typeEntry : billTypeMap.entrySet()) {
                        evpBillTypes.add(typeEntry.getKey());
                        DynamicObject[] dataEntities = typeEntry.getValue().toArray(new DynamicObject[0]);
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("ishandle", DataFromType.SYS_PULL.getValue());
                        logger.info("保存电子凭证[{}],数据量={}", typeEntry.getKey(), dataEntities.length);
                        // Saves all records of one evp bill type together, with option ishasright
                        // set to true and ishandle set to the system-pull value.
                        OperationResult opResult = SaveServiceHelper.saveOperate(typeEntry.getKey(), dataEntities, option);
                        if (!opResult.isSuccess()) {
                            // After a failed save, a record whose id is still 0 is taken as
                            // unsaved and its voucherid string is recorded as failed;
                            // afterSaveData then leaves those vouchers unflagged.
                            for (DynamicObject dataEntity :dataEntities) {
                                long id = dataEntity.getLong("id");
                                if (id == 0L) {
                                    String voucherid = dataEntity.getString("voucherid");
                                    failVchPks.add(voucherid);
                                }
                            }


                            List<IOperateInfo> errorList = opResult.getAllErrorOrValidateInfo();
                            // Errors are grouped by primary key, and each group becomes one
                            // string: "billId=", the title of the first error, a colon, then all
                            // messages joined with no separator.
                            Map<Object, List<IOperateInfo>> billErrorGroup = errorList.stream()
                                    .collect(Collectors.groupingBy(IOperateInfo::getPkValue));
                            for (Map.Entry<Object, List<IOperateInfo>> billErrorList : billErrorGroup.entrySet()) {
                                List<IOperateInfo> bills = billErrorList.getValue();
                                if (bills == null || bills.size() == 0) {
                                    continue;
                                }
                                StringBuilder errorBuilder = new StringBuilder();
                                String billTitle = bills.get(0).getTitle();
                                errorBuilder.append("billId=").append(billTitle).append(":");
                                for (IOperateInfo opInfo : billErrorList.getValue()) {
                                    errorBuilder.append(opInfo.getMessage());
                                }
                                errorInfos.add(errorBuilder.toString());
                            }
                        }
                    }

                    // Save errors are reported through failExecuteQuery but do not roll back or
                    // stop the batch; afterSaveData still runs and flags the vouchers that did not
                    // fail.
                    if (errorInfos.size() > 0) {
                        logger.info("当前批次数据抽取数据保存存在失败,{}", String.join(";", errorInfos));
                        failExecuteQuery(taskSeq, evpBillTypes, String.join(";", errorInfos));
                    }
                    // The cast holds because queryBillIds only produces VchPullevpDataParam
                    // batches.
                    ((VchPullevpDataParam) queryParam).setFailVchIds(failVchPks);
                    afterSaveData(taskSeq, queryParam, dataList, evpBillTypes);
                } else {
                    // Without a config the batch skips the query and goes straight to
                    // afterSaveData, with null data and bill types.
                    logger.warn("抽取单据{}数据查询插件未配置", queryParam.getBillType());
                    // 如果未配置具体的数据查询插件，那么直接执行抽取后步骤
                    afterSaveData(taskSeq, queryParam, null, null);
                }
            } catch (Exception ex) {
                logger.info("当前批次数据抽取失败,param = {}", queryParam, ex);
                // Any exception rolls back the batch's transaction and is reported but not
                // rethrown, so execute continues with the next batch.
                h.markRollback();
                failExecuteQuery(taskSeq, evpBillTypes, ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
    }

    /**
     * Returns null when no upstream bills are linked; otherwise returns a wrapper whose paramList
     * has one sub-param per upstream bill type.
     */
    private VchPullevpDataParam buildBatchVchParam(Collection<?> batchIds, Map<String, Map<Long, Set<Object>>> linkUpBills){
        if (MapUtil.isEmpty(linkUpBills)) {
            return null;
        }
        List<PullevpDataParam> billParamList = new ArrayList<>(linkUpBills.size());
        VchPullevpDataParam vchParam = new VchPullevpDataParam();
        // Ids are stored as strings because afterSaveData compares them with the failed voucherid
        // strings and passes them to the IN clause.
        List<String> updateVchIds = batchIds.stream().map(x -> x.toString()).collect(Collectors.toList());
        vchParam.setVchIds(updateVchIds);
        vchParam.setParamList(billParamList);
        vchParam.setBillLinkVchsMap(linkUpBills);
        vchParam.setBillType("evp_voucher");
        for (Map.Entry<String, Map<Long, Set<Object>>> entry : linkUpBills.entrySet()) {
            PullevpDataParam billParam = new PullevpDataParam();
            billParam.setAccorgid(acctBook.getOrgId());
            billParam.setBillType(entry.getKey());
            // The bill ids to query for a type are that type's keys in the link map, copied into a
            // new set so later changes to the map do not alter them.
            billParam.setBillIds(new HashSet<>(entry.getValue().keySet()));
            billParamList.add(billParam);
        }
        return vchParam;
    }


    /**
     * 获取与本批三方凭证号关联的星瀚凭证ids
     */
    private Set<Long> getXhVchIds(List<Object> batchIds, Map<Long, Object> xhVchIdMap) {
        // Reverse lookup: returns each xhVchIdMap key whose value is one of the batch's bill ids.
        // For example, the map {501 -> "A", 502 -> "B"} with batch ["A"] gives {501}.
        // Default-system entries hold a Long value and never equal a String bill id, and a null or
        // empty map gives an empty set.
        Set<Long> returnSet = new HashSet<>(16);
        if (xhVchIdMap != null && xhVchIdMap.size()>0) {
            for (Map.Entry<Long, Object> entry : xhVchIdMap.entrySet()) {
                Object object = entry.getValue();
                Long vid = entry.getKey();
                // contains on a List is a linear scan, so the cost grows with the map size times
                // the batch size.
                if (batchIds.contains(object)) {
                    returnSet.add(vid);
                }
            }
        }
        return returnSet;
    }
}
