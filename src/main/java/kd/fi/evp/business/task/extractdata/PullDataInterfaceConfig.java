/*
 * The query plugin configured for a source bill type, and how many bill ids one batch may hold.
 */
package kd.fi.evp.business.task.extractdata;

public class PullDataInterfaceConfig {
    // 默认每批单据数量
    private static final int DEFAULT_DATA_SIZE = 1000;

    // 查询插件类名
    private String pluginPath;

    // 单据类型
    private String billType;

    // 每批单据数量
    private int dataSize = DEFAULT_DATA_SIZE;

    public String getPluginPath() {
        return pluginPath;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public int getDataSize() {
        return dataSize;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }
}
