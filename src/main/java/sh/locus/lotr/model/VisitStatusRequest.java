/*
 * Carries a visit status, checklist values and a trigger time, with the same chaining and bean
 * accessors as the task request. All three start null, and the map and Date are kept as passed
 * rather than copied.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/**
 * A visit status change, with its checklist values.
 */
public class VisitStatusRequest {
    private StatusEnum status;
    private Map<String, String> checklistValues;
    private Date triggerTime;

    public VisitStatusRequest status(StatusEnum status) {
        this.status = status;
        return this;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public VisitStatusRequest checklistValues(Map<String, String> checklistValues) {
        this.checklistValues = checklistValues;
        return this;
    }

    public Map<String, String> getChecklistValues() {
        return checklistValues;
    }

    public void setChecklistValues(Map<String, String> checklistValues) {
        this.checklistValues = checklistValues;
    }

    public VisitStatusRequest triggerTime(Date triggerTime) {
        this.triggerTime = triggerTime;
        return this;
    }

    public Date getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(Date triggerTime) {
        this.triggerTime = triggerTime;
    }

    /**
     * The queue test posts ARRIVED as a payload containing "status":"ARRIVED". Its tour update
     * reuses this enum with STARTED.
     */
    public enum StatusEnum {
        ARRIVED, STARTED, COMPLETED, CANCELLED
    }
}
