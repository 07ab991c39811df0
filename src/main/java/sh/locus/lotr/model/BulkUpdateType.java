package sh.locus.lotr.model;

/**
 * The kind of each update in a bulk post.
 */
public enum BulkUpdateType {
    /**
     * With Jackson's defaults these serialize by name, so renaming one changes the JSON.
     */
    TASK_STATUS,
    VISIT_STATUS,
    LINE_ITEM_TRANSACTION,
    LOCATION,
    APP_SETTINGS_LOG,
    TOUR_VISIT_STATUS,
    TRANSACTION_END,
    CHECKLIST_UPDATE
}
