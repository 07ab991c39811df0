/*
 * Creates GoogleLocationSubscriber objects from seven dependencies: a fused location client, an
 * Android Context, preferences, location publishers, a FallbackManager, a JSON parser and an async
 * update DAO. create() wraps providers for these in a factory. get() then reads one value from
 * each provider and hands them to newInstance, which calls the constructor. The providers are held
 * in the same order as the constructor's parameters.
 */
package app.location;

import android.content.Context;

import app.core.JsonParser;
import app.core.PreferencesManager;
import app.sdk.dao.AsyncUpdateDao;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Produces GoogleLocationSubscriber instances.
 */
public final class GoogleLocationSubscriber_Factory implements Factory<GoogleLocationSubscriber> {
  /**
   * Supplies the Google Play services fused location client, passed as the first constructor
   * argument.
   */
  private final Provider<FusedLocationProviderClient> fusedLocationClientProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<LocationPublishers> publishersProvider;

  private final Provider<FallbackManager> fallbackManagerProvider;

  private final Provider<JsonParser> jsonParserProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  public GoogleLocationSubscriber_Factory(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonParser> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    this.fusedLocationClientProvider = fusedLocationClientProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.publishersProvider = publishersProvider;
    this.fallbackManagerProvider = fallbackManagerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
  }

  @Override
  public GoogleLocationSubscriber get() {
    // Each call reads every provider once and constructs a new subscriber. An exception from any
    // provider's get() propagates before the constructor runs.
    return newInstance(fusedLocationClientProvider.get(), contextProvider.get(), preferencesProvider.get(), publishersProvider.get(), fallbackManagerProvider.get(), jsonParserProvider.get(), asyncUpdateDaoProvider.get());
  }

  public static GoogleLocationSubscriber_Factory create(
      Provider<FusedLocationProviderClient> fusedLocationClientProvider,
      Provider<Context> contextProvider, Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonParser> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    // Returns a new factory on each call, unlike LocationPublishers_Factory.create, which hands
    // back one shared instance.
    return new GoogleLocationSubscriber_Factory(fusedLocationClientProvider, contextProvider, preferencesProvider, publishersProvider, fallbackManagerProvider, jsonParserProvider, asyncUpdateDaoProvider);
  }

  public static GoogleLocationSubscriber newInstance(
      FusedLocationProviderClient fusedLocationClient, Context context,
      PreferencesManager preferencesManager, LocationPublishers publishers,
      FallbackManager fallbackManager, JsonParser jsonParser, AsyncUpdateDao asyncUpdateDao) {
    // Arguments pass through unchanged in the order fusedLocationClient, context,
    // preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao. Reordering the
    // constructor's parameters requires matching both this call and get().
    return new GoogleLocationSubscriber(fusedLocationClient, context, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao);
  }
}
