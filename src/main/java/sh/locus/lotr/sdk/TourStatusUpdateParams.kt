/*
 * Carries a tour ID, a visit ID, a status taken from VisitStatusRequest and optional checklist
 * values for addTourStatusUpdate.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.VisitStatusRequest

data class TourStatusUpdateParams(
    val tourId: String,
    val visitId: String,
    val status: VisitStatusRequest.StatusEnum,
    val checklistValues: MutableMap<String, String>?,
)
