/*
 * Builds a PreferencesManager from a Context and a JsonParser. get() pulls both from their
 * providers on every call, so each call returns a new instance. DaggerSdkComponent wraps this
 * factory in DoubleCheck, so it runs once per component.
 */
package app.core;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PreferencesManagerFactory implements Factory<PreferencesManager> {
  private final Provider<Context> contextProvider;

  private final Provider<JsonParser> jsonParserProvider;

  public PreferencesManagerFactory(Provider<Context> contextProvider,
      Provider<JsonParser> jsonParserProvider) {
    this.contextProvider = contextProvider;
    this.jsonParserProvider = jsonParserProvider;
  }

  @Override
  public PreferencesManager get() {
    return newInstance(contextProvider.get(), jsonParserProvider.get());
  }

  public static PreferencesManagerFactory create(Provider<Context> contextProvider,
      Provider<JsonParser> jsonParserProvider) {
    return new PreferencesManagerFactory(contextProvider, jsonParserProvider);
  }

  public static PreferencesManager newInstance(Context context, JsonParser jsonParser) {
    return new PreferencesManager(context, jsonParser);
  }
}
