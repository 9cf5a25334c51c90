// Stand-in for the host platform: an app's query plugin giving the tickets attached to its bills.
package kd.bos.ext.fi.evp.plugin;

import com.alibaba.fastjson.JSON;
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

public class BillTicketQueryPlugin implements IEvpDataQueryPlugin {

    /**
     * Each bos_billticket row of the param's bill type and bills gives its content, with the
     * param's org put in.
     */
    @Override
    public Map<Long, List<JSONObject>> pullEvpJsonList(PullevpDataParam param) {
        Map<Long, List<JSONObject>> tickets = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bos_billticket", "billid,content", new QFilter[] {
            new QFilter("billtype", "=", param.getBillType()), new QFilter("billid", "in", param.getBillIds())})) {
            JSONObject ticket = JSON.parseObject(row.getString("content"));
            ticket.put("org", param.getAccorgid());
            tickets.computeIfAbsent(row.getLong("billid"), id -> new ArrayList<>(4)).add(ticket);
        }
        return tickets;
    }
}
