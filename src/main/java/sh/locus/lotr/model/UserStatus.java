/*
 * Wraps a single status enum value, starting null, with chaining and bean accessors.
 */
package sh.locus.lotr.model;

/**
 * The status a user is set to.
 */
public class UserStatus {
    private StatusEnum status;

    public UserStatus status(StatusEnum status) {
        this.status = status;
        return this;
    }

    public StatusEnum getStatus() {
        return status;
    }

    public void setStatus(StatusEnum status) {
        this.status = status;
    }

    /**
     * BUSY_LOGGED_OUT is the value the queue test expects the server to hold after a successful
     * logout.
     */
    public enum StatusEnum {
        AVAILABLE, BUSY_LOGGED_OUT
    }
}
