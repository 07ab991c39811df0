/*
 * Carries a task ID, its new status and optional checklist values for addTaskStatusUpdate.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.TaskStatusRequest

data class TaskStatusUpdateParams(
    val taskId: String, val status: TaskStatusRequest.StatusEnum,
    val checklistValues: MutableMap<String, String>?,
)
