/*
 * Maps a ticket record's tickettype to the electronic voucher entity that stores it.
 */
package kd.fi.evp.common.util;

import java.util.HashMap;
import java.util.Map;

public class EVoucherModel {

    /**
     * 票据类型 -> 电子凭证实体
     */
    public static final Map<String, String> EVTABLEMAP = new HashMap<>(16);

    static {
        EVTABLEMAP.put("voucher", "evp_voucher");
        EVTABLEMAP.put("bkrs", "evp_bkrs");
        EVTABLEMAP.put("bker_receiver", "evp_bkerreceiver");
        EVTABLEMAP.put("inv_spcl_receiver", "evp_invoice");
        EVTABLEMAP.put("inv_ord_receiver", "evp_invoice");
        EVTABLEMAP.put("inv_tlf_receiver", "evp_invoice");
        EVTABLEMAP.put("efi", "evp_efi");
        EVTABLEMAP.put("ntrevgpm_receiver", "evp_ntrevgpmreceiver");
    }
}
