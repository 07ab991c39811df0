package app.di;

import android.content.Context;

import app.core.JsonParser;
import app.core.LotrSdkManagerImpl;
import app.core.PreferencesManager;
import app.core.PreferencesManagerFactory;
import app.core.SdkManagerMembersInjector;
import app.location.ActivityTransitionReceiver_MembersInjector;
import app.location.FallbackManager;
import app.location.GoogleLocationSubscriber;
import app.location.LocationPublishers;
import app.location.LocationSubscriberService_MembersInjector;
import app.location.LocationSubscriber_Factory;
import app.location.LotrSdkManagerImpl_Factory;
import app.location.Publishers_Factory;
import app.location.SettingsLogger;
import app.location.SkyhookLocationSubscriber;
import app.location.SkyhookSubscriber_Factory;
import app.network.LotrApi;
import app.network.LotrHttpClient;
import app.network.PreferenceSnapshot_Factory;
import app.sdk.dao.AsyncUpdateDao;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.skyhookwireless.wps.XPS;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.db.LotrSdkDatabase;
import sh.locus.lotr.sdk.location.ActivityTransitionReceiver;
import sh.locus.lotr.sdk.location.LocationSubscriberService;
import sh.locus.lotr.sdk.sync.SyncManager;
import sh.locus.lotr.sdk.sync.SyncWorker;
import sh.locus.lotr.sdk.sync.SyncWorkerFactory;
import sh.locus.lotr.sdk.sync.SyncWorker_MembersInjector;

/**
 * Holds one scoped provider per binding, so every injected object shares the same parser,
 * preferences, database and API instances.
 */
public final class DaggerSdkComponent implements SdkComponent {
  /**
   * Kept raw for createSdkManager, which is not provider-backed.
   */
  private final Context context;

  private Provider<Context> contextProvider;

  private Provider<JsonParser> jsonParserProvider;

  private Provider<PreferencesManager> preferencesManagerProvider;

  private Provider<LotrHttpClient> apiClientProvider;

  private Provider<LotrApi> webServiceProvider;

  private Provider<LocationPublishers> publishersProvider;

  private Provider<LotrSdkDatabase> databaseProvider;

  private Provider<AsyncUpdateDao> asyncUpdateDaoProvider;

  private Provider<SyncManager> syncWorkManagerProvider;

  private Provider<FusedLocationProviderClient> locationProvider;

  private Provider<FallbackManager> subscriptionManagerProvider;

  private Provider<GoogleLocationSubscriber> locationSubscriberInjector;

  private Provider<XPS> xpsProvider;

  private Provider<SkyhookLocationSubscriber> workerFactoryProvider;

  /**
   * Only the Builder calls this, after checking that the Context is non-null.
   */
  private DaggerSdkComponent(SdkModule sdkModuleParam, Context contextParam) {
    this.context = contextParam;
    initialize(sdkModuleParam, contextParam);

  }

  public static SdkComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Unscoped: each call builds a new SettingsLogger, and each LocationSubscriberService injection
   * receives its own.
   */
  private SettingsLogger createSdkManager() {
    return new SettingsLogger(context, asyncUpdateDaoProvider.get(), preferencesManagerProvider.get(), jsonParserProvider.get());
  }

  /**
   * Order matters: each provider must be assigned before any provider built later captures it, or
   * that later provider would hold null. For example, preferencesManagerProvider needs
   * jsonParserProvider and contextProvider first.
   */
  private void initialize(final SdkModule sdkModuleParam, final Context contextParam) {
    // The Context is a fixed instance, so it needs no DoubleCheck.
    this.contextProvider = InstanceFactory.create(contextParam);
    this.jsonParserProvider = DoubleCheck.provider(JsonParserFactory.create(sdkModuleParam));
    this.preferencesManagerProvider = DoubleCheck.provider(PreferencesManagerFactory.create(contextProvider, jsonParserProvider));
    // Uses PreferenceSnapshot_Factory for the HTTP client, which depends on preferences only.
    this.apiClientProvider = DoubleCheck.provider(PreferenceSnapshot_Factory.create(preferencesManagerProvider));
    this.webServiceProvider = DoubleCheck.provider(WebServiceFactory.create(sdkModuleParam, apiClientProvider));
    this.publishersProvider = DoubleCheck.provider(Publishers_Factory.create());
    this.databaseProvider = DoubleCheck.provider(DatabaseFactory.create(sdkModuleParam, contextProvider));
    this.asyncUpdateDaoProvider = DoubleCheck.provider(AsyncUpdateDaoFactory.create(sdkModuleParam, databaseProvider));
    // The SyncManager needs six bindings, all of which are already assigned above.
    this.syncWorkManagerProvider = DoubleCheck.provider(SyncWorkerFactory.create(contextProvider, preferencesManagerProvider, asyncUpdateDaoProvider, webServiceProvider, publishersProvider, jsonParserProvider));
    this.locationProvider = DoubleCheck.provider(LocationProviderFactory.create(sdkModuleParam, contextProvider));
    this.subscriptionManagerProvider = DoubleCheck.provider(LocationSubscriber_Factory.create(preferencesManagerProvider, publishersProvider));
    // This field holds the GoogleLocationSubscriber provider built by LotrSdkManagerImpl_Factory,
    // despite its name.
    this.locationSubscriberInjector = DoubleCheck.provider(LotrSdkManagerImpl_Factory.create(locationProvider, contextProvider, preferencesManagerProvider, publishersProvider, subscriptionManagerProvider, jsonParserProvider, asyncUpdateDaoProvider));
    this.xpsProvider = DoubleCheck.provider(XpsFactory.create(sdkModuleParam, contextProvider));
    // This field holds the SkyhookLocationSubscriber provider, despite its name.
    this.workerFactoryProvider = DoubleCheck.provider(SkyhookSubscriber_Factory.create(xpsProvider, contextProvider, preferencesManagerProvider, publishersProvider, subscriptionManagerProvider, jsonParserProvider, asyncUpdateDaoProvider));
  }

  @Override
  public void inject(LotrSdkManagerImpl lotrSdkManagerImpl) {
    injectLotrSdkManagerImpl(lotrSdkManagerImpl);
  }

  @Override
  public void inject(LocationSubscriberService locationSubscriberService) {
    injectLocationSubscriberService(locationSubscriberService);
  }

  @Override
  public void inject(SyncWorker syncWorker) {
    injectSyncWorker(syncWorker);
  }

  @Override
  public void inject(ActivityTransitionReceiver activityTransitionReceiver) {
    injectActivityTransitionReceiver(activityTransitionReceiver);
  }

  private LotrSdkManagerImpl injectLotrSdkManagerImpl(LotrSdkManagerImpl instance) {
    SdkManagerMembersInjector.injectWebService(instance, webServiceProvider.get());
    SdkManagerMembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
    SdkManagerMembersInjector.injectPublishers(instance, publishersProvider.get());
    SdkManagerMembersInjector.injectSyncWorkManager(instance, syncWorkManagerProvider.get());
    SdkManagerMembersInjector.injectAsyncUpdateDao(instance, asyncUpdateDaoProvider.get());
    SdkManagerMembersInjector.injectJsonParser(instance, jsonParserProvider.get());
    return instance;
  }

  private LocationSubscriberService injectLocationSubscriberService(
      LocationSubscriberService instance) {
    // Lazy wrappers postpone building the location clients until the service first uses them, so
    // neither the Play Services client nor XPS is created while only the other is needed.
    LocationSubscriberService_MembersInjector.injectGoogleSubscriber(instance, DoubleCheck.lazy(locationSubscriberInjector));
    LocationSubscriberService_MembersInjector.injectSkyhookSubscriber(instance, DoubleCheck.lazy(workerFactoryProvider));
    LocationSubscriberService_MembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
    LocationSubscriberService_MembersInjector.injectPublishers(instance, publishersProvider.get());
    LocationSubscriberService_MembersInjector.injectSyncWorkManager(instance, syncWorkManagerProvider.get());
    // A new SettingsLogger is built for each service injection.
    LocationSubscriberService_MembersInjector.injectSettingsLogger(instance, createSdkManager());
    return instance;
  }

  private SyncWorker injectSyncWorker(SyncWorker instance) {
    SyncWorker_MembersInjector.injectSyncWorkManager(instance, syncWorkManagerProvider.get());
    SyncWorker_MembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
    return instance;
  }

  private ActivityTransitionReceiver injectActivityTransitionReceiver(
      ActivityTransitionReceiver instance) {
    ActivityTransitionReceiver_MembersInjector.injectPublishers(instance, publishersProvider.get());
    return instance;
  }

  /**
   * Only a non-null Context is required; the module is always created fresh inside build().
   */
  private static final class Builder implements SdkComponent.Builder {
    private Context context;

    @Override
    public Builder setContext(Context context) {
      // Passing null fails here instead of at build().
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public SdkComponent build() {
      // Throws IllegalStateException if setContext was never called.
      Preconditions.checkBuilderRequirement(context, Context.class);
      return new DaggerSdkComponent(new SdkModule(), context);
    }
  }
}
