/*
 * Maps the integer type stored in an AsyncUpdate to its BulkUpdateType. Codes with no branch here,
 * such as 4, 7 and 10, yield null.
 */
package app.sdk.dao

import sh.locus.lotr.model.BulkUpdateType

fun toBulkUpdateType(type: Int) : BulkUpdateType? {
    when(type) {
        1 -> return BulkUpdateType.TASK_STATUS
        2 -> return BulkUpdateType.VISIT_STATUS
        3 -> return BulkUpdateType.LINE_ITEM_TRANSACTION
        // LocationSubscriber stores its rows with type 5.
        5 -> return BulkUpdateType.LOCATION
        6 -> return BulkUpdateType.APP_SETTINGS_LOG
        8 -> return BulkUpdateType.TOUR_VISIT_STATUS
        9 -> return BulkUpdateType.TRANSACTION_END
        11 -> return BulkUpdateType.CHECKLIST_UPDATE
        else -> return null
    }
}
