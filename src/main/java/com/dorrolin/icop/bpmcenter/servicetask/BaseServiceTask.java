package com.dorrolin.icop.bpmcenter.servicetask;

import org.activiti.engine.delegate.JavaDelegate;

/**
 * 流程服务任务基接口
 */
public  interface BaseServiceTask extends JavaDelegate{
}
