package app.location;

import android.content.Context;

import app.core.JsonParser;
import app.core.PreferencesManager;
import app.sdk.dao.AsyncUpdateDao;

import com.skyhookwireless.wps.XPS;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds SkyhookLocationSubscriber instances from an XPS client plus the same dependencies the
 * Google subscriber uses.
 */
public final class SkyhookSubscriber_Factory implements Factory<SkyhookLocationSubscriber> {
  private final Provider<XPS> xpsProvider;

  private final Provider<Context> contextProvider;

  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<LocationPublishers> publishersProvider;

  /**
   * This provider supplies the FallbackManager argument.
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

  public SkyhookSubscriber_Factory(Provider<XPS> xpsProvider, Provider<Context> contextProvider,
      Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> subscriberProvider, Provider<JsonParser> settingsProvider,
      Provider<AsyncUpdateDao> loggerProvider) {
    this.xpsProvider = xpsProvider;
    this.contextProvider = contextProvider;
    this.preferencesProvider = preferencesProvider;
    this.publishersProvider = publishersProvider;
    this.subscriberProvider = subscriberProvider;
    this.settingsProvider = settingsProvider;
    this.loggerProvider = loggerProvider;
  }

  @Override
  public SkyhookLocationSubscriber get() {
    // Every provider is resolved on each call, so each get() returns a new subscriber; argument
    // order must match newInstance.
    return newInstance(xpsProvider.get(), contextProvider.get(), preferencesProvider.get(), publishersProvider.get(), subscriberProvider.get(), settingsProvider.get(), loggerProvider.get());
  }

  /**
   * Only stores the providers; nothing is resolved until get() is called.
   */
  public static SkyhookSubscriber_Factory create(Provider<XPS> xpsProvider,
      Provider<Context> contextProvider, Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider,
      Provider<FallbackManager> subscriberProvider, Provider<JsonParser> settingsProvider,
      Provider<AsyncUpdateDao> loggerProvider) {
    return new SkyhookSubscriber_Factory(xpsProvider, contextProvider, preferencesProvider, publishersProvider, subscriberProvider, settingsProvider, loggerProvider);
  }

  public static SkyhookLocationSubscriber newInstance(XPS xps, Context context,
      PreferencesManager preferencesManager, LocationPublishers publishers,
      FallbackManager fallbackManager, JsonParser jsonParser, AsyncUpdateDao asyncUpdateDao) {
    // Parameter order mirrors the SkyhookLocationSubscriber constructor.
    return new SkyhookLocationSubscriber(xps, context, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao);
  }
}
