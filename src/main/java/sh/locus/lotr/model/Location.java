/*
 * A mutable bean for one fix in the units the class comment gives, with chaining methods that
 * return this and plain getters and setters for JSON mapping. PreferencesManager keeps two of them
 * under separate keys, and LocationUpdateRequestWrapper pairs one with a battery level. All fields
 * are boxed, so a fix can lack any of them.
 */
package sh.locus.lotr.model;

/**
 * A location fix; timestamp in epoch milliseconds, accuracy in metres, speed in m/s.
 */
public class Location {
    private Double lat;
    private Double lng;
    private Double accuracy;
    private Float direction;
    private String provider;
    private Float speed;
    /**
     * Long, because epoch milliseconds pass Int's limit of 2 147 483 647 about 24.8 days after the
     * epoch.
     */
    private Long timestamp;
    /**
     * Boxed, so null is distinct from false and a reader must handle three states.
     */
    private Boolean gpsEnabled;

    public Location lat(Double lat) {
        this.lat = lat;
        return this;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Location lng(Double lng) {
        this.lng = lng;
        return this;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public Location accuracy(Double accuracy) {
        this.accuracy = accuracy;
        return this;
    }

    public Double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(Double accuracy) {
        this.accuracy = accuracy;
    }

    public Location direction(Float direction) {
        this.direction = direction;
        return this;
    }

    public Float getDirection() {
        return direction;
    }

    public void setDirection(Float direction) {
        this.direction = direction;
    }

    public Location provider(String provider) {
        this.provider = provider;
        return this;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public Location speed(Float speed) {
        this.speed = speed;
        return this;
    }

    public Float getSpeed() {
        return speed;
    }

    public void setSpeed(Float speed) {
        this.speed = speed;
    }

    public Location timestamp(Long timestamp) {
        this.timestamp = timestamp;
        return this;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Location gpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
        return this;
    }

    public Boolean getGpsEnabled() {
        return gpsEnabled;
    }

    public void setGpsEnabled(Boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }
}
