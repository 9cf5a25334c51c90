/*
 * Reads the accounting platform's links between upstream bills and ledger vouchers, and the ledger
 * vouchers imported from other systems.
 */
package kd.fi.evp.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * getExtLinkUpBills builds on the other two methods: it maps other-system ids to ledger voucher
 * ids, finds the bills linked to those vouchers, and then swaps the voucher ids back to
 * other-system ids.
 */
public class EvpDapUtil {

    /**
     * 获取凭证关联的上游单据
     *
     * @param vchIds 总账凭证ID
     * @return 单据类型 -> 单据ID -> 关联的凭证ID
     */
    public static Map<String, Map<Long, Set<Object>>> getLinkUpBills(Collection<Long> vchIds) {
        Map<String, Map<Long, Set<Object>>> linkUpBills = new HashMap<>(16);
        for (DynamicObject link : QueryServiceHelper.query("dap_voucherlink", "billtype,billid,voucherid",
            new QFilter("voucherid", "in", vchIds).toArray())) {
            // Links are grouped by bill type, then by bill id. A bill 5 linked to vouchers 101 and
            // 102 yields {type: {5: {101, 102}}}.
            linkUpBills.computeIfAbsent(link.getString("billtype"), type -> new HashMap<>(16))
                .computeIfAbsent(link.getLong("billid"), id -> new HashSet<>(4)).add(link.getLong("voucherid"));
        }
        return linkUpBills;
    }

    /**
     * 获取由其他系统凭证引入的总账凭证
     *
     * @param extBillIds 其他系统的凭证单据ID
     * @return 总账凭证ID -> 其他系统的凭证单据ID
     */
    public static Map<Long, Object> getXhVchIdMap(Collection<Object> extBillIds) {
        Map<Long, Object> xhVchIdMap = new HashMap<>(16);
        // An external id with no ledger voucher is absent from the result. If two ledger vouchers
        // carry the same external id, both appear as keys.
        for (DynamicObject vch : QueryServiceHelper.query("gl_voucher", "id,extbillid",
            new QFilter("extbillid", "in", extBillIds).toArray())) {
            xhVchIdMap.put(vch.getLong("id"), vch.getString("extbillid"));
        }
        return xhVchIdMap;
    }

    /**
     * 获取其他系统凭证关联的上游单据
     *
     * @param extBillIds 其他系统的凭证单据ID
     * @return 单据类型 -> 单据ID -> 关联的其他系统凭证单据ID
     */
    public static Map<String, Map<Long, Set<Object>>> getExtLinkUpBills(Collection<Object> extBillIds) {
        Map<Long, Object> xhVchIdMap = getXhVchIdMap(extBillIds);
        Map<String, Map<Long, Set<Object>>> linkUpBills = getLinkUpBills(xhVchIdMap.keySet());
        for (Map<Long, Set<Object>> billLinks : linkUpBills.values()) {
            for (Map.Entry<Long, Set<Object>> billLink : billLinks.entrySet()) {
                Set<Object> extIds = new HashSet<>(4);
                for (Object vchId : billLink.getValue()) {
                    // vchId comes from getLinkUpBills as a Long, matching the Long keys of
                    // xhVchIdMap. Two ledger vouchers imported from one external id collapse into
                    // a single entry of the set.
                    extIds.add(xhVchIdMap.get(vchId));
                }
                // Replacing the value while iterating entrySet changes no keys, which HashMap
                // permits.
                billLink.setValue(extIds);
            }
        }
        return linkUpBills;
    }
}
