package sh.locus.lotr.sdk.sync;

import app.core.PreferencesManager;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

/**
 * Sets SyncWorker's syncManager and preferencesManager fields through two static methods that each
 * write one field. injectMembers throws UnsupportedOperationException, so the worker's fields have
 * to be filled by calling those static methods directly.
 */
public final class SyncWorker_MembersInjector implements MembersInjector<SyncWorker> {
  @Override
  public void injectMembers(SyncWorker instance) {
    throw new UnsupportedOperationException();
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.sync.SyncWorker.syncManager")
  public static void injectSyncManager(SyncWorker instance, SyncManager syncManager) {
    instance.syncManager = syncManager;
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.sync.SyncWorker.preferencesManager")
  public static void injectPreferencesManager(SyncWorker instance,
      PreferencesManager preferencesManager) {
    instance.preferencesManager = preferencesManager;
  }
}
