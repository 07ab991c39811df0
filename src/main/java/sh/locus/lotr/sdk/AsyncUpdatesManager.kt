/*
 * Declares a builder for batched updates: each add method takes one update entry and returns an
 * AsyncUpdatesManager, so calls can be chained before a final commit().
 */
package sh.locus.lotr.sdk

interface AsyncUpdatesManager {
    fun addVisitStatusUpdate(visitStatusUpdateParams: VisitStatusUpdateParams): AsyncUpdatesManager

    fun addVisitTransactionEndUpdate(
        taskId: String,
        visitId: String
    ): AsyncUpdatesManager

    fun addTaskStatusUpdate(taskStatusUpdateParams: TaskStatusUpdateParams): AsyncUpdatesManager
    fun addLineItemTransaction(lineItemTransactionParams: LineItemTransactionParams): AsyncUpdatesManager

    fun addTourStatusUpdate(tourStatusUpdateParams: TourStatusUpdateParams): AsyncUpdatesManager
    fun addSlaBreachReasonUpdate(slaBreachChecklistParams: SlaBreachChecklistParams): AsyncUpdatesManager

    /**
     * commit returns Unit, so it can only end a chain of add calls.
     */
    fun commit()
}
