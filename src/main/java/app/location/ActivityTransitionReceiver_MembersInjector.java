/*
 * Gives an ActivityTransitionReceiver its publishers field; injectMembers builds the
 * LocationPublishers itself instead of taking a provider.
 */
package app.location;

import dagger.MembersInjector;
import dagger.internal.InjectedFieldSignature;

import sh.locus.lotr.sdk.location.ActivityTransitionReceiver;

public final class ActivityTransitionReceiver_MembersInjector implements MembersInjector<ActivityTransitionReceiver> {
  @Override
  public void injectMembers(ActivityTransitionReceiver instance) {
    // Each call creates a fresh LocationPublishers, so receivers injected here do not share one.
    injectPublishers(instance, LocationPublishers_Factory.newInstance());
  }

  @InjectedFieldSignature("sh.locus.lotr.sdk.location.ActivityTransitionReceiver.publishers")
  public static void injectPublishers(ActivityTransitionReceiver instance,
      LocationPublishers publishers) {
    instance.publishers = publishers;
  }
}
