/*
 * Bundles the task and visit IDs with the request body passed to addLineItemTransaction.
 */
package sh.locus.lotr.sdk

import sh.locus.lotr.model.UpdateLineItemTransactionRequest

data class LineItemTransactionParams(
    val taskId: String,
    val visitId: String,
    val updateLineItemTransactionRequest: UpdateLineItemTransactionRequest
)
