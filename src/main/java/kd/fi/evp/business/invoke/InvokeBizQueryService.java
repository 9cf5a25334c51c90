/*
 * Calls the query plugins of the apps that own the source bills, and reads the invoice pool.
 */
package kd.fi.evp.business.invoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.fi.evp.IEvpDataQueryPlugin;
import kd.bos.ext.fi.evp.model.PullevpDataParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvokeBizQueryService {

    /**
     * 调用查询插件，获取单据ID -> 票据数据
     *
     * @param param 查询参数
     * @param pluginPath 查询插件类名
     */
    public static Map<Long, List<JSONObject>> pullEvpJsonList(PullevpDataParam param, String pluginPath)
        throws Exception {
        IEvpDataQueryPlugin plugin =
            (IEvpDataQueryPlugin)Class.forName(pluginPath).getDeclaredConstructor().newInstance();
        return plugin.pullEvpJsonList(param);
    }

    /**
     * 按票据的 seqno 查询发票池数据
     *
     * @param datas 单据ID -> 票据数据
     * @return seqno -> 发票池数据；没有 seqno 或未查到时为空
     */
    public static Map<String, JSONObject> getSeqNoAndJson(Map<Long, List<JSONObject>> datas) {
        Set<String> seqNos = new HashSet<>(16);
        for (List<JSONObject> records : datas.values()) {
            for (JSONObject record : records) {
                if (StringUtils.isNotBlank(record.get("seqno"))) {
                    seqNos.add(record.getString("seqno"));
                }
            }
        }
        Map<String, JSONObject> seqNoJson = new HashMap<>(16);
        if (seqNos.isEmpty()) {
            return seqNoJson;
        }
        for (DynamicObject invoice : QueryServiceHelper.query("inv_pool", "seqno,content",
            new QFilter("seqno", "in", seqNos).toArray())) {
            seqNoJson.put(invoice.getString("seqno"), JSON.parseObject(invoice.getString("content")));
        }
        return seqNoJson;
    }
}
