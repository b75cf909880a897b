/*
 * Supplies ModelDao for Dagger by resolving an AppDatabase from its provider on each get() call
 * and passing it to AppModule.INSTANCE.provideModelDao.
 */
package com.zallario.di;

import com.zallario.data.AppDatabase;
import com.zallario.model.ModelDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AppModule_ProvideModelDaoFactory implements Factory<ModelDao> {
  private final Provider<AppDatabase> databaseProvider;

  public AppModule_ProvideModelDaoFactory(Provider<AppDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  @Override
  public ModelDao get() {
    return provideModelDao(databaseProvider.get());
  }

  public static AppModule_ProvideModelDaoFactory create(Provider<AppDatabase> databaseProvider) {
    return new AppModule_ProvideModelDaoFactory(databaseProvider);
  }

  public static ModelDao provideModelDao(AppDatabase database) {
    // checkNotNullFromProvides throws if the module method returns null, so a null DAO fails here
    // instead of surfacing later where ModelDao is used.
    return Preconditions.checkNotNullFromProvides(AppModule.INSTANCE.provideModelDao(database));
  }
}
