/*
 * Supplies SyncManager instances through Dagger's Factory interface. The constructor keeps six
 * providers, and get pulls one value from each and passes them to newInstance, which calls the
 * SyncManager constructor. Nothing is cached here, so each get call builds a new SyncManager.
 * newInstance also serves callers that already hold the six values.
 */
package sh.locus.lotr.sdk.sync;

import android.content.Context;

import app.core.JsonParser;
import app.core.PreferencesManager;
import app.location.LocationPublishers;
import app.network.LotrApi;
import app.sdk.dao.AsyncUpdateDao;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds the SyncManager that SyncWorker and the SDK share.
 */
public final class SyncManagerFactory implements Factory<SyncManager> {
  /**
   * The providers are only stored at construction; get resolves them, so no dependency is created
   * until the first SyncManager is built.
   */
  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  private final Provider<LotrApi> webServiceProvider;

  private final Provider<LocationPublishers> publishersProvider;

  private final Provider<JsonParser> jsonParserProvider;

  public SyncManagerFactory(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider, Provider<LotrApi> webServiceProvider,
      Provider<LocationPublishers> publishersProvider, Provider<JsonParser> jsonParserProvider) {
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
    this.webServiceProvider = webServiceProvider;
    this.publishersProvider = publishersProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  @Override
  public SyncManager get() {
    // Every call asks each provider again, so the new manager gets whatever instances those
    // providers return at that moment.
    return newInstance(contextProvider.get(), preferencesProvider.get(), asyncUpdateDaoProvider.get(), webServiceProvider.get(), publishersProvider.get(), jsonParserProvider.get());
  }

  public static SyncManagerFactory create(Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider, Provider<LotrApi> webServiceProvider,
      Provider<LocationPublishers> publishersProvider, Provider<JsonParser> jsonParserProvider) {
    return new SyncManagerFactory(contextProvider, preferencesProvider, asyncUpdateDaoProvider, webServiceProvider, publishersProvider, jsonParserProvider);
  }

  /**
   * The queue test calls the SyncManager constructor with the same six arguments, in this order,
   * to build a manager around a failing DAO.
   */
  public static SyncManager newInstance(Context appContext, PreferencesManager preferencesManager,
      AsyncUpdateDao asyncUpdateDao, LotrApi webService, LocationPublishers publishers,
      JsonParser jsonParser) {
    return new SyncManager(appContext, preferencesManager, asyncUpdateDao, webService, publishers, jsonParser);
  }
}
