/*
 * Mutable holder for one task record: task and bpm ids, the assignee, start and end timestamps for
 * the task and its process instance, and two due values.
 */
package com.dorrolin.icop.bpmcenter.sendmessage.service;

import java.sql.Timestamp;

public class TaskInfo {

    /**
     * The fields are package-private, so classes in this package can set them without going
     * through the setters.
     */
    String  id;
    String bpmId;
    String assignee;
    /**
     * The timestamps are objects and stay null until set, for example an end time while the task
     * or instance is still open.
     */
    Timestamp taskStartTime;
    Timestamp taskEndTime;
    Timestamp instStartTime;
    Timestamp instEndTime;
    /**
     * The due values are primitive longs, so an unset value reads as 0 and can't be told apart
     * from an explicit zero.
     */
    long instDue ;
    long taskDue ;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBpmId() {
        return bpmId;
    }

    public void setBpmId(String bpmId) {
        this.bpmId = bpmId;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public Timestamp getTaskStartTime() {
        return taskStartTime;
    }

    public void setTaskStartTime(Timestamp taskStartTime) {
        this.taskStartTime = taskStartTime;
    }

    public Timestamp getTaskEndTime() {
        return taskEndTime;
    }

    public void setTaskEndTime(Timestamp taskEndTime) {
        this.taskEndTime = taskEndTime;
    }

    public Timestamp getInstStartTime() {
        return instStartTime;
    }

    public void setInstStartTime(Timestamp instStartTime) {
        this.instStartTime = instStartTime;
    }

    public Timestamp getInstEndTime() {
        return instEndTime;
    }

    public void setInstEndTime(Timestamp instEndTime) {
        this.instEndTime = instEndTime;
    }

    public long getInstDue() {
        return instDue;
    }

    public void setInstDue(long instDue) {
        this.instDue = instDue;
    }

    public long getTaskDue() {
        return taskDue;
    }

    public void setTaskDue(long taskDue) {
        this.taskDue = taskDue;
    }
}
