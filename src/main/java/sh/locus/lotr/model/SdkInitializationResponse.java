/*
 * Carries the two parts of an initialization answer as a mutable bean: the ClientAppConfig and the
 * User, which PreferencesManager can keep under its clientAppConfig and user keys. Either is null
 * when the answer lacks it.
 */
package sh.locus.lotr.model;

/**
 * The client app config and the user, as answered to the initialization call.
 */
public class SdkInitializationResponse {
    private ClientAppConfig config;
    private User user;

    public SdkInitializationResponse config(ClientAppConfig config) {
        this.config = config;
        return this;
    }

    public ClientAppConfig getConfig() {
        return config;
    }

    public void setConfig(ClientAppConfig config) {
        this.config = config;
    }

    public SdkInitializationResponse user(User user) {
        this.user = user;
        return this;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
