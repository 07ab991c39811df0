/*
 * Creates FallbackManager objects from a PreferencesManager and a LocationPublishers. get() pulls
 * both from the stored providers, while the static newInstance takes them directly.
 */
package app.location;

import app.core.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds FallbackManager instances.
 */
public final class FallbackManager_Factory implements Factory<FallbackManager> {
  private final Provider<PreferencesManager> preferencesProvider;

  private final Provider<LocationPublishers> publishersProvider;

  public FallbackManager_Factory(Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider) {
    this.preferencesProvider = preferencesProvider;
    this.publishersProvider = publishersProvider;
  }

  @Override
  public FallbackManager get() {
    // The providers are asked again on every call, so each get() yields a new FallbackManager.
    // Whether the two dependencies are shared depends on how those providers are bound.
    return newInstance(preferencesProvider.get(), publishersProvider.get());
  }

  public static FallbackManager_Factory create(Provider<PreferencesManager> preferencesProvider,
      Provider<LocationPublishers> publishersProvider) {
    return new FallbackManager_Factory(preferencesProvider, publishersProvider);
  }

  public static FallbackManager newInstance(PreferencesManager preferencesManager,
      LocationPublishers publishers) {
    return new FallbackManager(preferencesManager, publishers);
  }
}
