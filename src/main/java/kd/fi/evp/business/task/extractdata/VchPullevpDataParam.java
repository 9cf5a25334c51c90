/*
 * One batch of the voucher-linked extraction: the vouchers of the batch, one query param per linked
 * upstream bill type, and the links that map each bill back to its vouchers.
 */
package kd.fi.evp.business.task.extractdata;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.fi.evp.model.PullevpDataParam;

public class VchPullevpDataParam extends PullevpDataParam {
    // 本批凭证ID（默认系统为总账凭证ID，其他系统为凭证单据ID）
    private List<String> vchIds;

    // 保存失败的凭证ID
    private Set<String> failVchIds;

    // 总账凭证ID -> 本批凭证ID
    private Map<Long, Object> xhVchIdMap;

    // 每个上游单据类型的查询参数
    private List<PullevpDataParam> paramList;

    // 单据类型 -> 单据ID -> 关联凭证ID
    private Map<String, Map<Long, Set<Object>>> billLinkVchsMap;

    public List<String> getVchIds() {
        return vchIds;
    }

    public void setVchIds(List<String> vchIds) {
        this.vchIds = vchIds;
    }

    public Set<String> getFailVchIds() {
        return failVchIds;
    }

    public void setFailVchIds(Set<String> failVchIds) {
        this.failVchIds = failVchIds;
    }

    public Map<Long, Object> getXhVchIdMap() {
        return xhVchIdMap;
    }

    public void setXhVchIdMap(Map<Long, Object> xhVchIdMap) {
        this.xhVchIdMap = xhVchIdMap;
    }

    public List<PullevpDataParam> getParamList() {
        return paramList;
    }

    public void setParamList(List<PullevpDataParam> paramList) {
        this.paramList = paramList;
    }

    public Map<String, Map<Long, Set<Object>>> getBillLinkVchsMap() {
        return billLinkVchsMap;
    }

    public void setBillLinkVchsMap(Map<String, Map<Long, Set<Object>>> billLinkVchsMap) {
        this.billLinkVchsMap = billLinkVchsMap;
    }

    @Override
    public String toString() {
        return "VchPullevpDataParam{billType=" + getBillType() + ", vchIds=" + vchIds + ", failVchIds=" + failVchIds
            + ", paramList=" + paramList + "}";
    }
}
