package app.network;

import app.core.PreferencesManager;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds LotrHttpClient instances from a PreferencesManager, even though the class name suggests
 * otherwise.
 */
public final class PreferenceSnapshot_Factory implements Factory<LotrHttpClient> {
  /**
   * This provider supplies the PreferencesManager, despite being named subscriberProvider.
   */
  private final Provider<PreferencesManager> subscriberProvider;

  public PreferenceSnapshot_Factory(Provider<PreferencesManager> subscriberProvider) {
    this.subscriberProvider = subscriberProvider;
  }

  @Override
  public LotrHttpClient get() {
    // A new client is created on each call, not shared.
    return newInstance(subscriberProvider.get());
  }

  public static PreferenceSnapshot_Factory create(
      Provider<PreferencesManager> subscriberProvider) {
    return new PreferenceSnapshot_Factory(subscriberProvider);
  }

  public static LotrHttpClient newInstance(PreferencesManager subscriber) {
    return new LotrHttpClient(subscriber);
  }
}
