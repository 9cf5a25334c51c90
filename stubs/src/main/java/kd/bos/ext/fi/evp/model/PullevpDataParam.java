// Stand-in for the host platform: the parameter of an electronic-voucher data query plugin.
package kd.bos.ext.fi.evp.model;

import java.util.Set;

public class PullevpDataParam {
    private String billType;
    private long accorgid;
    private Set<Long> billIds;
    private Set<Long> voucherIds;

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public long getAccorgid() {
        return accorgid;
    }

    public void setAccorgid(long accorgid) {
        this.accorgid = accorgid;
    }

    public Set<Long> getBillIds() {
        return billIds;
    }

    public void setBillIds(Set<Long> billIds) {
        this.billIds = billIds;
    }

    public Set<Long> getVoucherIds() {
        return voucherIds;
    }

    public void setVoucherIds(Set<Long> voucherIds) {
        this.voucherIds = voucherIds;
    }

    @Override
    public String toString() {
        return "PullevpDataParam{billType=" + billType + ", accorgid=" + accorgid + ", billIds=" + billIds
            + ", voucherIds=" + voucherIds + "}";
    }
}
