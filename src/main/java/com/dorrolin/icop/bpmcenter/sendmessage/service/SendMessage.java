/*
 * Declares task-message sending for an Activiti task, with an optional type.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import org.activiti.engine.delegate.DelegateTask;

public interface SendMessage {
    void senWeChatMessage(DelegateTask delegateTask);

    void senWeChatMessage(DelegateTask delegateTask, String type);
}
