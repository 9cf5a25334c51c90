/*
 * Pulls source bill data for one account book into electronic voucher entities. A caller sets it
 * up with prepareByPeriod or prepareByDate and optionally log, then calls execute. execute takes
 * query batches from the subclass's queryBillIds and runs each in its own transaction. For each
 * batch, a subclass query returns JSON records grouped by source bill type and then by source bill
 * id. Each record is converted into the voucher entity mapped from its tickettype, and the results
 * are saved per entity type. pullDataCnt, errorTaskCnt and logSeqMap build up across all batches,
 * so one instance serves one run.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.evp.business.execlog.PullDataLogServiceHelper;
import kd.fi.evp.business.invoke.InvokeBizQueryService;
import kd.fi.evp.common.OriginSystemServiceHelper;
import kd.fi.evp.common.constant.enums.DataFromType;
import kd.fi.evp.common.entity.AccountBookInfo;
import kd.fi.evp.common.util.DateFomatUtils;
import kd.fi.evp.common.util.EVoucherModel;
import kd.fi.evp.common.util.MapUtil;

public abstract class AbstractExtractBillTask {
    protected static final Log logger = LogFactory.getLog("evp.BillExtractTask");
    // 拉取类型
    protected String vchPullType;

    // 会计账簿
    protected AccountBookInfo acctBook;

    /**
     * Written into every converted bill's batchcode and passed to each detail log, so all records
     * of one run share it.
     */
    protected String batchNo;

    // 期间
    protected DynamicObject period;
    protected Date beginDate; // 拉取起始日期
    protected Date endDate; // 拉取截至日期

    /**
     * Grows only in afterSaveData, by the number of records that passed conversion, summed over
     * all successful batches.
     */
    protected int pullDataCnt; // 拉取数据条数
    /**
     * Zero or negative turns off every detail-log call below; only log() sets a positive value.
     */
    protected long logId; // 日志ID
    // 拉取子日志序号缓存
    protected Map<Integer, DynamicObject> logSeqMap = MapUtil.newHashMap();
    // 拉取异常数量
    protected int errorTaskCnt = 0;

    /**
     * beginDate, endDate and batchNo stay unset until one of the prepare methods is called.
     */
    public AbstractExtractBillTask(AccountBookInfo acctBook) {
        this.acctBook = acctBook;
    }

    public int getPullDataCnt() {
        return pullDataCnt;
    }

    public int getErrorTaskCnt() {
        return errorTaskCnt;
    }

    /**
     * Called once per failed batch from failExecuteQuery, so the count is in batches, not records.
     */
    protected void incrError() {
        errorTaskCnt++;
    }

    /**
     * 查询满足条件的业务单据ID
     * 
     * @throws Exception
     */
    protected abstract List<PullevpDataParam> queryBillIds() throws Exception;

    /**
     * 执行查询前操作
     *
     * @param queryParam
     */
    protected void beforeExecuteQuery(int taskSeq, PullevpDataParam queryParam) {
        // The detail log is kept under the batch sequence number so afterSaveData or
        // failExecuteQuery can later close the same entry.
        if (logId > 0L) {
            // 创建拉取子日志信息
            DynamicObject detailLog =
                PullDataLogServiceHelper.createDetailLog(batchNo, logId, taskSeq, queryParam.getBillType());
            logSeqMap.put(taskSeq, detailLog);
        }
    }

    /**
     * 查询业务数据
     * 
     * @param queryParam
     * @param pluginCfg
     * @return
     * @throws Exception
     */
    protected abstract Map<String, Map<Long, List<JSONObject>>> executeQuery(final PullevpDataParam queryParam,
        final PullDataInterfaceConfig pluginCfg) throws Exception;

    /**
     * 执行查询后操作
     * 
     * @param queryParam
     * @param dataList
     */
    protected void afterExecuteQuery(int taskSeq, final PullevpDataParam queryParam,
        Map<String, Map<Long, List<JSONObject>>> dataList) {
        // 默认空实现
    }

    /**
     * 单据转换
     * 
     * @param param
     * @return
     */
    protected DynamicObject convertData(final Map<String, Object> param) {
        // The param map is built in convert; only the "mainEntityType" and "json" keys are read
        // here.
        DynamicObjectType mainEntityType = (DynamicObjectType)param.get("mainEntityType");
        JSONObject data = (JSONObject)param.get("json");
        DynamicObject dynObj = new DynamicObject(mainEntityType);
        // Only JSON keys that match a property of the target type are copied; any other key is
        // dropped silently.
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String fieldKey = entry.getKey();
            Object fieldVal = entry.getValue();
            DynamicProperty property = mainEntityType.getProperty(fieldKey);

            // 空值处理
            if (property == null) {
                continue;
            }
            else if (property instanceof AmountProp) {
                // An amount field that is null or an empty string becomes zero instead of being
                // skipped. So {"amount": ""} stores 0, while {"remark": ""} leaves remark at its
                // default.
                if (fieldVal == null || (fieldVal instanceof String && StringUtils.isEmpty(((String)fieldVal)))) {
                    fieldVal = BigDecimal.ZERO;
                }
            }
            else {
                if (fieldVal == null || (fieldVal instanceof String && StringUtils.isEmpty(((String)fieldVal)))) {
                    continue;
                }
            }

            // setVal chooses the conversion by property kind.
            setVal(dynObj, fieldKey, fieldVal, property);
        }

        return dynObj;
    }

    protected void afterConvertData(final DynamicObject dynObj, final Map<String, Object> param) {
        JSONObject bill = (JSONObject)param.get("json");
        PullevpDataParam queryParam = (PullevpDataParam)param.get("queryParam");
        String ticketType = bill.getString("tickettype");
        // The voucher id is remapped only when the entity already has one and the JSON carries
        // dap_voucherid. The query parameter is read here as a VchPullevpDataParam to look up the
        // replacement.
        if (dynObj.get("voucherid") != null && bill.containsKey("dap_voucherid")) {
            Object vchId = dynObj.get("voucherid");
            Long returnvoucherid = bill.getLong("dap_voucherid");
            Object extvchid = ((VchPullevpDataParam)queryParam).getXhVchIdMap().get(returnvoucherid);
            // With no mapped id, the original voucherid is kept and only a warning is logged.
            if (StringUtils.isNotBlank(extvchid)) {
                dynObj.set("voucherid", extvchid);
            }
            else {
                logger.warn("vchId : {} ,returnvoucherid : {} , extvchid {}", vchId, returnvoucherid, extvchid);
            }
        }
        dynObj.set("ishandle", DataFromType.SYS_PULL.getValue());
        dynObj.set("batchcode", batchNo);
        // The creator is the user of the current request, not anyone taken from the source data.
        dynObj.set("creator", RequestContext.get().getCurrUserId());
        // 单据来源（默认来源系统）
        dynObj.set("originsys", OriginSystemServiceHelper.getDefaultSystemId());
        dynObj.set("originsys_id", OriginSystemServiceHelper.getDefaultSystemId());
        dynObj.set("isdelete", false);
        // convert removes records with an empty tickettype before this point, so ticketType has a
        // value here. Every type except bkrs is marked as booked.
        if (!ticketType.equals("bkrs")) {
            // 设置已处理
            dynObj.set("hasbeenbooked", true);
        }
        // 发票类票据
        if (Arrays.asList("inv_spcl_receiver", "inv_ord_receiver", "inv_tlf_receiver").contains(ticketType)) {
            // 发票代码不为空且发票唯一码为空时，以发票代码+发票号码作为唯一码
            if (StringUtils.isNotBlank(bill.get("invoicecode")) && StringUtils.isBlank(bill.get("uniquecodeofinvoice"))) {
                // For example, invoicecode "A" with invoicenumber "B" gives the unique code "AB".
                // An existing uniquecodeofinvoice is never overwritten.
                dynObj.set("uniquecodeofinvoice", bill.getString("invoicecode") + bill.getString("invoicenumber"));
            }
        }
    }

    /**
     * 单据转换
     * 
     * @param param
     * @return
     */
    protected List<DynamicObject> convertDatas(final Map<String, Object> param) {
        // By default one JSON record becomes one entity. convert appends whatever list is
        // returned, so an override can split one record into several entities.
        List<DynamicObject> billList = new ArrayList<>(16);
        DynamicObject dynObj = convertData(param);
        afterConvertData(dynObj, param);
        billList.add(dynObj);
        return billList;
    }

    /**
     * 保存数据后操作
     * 
     * @param queryParam
     * @param dataList
     */
    protected void afterSaveData(int taskSeq, final PullevpDataParam queryParam,
        final Map<String, Map<Long, List<JSONObject>>> dataList, Set<String> evpBillTypes) {

        // Counts the JSON records still in dataList. convert removes rejected records from these
        // same lists, so only records that passed the type checks are counted. For example, 3
        // records with one empty tickettype give 2.
        int batchCnt = 0;
        if (dataList != null) {
            for (Map.Entry<String, Map<Long, List<JSONObject>>> billTypeEntry : dataList.entrySet()) {
                Map<Long, List<JSONObject>> billTypeDatas = billTypeEntry.getValue();
                if (billTypeDatas == null) {
                    continue;
                }
                for (Map.Entry<Long, List<JSONObject>> vchEntry : billTypeDatas.entrySet()) {
                    List<JSONObject> vchDataList = vchEntry.getValue();
                    batchCnt += vchDataList.size();
                }
            }
        }

        pullDataCnt += batchCnt;
        if (logId > 0L) {
            DynamicObject detailLog = logSeqMap.get(taskSeq);
            if (detailLog != null) {
                // evpBillTypes is null when the batch had no query plugin configured.
                PullDataLogServiceHelper.successFinishDetail(detailLog, batchCnt, evpBillTypes);
            }
        }
    }

    /**
     * The period dates are widened to the start of the first day and the end of the last day. The
     * caller's params map is not read.
     */
    public AbstractExtractBillTask prepareByPeriod(Map<String, Object> params, DynamicObject curPeriod, String batchNo,
        String vchPullType) {
        this.period = curPeriod;
        // 期间的开始时间/结束时间按照天开始与结束
        this.beginDate = DateFomatUtils.beginOfDay(curPeriod.getDate("begindate"));
        this.endDate = DateFomatUtils.endOfDay(curPeriod.getDate("enddate"));
        this.batchNo = batchNo;
        this.vchPullType = vchPullType;
        return this;
    }

    /**
     * The dates are used exactly as given, with no widening to whole days, and the period field is
     * left as it was.
     */
    public AbstractExtractBillTask prepareByDate(Map<String, Object> params, Date beginDate, Date endDate, String batchNo,
        String vchPullType) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.batchNo = batchNo;
        this.vchPullType = vchPullType;
        return this;
    }

    /**
     * A positive id turns on detail logging for each batch.
     */
    public AbstractExtractBillTask log(long logId) {
        this.logId = logId;
        return this;
    }

    /**
     * taskSeq starts at 1 and matches the detail-log keys. A failing batch is caught inside
     * _executeQuery, so later batches still run. An exception from queryBillIds propagates to the
     * caller.
     */
    public void execute(RequestContext context, Map<String, Object> params) throws Exception {
        List<PullevpDataParam> batchQueryParams = queryBillIds();
        int taskSeq = 1;
        for (PullevpDataParam queryParam : batchQueryParams) {
            _executeQuery(taskSeq, queryParam);
            taskSeq++;
        }
    }

    /**
     * 将原始的业务单据数据按照单据进行拆分
     * 
     * @param queryParam 查询参数
     * @param dataList 原始数据
     * @return
     */
    protected Map<String, List<DynamicObject>> convert(PullevpDataParam queryParam,
        Map<String, Map<Long, List<JSONObject>>> dataList) {
        // Null or empty input gives an empty map, so the save loop in _executeQuery does nothing.
        if (CollectionUtils.isEmpty(dataList)) {
            return MapUtil.newHashMap();
        }

        // 查询所有启用的电子凭证类型，后续只处理启用电子凭证类型的数据
        DynamicObjectCollection enableTicketTypesColl = QueryServiceHelper.query("evp_elevouchertype", "id,number",
            new QFilter[] {new QFilter("enable", "=", true)});
        // 启用电子凭证类型
        Set<String> enableTicketTypes =
            enableTicketTypesColl.stream().map(item -> item.getString("number")).collect(Collectors.toSet());
        // Only records whose mapped voucher type is in this enabled set are converted.
        logger.info("启用的电子凭证类型包含：{}", String.join(",", enableTicketTypes));
        // Keyed by target voucher entity number; _executeQuery saves one call per key.
        Map<String, List<DynamicObject>> billTypeMap = MapUtil.newHashMap();
        for (Map.Entry<String, Map<Long, List<JSONObject>>> billTypeEntry : dataList.entrySet()) {
            String billType = billTypeEntry.getKey(); // 单据类型
            Map<Long, List<JSONObject>> billDataMap = billTypeEntry.getValue();
            if (MapUtil.isEmpty(billDataMap)) {
                continue;
            }

            // Only bill entity types declare a bill-number field. For other types billNoMap stays
            // empty and srcBillNo is null.
            MainEntityType srcEntityType = EntityMetadataCache.getDataEntityType(billType);
            Map<Long, String> billNoMap = new HashMap<>(16);
            if (srcEntityType instanceof BillEntityType) {
                String fieldName = ((BillEntityType)srcEntityType).getBillNo();
                if (StringUtils.isNotBlank(fieldName)) {
                    // 查询单据编号
                    buildbillNoMap(billType, billDataMap.keySet(), fieldName, billNoMap);
                }
            }

            for (Map.Entry<Long, List<JSONObject>> billData : billDataMap.entrySet()) {
                // 关联单据的ID
                Long billId = billData.getKey();
                List<JSONObject> secBillList = billData.getValue();
                // Rejected records are removed in place. This filters the conversion and also
                // shrinks the lists that afterSaveData later counts.
                Iterator<JSONObject> iterator = secBillList.iterator();
                while (iterator.hasNext()) {
                    JSONObject bill = iterator.next();
                    logger.info("关联单据billid = {}, data = {}", billId, bill.toJSONString());
                    String ticketType = bill.getString("tickettype");
                    if (StringUtils.isEmpty(ticketType)) {
                        iterator.remove();
                        continue;
                    }
                    // Maps the ticket type to a voucher entity number. An unmapped type then falls
                    // to the enabled-type check below.
                    String evpBillType = EVoucherModel.EVTABLEMAP.get(ticketType);
                    if ("evp_efi".equals(evpBillType)) {
                        // 兼容处理
                        String xbrlType = bill.getString("xbrlType");
                        // Records of type evp_efi whose xbrlType is coveringwarrant are redirected
                        // to evp_ntrevgpmreceiver before the enabled check. That type must
                        // therefore be enabled for them to be kept.
                        if ("coveringwarrant".equals(xbrlType)) {
                            // 保全保单
                            evpBillType = "evp_ntrevgpmreceiver";
                        }
                    }
                    // 如果 未启用的电子凭证类型
                    if (!enableTicketTypes.contains(evpBillType)) {
                        iterator.remove();
                        continue;
                    }

                    // 获取数据实体
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(evpBillType);
                    if (mainEntityType == null) {
                        iterator.remove();
                        continue;
                    }
                    List<DynamicObject> billList = billTypeMap.computeIfAbsent(evpBillType, list -> new ArrayList<>());
                    // These keys are what convertData and afterConvertData read. srcBillNo can be
                    // null when no bill number was found.
                    Map<String, Object> param = new HashMap<>(6);
                    param.put("queryParam", queryParam);
                    param.put("billType", billType);
                    param.put("billId", billId);
                    param.put("srcBillNo", billNoMap.get(billId));
                    param.put("json", bill);
                    param.put("mainEntityType", mainEntityType);
                    billList.addAll(convertDatas(param));
                }
            }
        }
        return billTypeMap;
    }

    /**
     * Runs one batch inside a new transaction scope. Any exception is caught here and recorded as
     * a failed batch, so it never reaches execute.
     */
    private void _executeQuery(int taskSeq, PullevpDataParam queryParam) {

        try (TXHandle txHandle = TX.requiresNew()) {
            // Collects the entity types reached before a failure, so the failure log can name
            // them.
            Set<String> evpBillTypes = new HashSet<>(4);
            try {
                beforeExecuteQuery(taskSeq, queryParam);

                // Without an enabled query-interface row the batch is not an error; it is finished
                // as a success with zero records.
                PullDataInterfaceConfig pluginCfg = getServicePathByBillType(queryParam.getBillType());
                if (pluginCfg != null) {
                    long beginMillis = System.currentTimeMillis();
                    logger.info("begin extract bill query at {}, param = [{},{},{}]", beginMillis,
                        queryParam.getAccorgid(), queryParam.getBillType(), queryParam.getBillIds());
                    Map<String, Map<Long, List<JSONObject>>> dataList = executeQuery(queryParam, pluginCfg);
                    long endMillis = System.currentTimeMillis();
                    logger.info("end extract bill query at {}, cost: {}, datasize = {}", endMillis,
                        (endMillis - beginMillis), dataList == null ? 0 : dataList.size());
                    afterExecuteQuery(taskSeq, queryParam, dataList);

                    Map<String, List<DynamicObject>> billTypeMap = convert(queryParam, dataList);

                    for (Map.Entry<String, List<DynamicObject>> typeEntry : billTypeMap.entrySet()) {
                        // The type is added before saving, so a failed save still reports it.
                        evpBillTypes.add(typeEntry.getKey());
                        DynamicObject[] dataEntities = typeEntry.getValue().toArray(new DynamicObject[0]);
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("ishasright", "true");
                        option.setVariableValue("ishandle", DataFromType.SYS_PULL.getValue());
                        OperationResult opResult =
                            SaveServiceHelper.saveOperate(typeEntry.getKey(), dataEntities, option);
                        // Errors are grouped by primary key, and each group is written as
                        // "billId=" plus the title of its first entry, then all its messages. For
                        // example, two failing bills give "billId=T1:m1m2;billId=T2:m3". Throwing
                        // sends control to the catch, which rolls back the whole batch, including
                        // types already saved in this loop.
                        if (!opResult.isSuccess()) {
                            List<IOperateInfo> errorList = opResult.getAllErrorOrValidateInfo();
                            Map<Object, List<IOperateInfo>> billErrorGroup =
                                errorList.stream().collect(Collectors.groupingBy(IOperateInfo::getPkValue));
                            List<String> errorInfos = new ArrayList<>(billErrorGroup.size());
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
                            throw new KDBizException(String.join(";", errorInfos));
                        }
                    }
                    // Reached only after every entity type in the batch saved successfully.
                    afterSaveData(taskSeq, queryParam, dataList, evpBillTypes);
                }
                else {
                    logger.warn("抽取单据{}数据查询插件未配置", queryParam.getBillType());
                    afterSaveData(taskSeq, queryParam, null, null);
                }
                return;
            }
            catch (Exception ex) {
                logger.info("当前批次数据抽取失败,param = {}", queryParam, ex);
                // The rollback is marked before the failure is logged and counted.
                txHandle.markRollback();
                failExecuteQuery(taskSeq, evpBillTypes, ExceptionUtils.getExceptionStackTraceMessage(ex));
            }
        }
    }

    /**
     * Entry collections are filled row by row, with each JSON row adding a new entry row and
     * unknown sub-fields skipped. Sub-row values go straight back into setVal without the null and
     * empty checks that convertData applies at the top level.
     */
    protected void setVal(final DynamicObject dynObj, String fieldKey, Object fieldVal, DynamicProperty property) {
        if (property instanceof DynamicCollectionProperty) {
            JSONArray srcEntryRows = (JSONArray)fieldVal;
            DynamicObjectCollection destEntryRows = dynObj.getDynamicObjectCollection(fieldKey);
            for (int i = 0; i < srcEntryRows.size(); i++) {
                JSONObject srcRow = srcEntryRows.getJSONObject(i);
                DynamicObject destRow = destEntryRows.addNew();
                for (Map.Entry<String, Object> entryField : srcRow.entrySet()) {
                    DynamicProperty subProp = destEntryRows.getDynamicObjectType().getProperty(entryField.getKey());
                    if (subProp == null) {
                        continue;
                    }
                    setVal(destRow, entryField.getKey(), entryField.getValue(), subProp);
                }
            }
        }
        else if (property instanceof DateProp) {
            if (fieldVal instanceof Date) {
                dynObj.set(fieldKey, fieldVal);
            }
            else {
                // Non-Date values are read through their text form in the pattern yyyy-MM-dd.
                Date parseVal = DateFomatUtils.stringToDate(fieldVal.toString(), "yyyy-MM-dd");
                dynObj.set(fieldKey, parseVal);
            }
        }
        else if (property instanceof DateTimeProp) {
            if (fieldVal instanceof Date) {
                dynObj.set(fieldKey, fieldVal);
            }
            else {
                // Datetime values that are not already Date objects go through the platform's
                // ObjectConverter instead of a fixed pattern.
                Date parseVal = (Date)ObjectConverter.convert(fieldVal, Date.class, false);
                dynObj.set(fieldKey, parseVal);
            }
        }
        else if (property instanceof BasedataProp) {
            // Basedata is set through its "_id" companion field, so the raw value is taken as the
            // referenced primary key.
            dynObj.set(fieldKey + "_id", fieldVal);
        }
        else if (property instanceof BooleanProp) {
            // Parses the text form, so only "true" in any case gives true. For example, "1" or "Y"
            // gives false.
            dynObj.set(fieldKey, Boolean.valueOf(fieldVal.toString()));
        }
        else {
            dynObj.set(fieldKey, fieldVal);
        }
    }

    /**
     * 执行查询失败后操作
     * 
     * @param taskSeq
     * @param evpBillTypes
     * @param errorMsg
     */
    protected void failExecuteQuery(int taskSeq, Set<String> evpBillTypes, String errorMsg) {
        // 记录执行失败的任务数
        incrError();
        // The detail log is closed only when logging is on and beforeExecuteQuery created an entry
        // for this sequence number.
        if (logId > 0L) {
            DynamicObject detailLog = logSeqMap.get(taskSeq);
            if (detailLog != null) {
                PullDataLogServiceHelper.failFinishDetail(detailLog, evpBillTypes, errorMsg);
            }
        }
    }

    /**
     * 根据单据类型获取对应的插件服务路径
     *
     * @param billType 单据类型
     * @return 对应的服务路径
     */
    protected PullDataInterfaceConfig getServicePathByBillType(String billType) {
        // Loads the single enabled query-interface row for the voucher type. No row gives null; a
        // row with an empty plugin name throws.
        DynamicObject queryCfg =
            BusinessDataServiceHelper.loadSingle("evp_queryinterface", new QFilter[] {
                new QFilter("elevouchertype", "=", billType), new QFilter("enable", "=", "1")});
        if (queryCfg == null) {
            return null;
        }

        PullDataInterfaceConfig pluginCfg = new PullDataInterfaceConfig();
        String pluginname = queryCfg.getString("pluginname");
        if (StringUtils.isEmpty(pluginname)) {
            throw new KDBizException(String.format(
                ResManager.loadKDString("抽取单据“%s”的数据查询插件路径不正确。", "AbstractExtractBillTask_2", "fi-evp-business", new Object[0]),
                billType));
        }
        pluginCfg.setPluginPath(pluginname);
        pluginCfg.setBillType(billType);

        // A batch size of 0 leaves the config's own default in place.
        int dataSize = queryCfg.getInt("batchdatasize");
        if (dataSize != 0) {
            pluginCfg.setDataSize(dataSize);
        }
        return pluginCfg;
    }

    /**
     * 按查询配置的每批数量拆分单据ID；未配置查询插件时按默认数量拆分
     *
     * @param billType 单据类型
     * @param billIds 单据ID
     */
    protected List<PullevpDataParam> splitBatches(String billType, List<Long> billIds) {
        PullDataInterfaceConfig pluginCfg = getServicePathByBillType(billType);
        int dataSize = (pluginCfg == null ? new PullDataInterfaceConfig() : pluginCfg).getDataSize();
        List<PullevpDataParam> batchQueryParams = new ArrayList<>(16);
        for (int i = 0; i < billIds.size(); i += dataSize) {
            PullevpDataParam queryParam = new PullevpDataParam();
            queryParam.setAccorgid(acctBook.getOrgId());
            queryParam.setBillType(billType);
            queryParam.setBillIds(new HashSet<>(billIds.subList(i, Math.min(i + dataSize, billIds.size()))));
            batchQueryParams.add(queryParam);
        }
        return batchQueryParams;
    }

    /**
     * 调用配置的查询插件，结果按本批的单据类型归类
     */
    protected Map<String, Map<Long, List<JSONObject>>> queryByPlugin(PullevpDataParam queryParam,
        PullDataInterfaceConfig pluginCfg) throws Exception {
        Map<String, Map<Long, List<JSONObject>>> dataList = MapUtil.newHashMap();
        dataList.put(queryParam.getBillType(),
            InvokeBizQueryService.pullEvpJsonList(queryParam, pluginCfg.getPluginPath()));
        return dataList;
    }

    /**
     * 构建单据ID--单据编号对应关系
     *
     * @param keySet 单据ID
     * @param fieldName 单据编号
     * @param billNoMap 单据ID--单据编号对应关系
     */
    private void buildbillNoMap(String billType, Set<Long> keySet, String fieldName, Map<Long, String> billNoMap) {
        // Fetches the bill numbers for all ids in one query. The try-with-resources closes the
        // DataSet even if reading fails.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AbstractExtractBillTask.buildbillNoMap",
            billType, "id," + fieldName, new QFilter("id", "in", keySet).toArray(), null)) {
            for (Row row : dataSet) {
                billNoMap.put(row.getLong("id"), row.getString(fieldName));
            }
        }
    }
}
