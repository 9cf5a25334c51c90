/*
 * Extracts the ledger vouchers of the account book's organization and period that have no
 * evp_voucher yet. The query plugin turns them into voucher records, which are stored as evp_voucher
 * rows for the voucher-linked extraction to read.
 */
package kd.fi.evp.business.task.extractdata;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;

public class ExtractGlVoucherTask extends AbstractExtractBillTask {
    // 总账凭证
    private static final String BILL_TYPE = "gl_voucher";

    public ExtractGlVoucherTask(AccountBookInfo acctBook) {
        super(acctBook);
    }

    /**
     * A ledger voucher has its evp_voucher when one names it as xhvoucherid, or, for a voucher
     * imported from another system, names its external bill id as billid.
     */
    @Override
    protected List<PullevpDataParam> queryBillIds() throws Exception {
        QFilter orgFilter = new QFilter("org", "=", acctBook.getOrgId());
        Set<Long> pulledVchIds = new HashSet<>(16);
        Set<String> pulledBillIds = new HashSet<>(16);
        for (DynamicObject evpVoucher : QueryServiceHelper.query("evp_voucher", "billid,xhvoucherid",
            orgFilter.toArray())) {
            pulledVchIds.add(evpVoucher.getLong("xhvoucherid"));
            pulledBillIds.add(evpVoucher.getString("billid"));
        }
        List<Long> billIds = new ArrayList<>(16);
        for (DynamicObject voucher : QueryServiceHelper.query(BILL_TYPE, "id,extbillid",
            new QFilter[] {orgFilter, new QFilter("period", "=", period.getLong("id"))})) {
            String extBillId = voucher.getString("extbillid");
            if (!pulledVchIds.contains(voucher.getLong("id"))
                && (extBillId == null || !pulledBillIds.contains(extBillId))) {
                billIds.add(voucher.getLong("id"));
            }
        }
        return splitBatches(BILL_TYPE, billIds);
    }

    @Override
    protected Map<String, Map<Long, List<JSONObject>>> executeQuery(PullevpDataParam queryParam,
        PullDataInterfaceConfig pluginCfg) throws Exception {
        return queryByPlugin(queryParam, pluginCfg);
    }
}
