/*
 * Assigns the six injected fields of a LocationSubscriberService through one static method per
 * field, since injectMembers is unusable. The Google and Skyhook subscribers are stored as dagger
 * Lazy wrappers, so neither is constructed until the service calls get() on it, and then only once
 * per wrapper. The other four fields receive ready objects.
 */
package app.location;

import app.core.PreferencesManager;

import dagger.Lazy;
import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import sh.locus.lotr.sdk.location.LocationSubscriberService;
import sh.locus.lotr.sdk.sync.SyncManager;

public final class LocationSubscriberService_MembersInjector implements MembersInjector<LocationSubscriberService> {
  // Fields are set through the static inject methods below.
  @Override
  public void injectMembers(LocationSubscriberService instance) {
    // Throws on every call and leaves all six fields unset.
    throw new UnsupportedOperationException();
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.googleSubscriber")
  public static void injectGoogleSubscriber(LocationSubscriberService instance,
      Lazy<GoogleLocationSubscriber> googleSubscriber) {
    // Storing the Lazy rather than its value delays building the GoogleLocationSubscriber and its
    // seven dependencies until get() is first called.
    instance.googleSubscriber = googleSubscriber;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.skyhookSubscriber")
  public static void injectSkyhookSubscriber(LocationSubscriberService instance,
      Lazy<SkyhookLocationSubscriber> skyhookSubscriber) {
    // The same delay applies to the Skyhook subscriber and its XPS dependency.
    instance.skyhookSubscriber = skyhookSubscriber;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.preferencesManager")
  public static void injectPreferencesManager(LocationSubscriberService instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.publishers")
  public static void injectPublishers(LocationSubscriberService instance,
      LocationPublishers publishers) {
    instance.publishers = publishers;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.syncManager")
  public static void injectSyncManager(LocationSubscriberService instance,
      SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.location.LocationSubscriberService.settingsLogger")
  public static void injectSettingsLogger(LocationSubscriberService instance,
      SettingsLogger settingsLogger) {
    instance.settingsLogger = settingsLogger;
  }
}
