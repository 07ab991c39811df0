/*
 * Turns the LotrHttpClient from its provider into a LotrApi through SdkModule.provideWebService.
 * get() resolves the client first, which in the component also builds PreferencesManager if it
 * does not exist yet. A null LotrApi from the module becomes a NullPointerException with the fixed
 * message.
 */
package app.di;

import app.network.LotrApi;
import app.network.LotrHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class WebServiceFactory implements Factory<LotrApi> {
  private final SdkModule module;

  private final Provider<LotrHttpClient> apiClientProvider;

  public WebServiceFactory(SdkModule module, Provider<LotrHttpClient> apiClientProvider) {
    this.module = module;
    this.apiClientProvider = apiClientProvider;
  }

  @Override
  public LotrApi get() {
    return provideWebService(module, apiClientProvider.get());
  }

  public static WebServiceFactory create(SdkModule module,
      Provider<LotrHttpClient> apiClientProvider) {
    return new WebServiceFactory(module, apiClientProvider);
  }

  public static LotrApi provideWebService(SdkModule instance, LotrHttpClient apiClient) {
    return Preconditions.checkNotNull(instance.provideWebService(apiClient), "Cannot return null from a non-@Nullable @Provides method");
  }
}
