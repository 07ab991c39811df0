/*
 * Supplies an XPS object built by SdkModule from the provider's Context. get() and the static
 * provideXps share one path, and a null result is rejected with a NullPointerException. In the
 * component this factory backs SkyhookLocationSubscriber and is wrapped in DoubleCheck, so one XPS
 * exists per component.
 */
package app.di;

import android.content.Context;

import com.skyhookwireless.wps.XPS;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class XpsFactory implements Factory<XPS> {
  private final SdkModule module;

  private final Provider<Context> contextProvider;

  public XpsFactory(SdkModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public XPS get() {
    return provideXps(module, contextProvider.get());
  }

  public static XpsFactory create(SdkModule module, Provider<Context> contextProvider) {
    return new XpsFactory(module, contextProvider);
  }

  public static XPS provideXps(SdkModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideXps(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
