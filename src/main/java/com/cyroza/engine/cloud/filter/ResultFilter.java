package com.cyroza.engine.cloud.filter;

import java.util.List;

/**
 * 过滤接口
 */
public interface ResultFilter {

    /**
     * 重置数据
     */
    void reset();
	
	/**
	 * 过滤
	 */
	List filter(List scanResultList);

}
