/*
 * Inputs for one visit status update: task, visit, new status and optional checklist values.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.VisitStatusRequest

data class VisitStatusUpdateParams(
    val taskId: String,
    val visitId: String,
    val status: VisitStatusRequest.StatusEnum,
    val checklistValues: Map<String, String>?
)
