/*
 * Creates BrowseViewModel objects. get resolves a ModelRepository from the provider at call time,
 * not when the factory is built, and passes it to newInstance, which calls the constructor
 * directly.
 */
package com.zallario.ui.browse;

import com.zallario.model.ModelRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BrowseViewModel_Factory implements Factory<BrowseViewModel> {
  private final Provider<ModelRepository> repositoryProvider;

  public BrowseViewModel_Factory(Provider<ModelRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public BrowseViewModel get() {
    return newInstance(repositoryProvider.get());
  }

  public static BrowseViewModel_Factory create(Provider<ModelRepository> repositoryProvider) {
    return new BrowseViewModel_Factory(repositoryProvider);
  }

  /**
   * Takes the repository directly, so it needs neither a Provider nor a factory instance.
   */
  public static BrowseViewModel newInstance(ModelRepository repository) {
    return new BrowseViewModel(repository);
  }
}
