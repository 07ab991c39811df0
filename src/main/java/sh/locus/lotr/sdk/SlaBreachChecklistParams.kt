/*
 * Carries the task ID, visit ID and optional checklist values for addSlaBreachReasonUpdate.
 */
package sh.locus.lotr.sdk

data class SlaBreachChecklistParams(
    val taskId: String,
    val visitId: String,
    val checklistValues: MutableMap<String, String>?
)
