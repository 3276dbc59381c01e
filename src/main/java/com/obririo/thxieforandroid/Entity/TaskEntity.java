/*
 * Holds one task's fields (a class label, deadline and release time, address, content text and
 * price) as a mutable bean with a no-argument constructor and one that sets every field. The
 * getters and setters read and write the fields directly, with no validation or conversion, so
 * null values and any price pass through unchanged.
 */
package com.obririo.thxieforandroid.Entity;

import java.util.Date;

public class TaskEntity {
    private String taskClass;
    private Date taskDeadline;
    private Date taskReleaseTime;
    private String taskAddress;
    private String taskContent;
    private double taskPrice;

    /**
     * Leaves every reference field null and taskPrice at 0.0 until the setters are called.
     */
    public TaskEntity() {
    }

    /**
     * Stores the given Date objects themselves, so later changes to those Date instances show
     * through the getters.
     */
    public TaskEntity(String taskClass, Date taskDeadline, Date taskReleaseTime, String taskAddress, String taskContent, double taskPrice) {
        this.taskClass = taskClass;
        this.taskDeadline = taskDeadline;
        this.taskReleaseTime = taskReleaseTime;
        this.taskAddress = taskAddress;
        this.taskContent = taskContent;
        this.taskPrice = taskPrice;
    }

    public String getTaskClass() {
        return taskClass;
    }

    public void setTaskClass(String taskClass) {
        this.taskClass = taskClass;
    }

    public Date getTaskDeadline() {
        return taskDeadline;
    }

    public void setTaskDeadline(Date taskDeadline) {
        this.taskDeadline = taskDeadline;
    }

    public Date getTaskReleaseTime() {
        return taskReleaseTime;
    }

    public void setTaskReleaseTime(Date taskReleaseTime) {
        this.taskReleaseTime = taskReleaseTime;
    }

    public String getTaskAddress() {
        return taskAddress;
    }

    public void setTaskAddress(String taskAddress) {
        this.taskAddress = taskAddress;
    }

    public String getTaskContent() {
        return taskContent;
    }

    public void setTaskContent(String taskContent) {
        this.taskContent = taskContent;
    }

    public double getTaskPrice() {
        return taskPrice;
    }

    public void setTaskPrice(double taskPrice) {
        this.taskPrice = taskPrice;
    }
}
