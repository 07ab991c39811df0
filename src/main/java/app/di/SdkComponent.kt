/*
 * Declares the singleton Dagger graph built from SdkModule, with one injection entry point for
 * each class that receives SDK dependencies.
 */
package app.di

import android.content.Context
import dagger.BindsInstance
import dagger.Component
import app.core.LotrSdkManagerImpl
import javax.inject.Singleton
import sh.locus.lotr.sdk.location.ActivityTransitionReceiver
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.sync.SyncWorker

@Singleton
@Component(modules = [(SdkModule::class)])
interface SdkComponent {

    fun inject(lotrSdkManager: LotrSdkManagerImpl)

    fun inject(syncWorker: SyncWorker)

    fun inject(activityTransitionReceiver: ActivityTransitionReceiver)

    fun inject(locationSubscriberService: LocationSubscriberService)

    /**
     * setContext must be called before build, because this Context is the one SdkModule's
     * providers receive.
     */
    @Component.Builder
    interface Builder {

        @BindsInstance
        fun setContext(context: Context): Builder

        fun build(): SdkComponent

    }

}
