/*
 * Wires the SDK's object graph from one Context and fills four injection targets:
 * LotrSdkManagerImpl, LocationSubscriberService, SyncWorker and ActivityTransitionReceiver. The
 * Builder takes the Context and creates a new SdkModule. The constructor then chains factories in
 * initialize, each wrapped in DoubleCheck, so each shared object is created at most once per
 * component, on first request. The inject methods copy values from those providers into the
 * target's fields through each type's members injector. Construction only wires providers, so no
 * object is built until an inject call or a get() asks for it.
 */
package app.di;

import android.content.Context;

import app.core.JsonParser;
import app.core.LotrSdkManagerImpl;
import app.core.PreferencesManager;
import app.core.PreferencesManagerFactory;
import app.core.LotrSdkManagerImpl_MembersInjector;
import app.location.ActivityTransitionReceiver_MembersInjector;
import app.location.FallbackManager;
import app.location.GoogleLocationSubscriber;
import app.location.LocationPublishers;
import app.location.LocationSubscriberService_MembersInjector;
import app.location.FallbackManager_Factory;
import app.location.GoogleLocationSubscriber_Factory;
import app.location.LocationPublishers_Factory;
import app.location.SettingsLogger;
import app.location.SkyhookLocationSubscriber;
import app.location.SkyhookLocationSubscriber_Factory;
import app.network.LotrApi;
import app.network.LotrHttpClient;
import app.network.LotrHttpClient_Factory;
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
import sh.locus.lotr.sdk.sync.SyncManagerFactory;
import sh.locus.lotr.sdk.sync.SyncWorker_MembersInjector;

public final class DaggerSdkComponent implements SdkComponent {
  /**
   * Kept raw for createSettingsLogger, which is not provider-backed.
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

  private Provider<SyncManager> syncManagerProvider;

  private Provider<FusedLocationProviderClient> fusedLocationClientProvider;

  private Provider<FallbackManager> fallbackManagerProvider;

  private Provider<GoogleLocationSubscriber> googleLocationSubscriberProvider;

  private Provider<XPS> xpsProvider;

  private Provider<SkyhookLocationSubscriber> skyhookLocationSubscriberProvider;

  /**
   * Stores the raw Context before initialize runs; the providers built there wrap that same object
   * in an InstanceFactory, so both paths see one Context.
   */
  private DaggerSdkComponent(SdkModule sdkModuleParam, Context contextParam) {
    this.context = contextParam;
    initialize(sdkModuleParam, contextParam);

  }

  public static SdkComponent.Builder builder() {
    return new Builder();
  }

  /**
   * Not memoized: each call builds a new SettingsLogger, so every LocationSubscriberService
   * injection gets its own, while the DAO, preferences and parser handed to it are the component's
   * shared instances.
   */
  private SettingsLogger createSettingsLogger() {
    return new SettingsLogger(context, asyncUpdateDaoProvider.get(), preferencesManagerProvider.get(), jsonParserProvider.get());
  }

  /**
   * Order matters: each create call captures the current value of the provider fields it is given,
   * so a provider must be assigned before any line that uses it. Moving the databaseProvider line
   * below asyncUpdateDaoProvider, for example, would hand that factory a null, and the first get()
   * would fail.
   */
  private void initialize(final SdkModule sdkModuleParam, final Context contextParam) {
    this.contextProvider = InstanceFactory.create(contextParam);
    // DoubleCheck memoizes the wrapped factory, so every consumer below shares one JsonParser,
    // created on the first get().
    this.jsonParserProvider = DoubleCheck.provider(JsonParserFactory.create(sdkModuleParam));
    this.preferencesManagerProvider = DoubleCheck.provider(PreferencesManagerFactory.create(contextProvider, jsonParserProvider));
    // The HTTP client depends on preferences only.
    this.apiClientProvider = DoubleCheck.provider(LotrHttpClient_Factory.create(preferencesManagerProvider));
    // The chain runs from LotrApi to LotrHttpClient to PreferencesManager to the Context and
    // JsonParser; the first webServiceProvider.get() builds whichever of these does not exist yet.
    this.webServiceProvider = DoubleCheck.provider(WebServiceFactory.create(sdkModuleParam, apiClientProvider));
    this.publishersProvider = DoubleCheck.provider(LocationPublishers_Factory.create());
    this.databaseProvider = DoubleCheck.provider(DatabaseFactory.create(sdkModuleParam, contextProvider));
    this.asyncUpdateDaoProvider = DoubleCheck.provider(AsyncUpdateDaoFactory.create(sdkModuleParam, databaseProvider));
    // SyncManager takes six dependencies, so its first get() also builds the database through the
    // DAO provider, as well as the web-service chain.
    this.syncManagerProvider = DoubleCheck.provider(SyncManagerFactory.create(contextProvider, preferencesManagerProvider, asyncUpdateDaoProvider, webServiceProvider, publishersProvider, jsonParserProvider));
    this.fusedLocationClientProvider = DoubleCheck.provider(FusedLocationClientFactory.create(sdkModuleParam, contextProvider));
    this.fallbackManagerProvider = DoubleCheck.provider(FallbackManager_Factory.create(preferencesManagerProvider, publishersProvider));
    // Both location subscribers share one FallbackManager, one LocationPublishers and one DAO with
    // the rest of the graph; they differ only in the location client they receive.
    this.googleLocationSubscriberProvider = DoubleCheck.provider(GoogleLocationSubscriber_Factory.create(fusedLocationClientProvider, contextProvider, preferencesManagerProvider, publishersProvider, fallbackManagerProvider, jsonParserProvider, asyncUpdateDaoProvider));
    this.xpsProvider = DoubleCheck.provider(XpsFactory.create(sdkModuleParam, contextProvider));
    this.skyhookLocationSubscriberProvider = DoubleCheck.provider(SkyhookLocationSubscriber_Factory.create(xpsProvider, contextProvider, preferencesManagerProvider, publishersProvider, fallbackManagerProvider, jsonParserProvider, asyncUpdateDaoProvider));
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

  /**
   * Each get() returns the component's single instance, so a manager injected twice receives the
   * same six objects.
   */
  private LotrSdkManagerImpl injectLotrSdkManagerImpl(LotrSdkManagerImpl instance) {
    LotrSdkManagerImpl_MembersInjector.injectWebService(instance, webServiceProvider.get());
    LotrSdkManagerImpl_MembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
    LotrSdkManagerImpl_MembersInjector.injectPublishers(instance, publishersProvider.get());
    LotrSdkManagerImpl_MembersInjector.injectSyncManager(instance, syncManagerProvider.get());
    LotrSdkManagerImpl_MembersInjector.injectAsyncUpdateDao(instance, asyncUpdateDaoProvider.get());
    LotrSdkManagerImpl_MembersInjector.injectJsonParser(instance, jsonParserProvider.get());
    return instance;
  }

  private LocationSubscriberService injectLocationSubscriberService(
      LocationSubscriberService instance) {
    // DoubleCheck.lazy defers building each subscriber, and with it the
    // FusedLocationProviderClient or XPS, until the service first calls get() on the Lazy; that
    // Lazy then returns the component-wide instance.
    LocationSubscriberService_MembersInjector.injectGoogleSubscriber(instance, DoubleCheck.lazy(googleLocationSubscriberProvider));
    LocationSubscriberService_MembersInjector.injectSkyhookSubscriber(instance, DoubleCheck.lazy(skyhookLocationSubscriberProvider));
    LocationSubscriberService_MembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
    LocationSubscriberService_MembersInjector.injectPublishers(instance, publishersProvider.get());
    LocationSubscriberService_MembersInjector.injectSyncManager(instance, syncManagerProvider.get());
    LocationSubscriberService_MembersInjector.injectSettingsLogger(instance, createSettingsLogger());
    return instance;
  }

  private SyncWorker injectSyncWorker(SyncWorker instance) {
    SyncWorker_MembersInjector.injectSyncManager(instance, syncManagerProvider.get());
    SyncWorker_MembersInjector.injectPreferencesManager(instance, preferencesManagerProvider.get());
    return instance;
  }

  private ActivityTransitionReceiver injectActivityTransitionReceiver(
      ActivityTransitionReceiver instance) {
    ActivityTransitionReceiver_MembersInjector.injectPublishers(instance, publishersProvider.get());
    return instance;
  }

  /**
   * The SdkModule is never supplied from outside: build() creates a new one for each component, so
   * Context is the only input.
   */
  private static final class Builder implements SdkComponent.Builder {
    private Context context;

    @Override
    public Builder setContext(Context context) {
      // Rejects null at once with a NullPointerException, so a missing Context fails at the call
      // site rather than inside a later get().
      this.context = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public SdkComponent build() {
      Preconditions.checkBuilderRequirement(context, Context.class);
      return new DaggerSdkComponent(new SdkModule(), context);
    }
  }
}
