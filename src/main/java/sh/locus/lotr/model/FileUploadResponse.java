/*
 * Carries the outcome of a file upload as SUCCESS or FAILURE; status is null when the answer has
 * no status field.
 */
package sh.locus.lotr.model;

/**
 * Answer to a file upload.
 */
public class FileUploadResponse {
    private StatusEnum status;

    public FileUploadResponse status(StatusEnum status) {
        this.status = status;
        return this;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    public enum StatusEnum {
        SUCCESS, FAILURE
    }
}
