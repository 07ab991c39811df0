/*
 * A mutable bean for one element of BulkUpdates. Fluent methods set a field and return this, and
 * the getters and setters expose the same five properties to JSON mapping. payload is a string, so
 * the update's body travels already serialized, for example by JsonParser.toJson, rather than as a
 * nested object.
 */
package sh.locus.lotr.model;

/**
 * One update in a bulk post: its type, the URL it belongs to and its JSON payload.
 */
public class BulkUpdate {
    private String id;
    private String messageId;
    private BulkUpdateType updateType;
    private String url;
    /**
     * Because this is text, mapping the bulk body writes it as a quoted, escaped JSON string, not
     * as nested JSON.
     */
    private String payload;

    public BulkUpdate id(String id) {
        this.id = id;
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public BulkUpdate messageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public BulkUpdate updateType(BulkUpdateType updateType) {
        this.updateType = updateType;
        return this;
    }

    public BulkUpdateType getUpdateType() {
        return updateType;
    }

    public void setUpdateType(BulkUpdateType updateType) {
        this.updateType = updateType;
    }

    public BulkUpdate url(String url) {
        this.url = url;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public BulkUpdate payload(String payload) {
        this.payload = payload;
        return this;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
