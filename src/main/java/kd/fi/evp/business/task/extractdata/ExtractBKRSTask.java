/*
 * Extracts the bank statements of the account book's organization dated between beginDate and
 * endDate, through the query plugin configured for bank statements.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;

public class ExtractBKRSTask extends AbstractExtractBillTask {
    // 银行对账单
    private static final String BILL_TYPE = "cas_bankstatement";

    public ExtractBKRSTask(AccountBookInfo acctBook) {
        super(acctBook);
    }

    @Override
    protected List<PullevpDataParam> queryBillIds() throws Exception {
        // Both bounds are inclusive. With endDate moved to the end of its day by
        // ExtractDataFormTask, statements dated on the last day are kept.
        QFilter[] filters = new QFilter[] {new QFilter("org", "=", acctBook.getOrgId()),
            new QFilter("bizdate", ">=", beginDate), new QFilter("bizdate", "<=", endDate)};
        List<Long> billIds = QueryServiceHelper.query(BILL_TYPE, "id", filters).stream()
            .map(bill -> bill.getLong("id")).collect(Collectors.toList());
        // The matching ids of this organization are handed to the base class, which builds the
        // batch params under cas_bankstatement.
        return splitBatches(BILL_TYPE, billIds);
    }

    @Override
    protected Map<String, Map<Long, List<JSONObject>>> executeQuery(PullevpDataParam queryParam,
        PullDataInterfaceConfig pluginCfg) throws Exception {
        // The plugin's result is passed through unchanged, with no filtering done here.
        return queryByPlugin(queryParam, pluginCfg);
    }
}
