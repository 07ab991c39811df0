/*
 * Groups a client id, a user id and a UserStatus object, each with a getter, a setter and a fluent
 * method that returns this. The status is a nested object rather than the enum itself, so reading
 * the enum takes getStatus().getStatus(), and either step may yield null.
 */
package sh.locus.lotr.model;

/**
 * A user of a client, with the status the server last recorded.
 */
public class User {
    private String clientId;
    private String userId;
    private UserStatus status;

    public User clientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public User userId(String userId) {
        this.userId = userId;
        return this;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public User status(UserStatus status) {
        this.status = status;
        return this;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }
}
