// Stand-in for the host platform: the general ledger's query plugin giving its vouchers as voucher records.
package kd.bos.ext.fi.evp.plugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.evp.IEvpDataQueryPlugin;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GlVoucherQueryPlugin implements IEvpDataQueryPlugin {

    /**
     * One record per gl_voucher row of the param's bill ids, marked as not having pulled its
     * upstream bills yet.
     */
    @Override
    public Map<Long, List<JSONObject>> pullEvpJsonList(PullevpDataParam param) {
        Map<Long, List<JSONObject>> vouchers = new HashMap<>(16);
        for (DynamicObject vch : QueryServiceHelper.query("gl_voucher", "id,org,period,billno,bizdate,amount",
            new QFilter("id", "in", param.getBillIds()).toArray())) {
            JSONObject record = new JSONObject();
            record.put("tickettype", "voucher");
            record.put("billid", vch.getString("id"));
            record.put("xhvoucherid", vch.getLong("id"));
            record.put("org", vch.getLong("org"));
            record.put("period", vch.getLong("period"));
            record.put("billno", vch.getString("billno"));
            record.put("bizdate", vch.getDate("bizdate"));
            record.put("amount", vch.get("amount"));
            record.put("haspullbill", "0");
            List<JSONObject> records = new ArrayList<>(1);
            records.add(record);
            vouchers.put(vch.getLong("id"), records);
        }
        return vouchers;
    }
}
