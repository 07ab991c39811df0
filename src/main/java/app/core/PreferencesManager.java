/*
 * Keeps the SDK's session, config, user, device and location state in one encrypted
 * SharedPreferences file, each value stored under a fixed key as the JSON that JsonParser writes.
 * Every typed getter goes through read and every setter through write, so all values share the
 * same encoding and the same null handling. The encrypted file is opened once in the constructor,
 * and later calls reuse that handle. clear wipes all keys together, session data included.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import app.location.DeviceMotionInfo;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import sh.locus.lotr.model.ClientAppConfig;
import sh.locus.lotr.model.DeviceInfo;
import sh.locus.lotr.model.Location;
import sh.locus.lotr.model.User;
import sh.locus.lotr.sdk.location.LocationProviderFallbackData;
import sh.locus.lotr.sdk.network.ContextParams;

/**
 * The SDK's one store: the encrypted file that PreferencesMigrator fills, each value kept as a JSON
 * string.
 */
public class PreferencesManager {
  /**
   * Key names are encrypted with AES256_SIV, which is deterministic, so the same name always finds
   * the same stored entry.
   */
  private static final String KEY_CONTEXT_PARAMS = "contextParams";
  private static final String KEY_CLIENT_APP_CONFIG = "clientAppConfig";
  private static final String KEY_USER = "user";
  private static final String KEY_DEVICE_INFO = "deviceInfo";
  private static final String KEY_LAST_KNOWN_LOCATION = "lastKnownLocation";
  private static final String KEY_LAST_LOCATION = "lastLocation";
  private static final String KEY_DEVICE_MOTION_INFO = "deviceMotionInfo";
  private static final String KEY_FALLBACK_DATA = "locationProviderFallbackData";

  private final SharedPreferences preferences;

  private final JsonParser jsonParser;

  public PreferencesManager(Context context, JsonParser jsonParser) {
    this.jsonParser = jsonParser;
    // MasterKeys.getOrCreate makes the AES-256-GCM master key in the Android keystore on first use
    // and returns the same alias afterwards.
    try {
      // Same file, master key and schemes as PreferencesMigrator uses.
      this.preferences = EncryptedSharedPreferences.create(
          "locus-lotr-sdk-prefs",
          MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
          context,
          EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
          EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
    } catch (GeneralSecurityException | IOException e) {
      // Turns both checked failures into one unchecked exception with the cause kept, so
      // construction never yields an instance without a store.
      throw new IllegalStateException("Can't open the encrypted preferences", e);
    }
  }

  /**
   * Null for an absent key, and also for a value written as null: write stores the JSON text null,
   * which Jackson reads back as null.
   */
  private <T> T read(String key, Class<T> type) {
    String json = preferences.getString(key, null);
    return json == null ? null : jsonParser.fromJson(json, type);
  }

  private void write(String key, Object value) {
    // apply updates the in-memory copy at once and writes to disk later, so a read right after
    // this call already sees the new value.
    preferences.edit().putString(key, jsonParser.toJson(value)).apply();
  }

  public ContextParams getContextParams() {
    return read(KEY_CONTEXT_PARAMS, ContextParams.class);
  }

  public void saveContextParams(ContextParams contextParams) {
    write(KEY_CONTEXT_PARAMS, contextParams);
  }

  /**
   * The stored auth key: non-null while a session's auth data is stored, empty in token auth.
   */
  public String getAuthToken() {
    // Parses the whole stored ContextParams on each call just to return its auth key.
    ContextParams contextParams = getContextParams();
    return contextParams == null ? null : contextParams.getAuthKey();
  }

  public ClientAppConfig getClientAppConfig() {
    return read(KEY_CLIENT_APP_CONFIG, ClientAppConfig.class);
  }

  public void setClientAppConfig(ClientAppConfig clientAppConfig) {
    write(KEY_CLIENT_APP_CONFIG, clientAppConfig);
  }

  public User getUser() {
    return read(KEY_USER, User.class);
  }

  public void saveUser(User user) {
    write(KEY_USER, user);
  }

  public DeviceInfo getDeviceInfo() {
    return read(KEY_DEVICE_INFO, DeviceInfo.class);
  }

  public void setDeviceInfo(DeviceInfo deviceInfo) {
    write(KEY_DEVICE_INFO, deviceInfo);
  }

  /**
   * The last published fix.
   */
  public Location getLastKnownLocation() {
    return read(KEY_LAST_KNOWN_LOCATION, Location.class);
  }

  public void saveLocation(Location location) {
    write(KEY_LAST_KNOWN_LOCATION, location);
  }

  /**
   * The last recorded fix, replaced by the last uploaded one after each sync.
   */
  public Location getLastLocation() {
    return read(KEY_LAST_LOCATION, Location.class);
  }

  public void saveLastLocation(Location location) {
    write(KEY_LAST_LOCATION, location);
  }

  public DeviceMotionInfo getDeviceMotionInfo() {
    return read(KEY_DEVICE_MOTION_INFO, DeviceMotionInfo.class);
  }

  public void setDeviceMotionInfo(DeviceMotionInfo deviceMotionInfo) {
    write(KEY_DEVICE_MOTION_INFO, deviceMotionInfo);
  }

  public LocationProviderFallbackData getLocationProviderFallbackData() {
    return read(KEY_FALLBACK_DATA, LocationProviderFallbackData.class);
  }

  public void setLocationProviderFallbackData(LocationProviderFallbackData fallbackData) {
    write(KEY_FALLBACK_DATA, fallbackData);
  }

  /**
   * A mutable copy of every stored value.
   */
  public Map<String, Object> allPreferences() {
    // Values come back as the stored JSON strings, not as parsed objects.
    return new HashMap<>(preferences.getAll());
  }

  public void clear() {
    // Removes every key, including the context params, so getAuthToken returns null afterwards.
    preferences.edit().clear().apply();
  }
}
