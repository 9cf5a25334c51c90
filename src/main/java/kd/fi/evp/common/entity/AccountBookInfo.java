/*
 * The account book that an extraction runs for; the tasks read its organization.
 */
package kd.fi.evp.common.entity;

public class AccountBookInfo {
    // 核算组织
    private final long orgId;

    public AccountBookInfo(long orgId) {
        this.orgId = orgId;
    }

    public long getOrgId() {
        return orgId;
    }
}
