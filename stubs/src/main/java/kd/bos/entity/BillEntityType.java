// Stand-in for the host platform: the type of a bill, an entity with a bill-number field.
package kd.bos.entity;

import java.util.Set;

public class BillEntityType extends MainEntityType {
    private final String billNo;

    public BillEntityType(String name, Set<String> requiredFields, String billNo) {
        super(name, requiredFields);
        this.billNo = billNo;
    }

    public String getBillNo() {
        return billNo;
    }
}
