/*
 * Supplies the FusedLocationProviderClient that the component passes to GoogleLocationSubscriber,
 * by calling SdkModule with the provider's Context. get() and the static
 * provideFusedLocationClient share one path, and a null module result becomes a
 * NullPointerException. The component reaches this factory only through a Lazy subscriber wrapped
 * in DoubleCheck, so the client is built once, and only when that subscriber is first used.
 */
package app.di;

import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class FusedLocationClientFactory implements Factory<FusedLocationProviderClient> {
  private final SdkModule module;

  private final Provider<Context> contextProvider;

  public FusedLocationClientFactory(SdkModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public FusedLocationProviderClient get() {
    return provideFusedLocationClient(module, contextProvider.get());
  }

  public static FusedLocationClientFactory create(SdkModule module,
      Provider<Context> contextProvider) {
    return new FusedLocationClientFactory(module, contextProvider);
  }

  public static FusedLocationProviderClient provideFusedLocationClient(SdkModule instance,
      Context context) {
    return Preconditions.checkNotNull(instance.provideFusedLocationClient(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
