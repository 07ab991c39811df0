package app.location;

import android.content.Context;

import app.core.JsonParser;
import app.core.PreferencesManager;
import app.sdk.dao.AsyncUpdateDao;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Produces GoogleLocationSubscriber instances even though the class is named after a different
 * type.
 */
public final class LotrSdkManagerImpl_Factory implements Factory<GoogleLocationSubscriber> {
  private final Provider<FusedLocationProviderClient> fusedLocationClientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<LocationPublishers> publishersProvider;

  /**
   * Despite the name, this provider supplies the FallbackManager handed to the subscriber.
   */
  private final Provider<FallbackManager> subscriberProvider;

  /**
   * This provider supplies the JsonParser argument.
   */
  private final Provider<JsonParser> settingsProvider;

  /**
   * This provider supplies the AsyncUpdateDao argument.
   */
  private final Provider<AsyncUpdateDao> loggerProvider;

  public LotrSdkManagerImpl_Factory(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> subscriberProvider, Provider<JsonParser> settingsProvider,
      Provider<AsyncUpdateDao> loggerProvider) {
    this.fusedLocationClientProvider = fusedLocationClientProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.publishersProvider = publishersProvider;
    this.subscriberProvider = subscriberProvider;
    this.settingsProvider = settingsProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public GoogleLocationSubscriber get() {
    // Every provider is queried on each call, so each get() returns a new subscriber; argument
    // order must match newInstance exactly.
    return newInstance(fusedLocationClientProvider.get(), contextProvider.get(), preferencesProvider.get(), publishersProvider.get(), subscriberProvider.get(), settingsProvider.get(), loggerProvider.get());
  }

  /**
   * Wraps the providers without resolving them; dependencies are only fetched when get() is
   * called.
   */
  public static LotrSdkManagerImpl_Factory create(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> subscriberProvider, Provider<JsonParser> settingsProvider,
      Provider<AsyncUpdateDao> loggerProvider) {
    return new LotrSdkManagerImpl_Factory(fusedLocationClientProvider, contextProvider, preferencesProvider, publishersProvider, subscriberProvider, settingsProvider, loggerProvider);
  }

  public static GoogleLocationSubscriber newInstance(
      FusedLocationProviderClient fusedLocationClient, Context context,
      PreferencesManager preferencesManager, LocationPublishers publishers,
      FallbackManager fallbackManager, JsonParser jsonParser, AsyncUpdateDao asyncUpdateDao) {
    // Passes the dependencies straight to the constructor, so its parameter order is the contract
    // for both factory paths.
    return new GoogleLocationSubscriber(fusedLocationClient, context, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao);
  }
}
