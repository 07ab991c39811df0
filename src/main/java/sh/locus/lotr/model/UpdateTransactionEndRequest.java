/*
 * Holds only the trigger time of the end request, settable by a chaining method or a setter; it
 * starts null and the Date is kept as passed.
 */
package sh.locus.lotr.model;

import java.util.Date;

/**
 * Ends the transactions of a visit.
 */
public class UpdateTransactionEndRequest {
    private Date triggerTime;

    public UpdateTransactionEndRequest triggerTime(Date triggerTime) {
        this.triggerTime = triggerTime;
        return this;
    }

    public Date getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(Date triggerTime) {
        this.triggerTime = triggerTime;
    }
}
