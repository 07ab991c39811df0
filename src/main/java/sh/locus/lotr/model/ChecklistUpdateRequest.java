/*
 * Mutable bean for a checklist update: a trigger type, the checklist values as a flat string map,
 * and the trigger time. Each can be set by a chaining method that returns this or by a plain
 * setter.
 */
package sh.locus.lotr.model;

import java.util.Date;
import java.util.Map;

/**
 * Checklist values sent for a trigger, such as an SLA breach.
 */
public class ChecklistUpdateRequest {
    private TriggerTypeEnum triggerType;
    /**
     * Values are strings only, so any other kind must be turned into text before it goes in.
     */
    private Map<String, String> checklistValues;
    private Date triggerTime;

    public ChecklistUpdateRequest triggerType(TriggerTypeEnum triggerType) {
        this.triggerType = triggerType;
        return this;
    }

    public TriggerTypeEnum getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(TriggerTypeEnum triggerType) {
        this.triggerType = triggerType;
    }

    public ChecklistUpdateRequest checklistValues(Map<String, String> checklistValues) {
        this.checklistValues = checklistValues;
        return this;
    }

    public Map<String, String> getChecklistValues() {
        return checklistValues;
    }

    public void setChecklistValues(Map<String, String> checklistValues) {
        this.checklistValues = checklistValues;
    }

    public ChecklistUpdateRequest triggerTime(Date triggerTime) {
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
     * SLA_BREACH is the only constant, so triggerType is either it or null.
     */
    public enum TriggerTypeEnum {
        SLA_BREACH
    }
}
