/*
 * Dagger factory for LotrHttpClient: get asks the provider for a PreferencesManager on each call
 * and hands it to newInstance, which constructs a new client every time.
 */
package app.network;

import app.core.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds LotrHttpClient instances from a PreferencesManager.
 */
public final class LotrHttpClient_Factory implements Factory<LotrHttpClient> {
  private final Provider<PreferencesManager> preferencesManagerProvider;

  public LotrHttpClient_Factory(Provider<PreferencesManager> preferencesManagerProvider) {
    this.preferencesManagerProvider = preferencesManagerProvider;
  }

  @Override
  public LotrHttpClient get() {
    return newInstance(preferencesManagerProvider.get());
  }

  public static LotrHttpClient_Factory create(
      Provider<PreferencesManager> preferencesManagerProvider) {
    return new LotrHttpClient_Factory(preferencesManagerProvider);
  }

  /**
   * Builds a client straight from a PreferencesManager, without going through a Provider.
   */
  public static LotrHttpClient newInstance(PreferencesManager preferencesManager) {
    return new LotrHttpClient(preferencesManager);
  }
}
