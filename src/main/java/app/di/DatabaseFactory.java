/*
 * Supplies the LotrSdkDatabase by asking SdkModule to build it from the Context provider's value.
 * Each get() calls the module again, so a single shared database depends on the DoubleCheck
 * wrapper the component adds. A null from the module raises a NullPointerException with the fixed
 * message.
 */
package app.di;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.db.LotrSdkDatabase;

public final class DatabaseFactory implements Factory<LotrSdkDatabase> {
  private final SdkModule module;

  private final Provider<Context> contextProvider;

  public DatabaseFactory(SdkModule module, Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public LotrSdkDatabase get() {
    return provideDatabase(module, contextProvider.get());
  }

  public static DatabaseFactory create(SdkModule module, Provider<Context> contextProvider) {
    return new DatabaseFactory(module, contextProvider);
  }

  public static LotrSdkDatabase provideDatabase(SdkModule instance, Context context) {
    return Preconditions.checkNotNull(instance.provideDatabase(context), "Cannot return null from a non-@Nullable @Provides method");
  }
}
