/*
 * Builds LocationPublishers, which need no dependencies, with a new object per call.
 */
package app.location;

import dagger.internal.Factory;

public final class LocationPublishers_Factory implements Factory<LocationPublishers> {
  @Override
  public LocationPublishers get() {
    return newInstance();
  }

  public static LocationPublishers_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocationPublishers newInstance() {
    return new LocationPublishers();
  }

  /**
   * The holder class delays creating the single factory until create() first runs. Java class
   * initialization makes that creation happen once even across threads.
   */
  private static final class InstanceHolder {
    private static final LocationPublishers_Factory INSTANCE = new LocationPublishers_Factory();
  }
}
