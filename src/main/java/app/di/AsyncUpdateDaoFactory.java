/*
 * Supplies an AsyncUpdateDao by asking SdkModule for one backed by the LotrSdkDatabase from its
 * provider. get() resolves the database first, then delegates to the static provideAsyncUpdateDao,
 * which turns a null result into a NullPointerException with the fixed message. The component
 * wraps this factory in DoubleCheck, so the DAO is built once, and asking for it builds the
 * database too.
 */
package app.di;

import app.sdk.dao.AsyncUpdateDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import sh.locus.lotr.sdk.db.LotrSdkDatabase;

public final class AsyncUpdateDaoFactory implements Factory<AsyncUpdateDao> {
  private final SdkModule module;

  private final Provider<LotrSdkDatabase> databaseProvider;

  public AsyncUpdateDaoFactory(SdkModule module, Provider<LotrSdkDatabase> databaseProvider) {
    this.module = module;
    this.databaseProvider = databaseProvider;
  }

  @Override
  public AsyncUpdateDao get() {
    return provideAsyncUpdateDao(module, databaseProvider.get());
  }

  public static AsyncUpdateDaoFactory create(SdkModule module,
      Provider<LotrSdkDatabase> databaseProvider) {
    return new AsyncUpdateDaoFactory(module, databaseProvider);
  }

  public static AsyncUpdateDao provideAsyncUpdateDao(SdkModule instance,
      LotrSdkDatabase database) {
    return Preconditions.checkNotNull(instance.provideAsyncUpdateDao(database), "Cannot return null from a non-@Nullable @Provides method");
  }
}
