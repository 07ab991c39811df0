/*
 * Creates SkyhookLocationSubscriber objects from an XPS instance plus the same six other
 * dependencies the Google subscriber factory takes: Context, preferences, location publishers,
 * FallbackManager, JSON parser and async update DAO. Providers are only stored at construction and
 * read when get() runs, so building the factory resolves nothing.
 */
package app.location;

import android.content.Context;

import app.core.JsonParser;
import app.core.PreferencesManager;
import app.sdk.dao.AsyncUpdateDao;

import com.skyhookwireless.wps.XPS;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SkyhookLocationSubscriber_Factory implements Factory<SkyhookLocationSubscriber> {
  /**
   * Supplies the XPS object, which is the first constructor argument and the one dependency not
   * shared with the Google subscriber's factory.
   */
  private final Provider<XPS> xpsProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<LocationPublishers> publishersProvider;

  private final Provider<FallbackManager> fallbackManagerProvider;

  private final Provider<JsonParser> jsonParserProvider;

  private final Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  public SkyhookLocationSubscriber_Factory(Provider<XPS> xpsProvider, Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonParser> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    this.xpsProvider = xpsProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.publishersProvider = publishersProvider;
    this.fallbackManagerProvider = fallbackManagerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.asyncUpdateDaoProvider = asyncUpdateDaoProvider;
  }

  @Override
  public SkyhookLocationSubscriber get() {
    // Each call reads all seven providers in constructor order and returns a new subscriber. A
    // provider that throws stops the call before construction.
    return newInstance(xpsProvider.get(), contextProvider.get(), preferencesProvider.get(), publishersProvider.get(), fallbackManagerProvider.get(), jsonParserProvider.get(), asyncUpdateDaoProvider.get());
  }

  public static SkyhookLocationSubscriber_Factory create(Provider<XPS> xpsProvider,
      Provider<Context> contextProvider, Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> fallbackManagerProvider, Provider<JsonParser> jsonParserProvider,
      Provider<AsyncUpdateDao> asyncUpdateDaoProvider) {
    // A new factory is returned on every call.
    return new SkyhookLocationSubscriber_Factory(xpsProvider, contextProvider, preferencesProvider, publishersProvider, fallbackManagerProvider, jsonParserProvider, asyncUpdateDaoProvider);
  }

  public static SkyhookLocationSubscriber newInstance(XPS xps, Context context,
      PreferencesManager preferencesManager, LocationPublishers publishers,
      FallbackManager fallbackManager, JsonParser jsonParser, AsyncUpdateDao asyncUpdateDao) {
    // The argument order xps, context, preferencesManager, publishers, fallbackManager,
    // jsonParser, asyncUpdateDao must match the subscriber's constructor.
    return new SkyhookLocationSubscriber(xps, context, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao);
  }
}
