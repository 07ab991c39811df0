/*
 * Writes the six dependency fields of a LotrSdkManagerImpl, with one static setter per field.
 * DaggerSdkComponent calls all six in turn and passes values from its providers. Each
 * @InjectedFieldSignature names the field its setter fills. The setters assign to the fields
 * directly, so those fields must stay visible from package app.core.
 */
package app.core;

import app.location.LocationPublishers;
import app.network.LotrApi;
import app.sdk.dao.AsyncUpdateDao;
import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;
import sh.locus.lotr.sdk.sync.SyncManager;

public final class LotrSdkManagerImpl_MembersInjector implements MembersInjector<LotrSdkManagerImpl> {
  @Override
  public void injectMembers(LotrSdkManagerImpl instance) {
    // The component injects the fields through the static methods below.
  }

  /**
   * Assigns the value as given, with no null check; the component passes the one LotrApi held by
   * its webServiceProvider.
   */
  @InjectedFieldSignature("app.core.LotrSdkManagerImpl.webService")
  public static void injectWebService(LotrSdkManagerImpl instance, LotrApi webService) {
    instance.webService = webService;
  }

  @InjectedFieldSignature("app.core.LotrSdkManagerImpl.preferencesManager")
  public static void injectPreferencesManager(LotrSdkManagerImpl instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }

  @InjectedFieldSignature("app.core.LotrSdkManagerImpl.publishers")
  public static void injectPublishers(LotrSdkManagerImpl instance, LocationPublishers publishers) {
    instance.publishers = publishers;
  }

  @InjectedFieldSignature("app.core.LotrSdkManagerImpl.syncManager")
  public static void injectSyncManager(LotrSdkManagerImpl instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  @InjectedFieldSignature("app.core.LotrSdkManagerImpl.asyncUpdateDao")
  public static void injectAsyncUpdateDao(LotrSdkManagerImpl instance, AsyncUpdateDao asyncUpdateDao) {
    instance.asyncUpdateDao = asyncUpdateDao;
  }

  @InjectedFieldSignature("app.core.LotrSdkManagerImpl.jsonParser")
  public static void injectJsonParser(LotrSdkManagerImpl instance, JsonParser jsonParser) {
    instance.jsonParser = jsonParser;
  }
}
