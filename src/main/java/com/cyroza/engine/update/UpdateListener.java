package com.cyroza.engine.update;

import com.cyroza.engine.conf.record.BaseRecord;

/**
 * 更新状态接口。
 */
public interface UpdateListener {

    /**
     * 检查或升级任务成功提交后调用。
     */
    void onUpdateStart();

    /**
     * 接收更新结果记录。
     *
     * @param status 结果记录
     */
    void saveRecord(BaseRecord status);

}
