// Stand-in for the host platform: the query plugin an app offers for the electronic vouchers of its bills.
package kd.bos.ext.fi.evp;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.ext.fi.evp.model.PullevpDataParam;

public interface IEvpDataQueryPlugin {
    /**
     * For each bill id of the param, its ticket records.
     */
    Map<Long, List<JSONObject>> pullEvpJsonList(PullevpDataParam param);
}
