/*
 * Where an electronic voucher record came from; stored in its ishandle field.
 */
package kd.fi.evp.common.constant.enums;

public enum DataFromType {
    // 系统抽取
    SYS_PULL("1");

    private final String value;

    DataFromType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
