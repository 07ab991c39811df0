/*
 * Wraps the BulkUpdate items in one updates property; the list is stored as passed, not copied,
 * and stays null until set.
 */
package sh.locus.lotr.model;

import java.util.List;

/**
 * Body of the bulk post.
 */
public class BulkUpdates {
    private List<BulkUpdate> updates;

    public BulkUpdates updates(List<BulkUpdate> updates) {
        this.updates = updates;
        return this;
    }

    public List<BulkUpdate> getUpdates() {
        return updates;
    }

    public void setUpdates(List<BulkUpdate> updates) {
        this.updates = updates;
    }
}
