/*
 * Picks the extraction task subclass for a voucher bill type and builds the scheduler job
 * description used to run an extraction manually from a form.
 */
package kd.fi.evp.business.task.extractdata;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.evp.common.entity.AccountBookInfo;

public class ExtractDataService {
    
    /**
     *  根据单据类型，获取拉取数据的实现
     * @param evpBillType 单据类型
     * @param acctBook 会计账簿
     * @return
     */
    public static AbstractExtractBillTask get(String evpBillType, AccountBookInfo acctBook) {
        // Only the bank-statement and voucher types have task implementations; any other type
        // throws a business exception with the type in its message.
        if ("evp_bkrs".equals(evpBillType)) {
            return new ExtractBKRSTask(acctBook);
        }
        else if ("evp_voucher".equals(evpBillType)) {
            return new ExtractUpBillByVchTask(acctBook);
        }
        // 其他单据类型无对应实现
        else {
            throw new KDBizException(
                String.format(ResManager.loadKDString("不存在单据类型为“%s”的数据抽取任务实现。", "ExtractDataService_1", "fi-evp-business", new Object[0]), evpBillType));
        }
    }
    
    /**
     * 生成手动触发的表单任务信息
     * @param customParams
     */
    public static JobFormInfo generateTask(Map<String, Object> customParams, CloseCallBack closeCallBack) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("evp");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("抽取数据", "ExtractDataService_2", "fi-evp-business", new Object[0]));
        // A new global id is used as the job id, so each manual run is a separate job.
        long batchNo = DBServiceHelper.genGlobalLongId();
        jobInfo.setId("" + batchNo);
        // The scheduler loads the task class from this name, so it must match the class that
        // performs the run.
        jobInfo.setTaskClassname("kd.fi.evp.business.task.ExtractDataFormTask");
        // Stopping is disabled both on the job and on the client form. The form may still be moved
        // to the background.
        jobInfo.setCanStop(false);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        jobInfo.setParams(customParams);
        
        JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
        clientJobInfo.setCanBackground(true);
        clientJobInfo.setCanStop(false);
        clientJobInfo.setCloseCallBack(closeCallBack);
        clientJobInfo.setClickClassName("kd.fi.evp.formplugin.extractdata.FormTaskClick");
        return clientJobInfo;
    }
}
