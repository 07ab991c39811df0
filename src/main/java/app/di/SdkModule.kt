/*
 * Supplies the SDK's singleton dependencies to SdkComponent. One shared Jackson mapper serves both
 * the Retrofit API client and JsonParser. The context bound in the component builder feeds the
 * location clients and the Room database, and the DAO is taken from that single database instance.
 */
package app.di

import android.content.Context
import androidx.room.Room
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.skyhookwireless.wps.XPS
import app.core.JsonParser
import app.network.LotrApi
import app.network.LotrHttpClient
import app.sdk.dao.AsyncUpdateDao
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory
import sh.locus.lotr.sdk.db.LotrSdkDatabase

@Module
class SdkModule {

    companion object {
        /**
         * Because Retrofit's converter and JsonParser share this mapper, any setting changed here
         * affects both API traffic and local parsing.
         */
        private val objectMapper: ObjectMapper = ObjectMapper().apply {

            // Ignore unknown properties instead of failing
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

            // An enum value the app does not recognise becomes null instead of raising an error.
            configure(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL, true)

            configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)

            // Dates are written as text rather than as numeric epoch timestamps.
            configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false)

            // Properties whose value is null are left out of the serialized JSON entirely.
            setSerializationInclusion(JsonInclude.Include.NON_NULL)

        }
    }

    @Singleton
    @Provides
    fun provideWebService(lotrHttpClient: LotrHttpClient): LotrApi {
        val httpClient = lotrHttpClient.buildClient()

        val retrofit = Retrofit.Builder()
            .addConverterFactory(JacksonConverterFactory.create(objectMapper))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .baseUrl(System.getProperty("lotr.baseUrl", "https://tracking.fieldops.example/v1/"))
            .client(httpClient)
            .build()

        return retrofit.create(LotrApi::class.java)
    }

    @Singleton
    @Provides
    fun provideJsonParser(): JsonParser {
        return JsonParser(objectMapper)
    }

    @Singleton
    @Provides
    fun provideFusedLocationClient(appContext: Context): FusedLocationProviderClient {
        return LocationServices.getFusedLocationProviderClient(appContext)
    }

    @Singleton
    @Provides
    fun provideXps(appContext: Context): XPS {
        return XPS(appContext)
    }

    @Singleton
    @Provides
    fun provideDatabase(appContext: Context): LotrSdkDatabase {
        // Because the provider is a singleton, the whole graph shares one Room instance backed by
        // this database file.
        return Room.databaseBuilder(
            appContext,
            LotrSdkDatabase::class.java, "lotr-sdk-db"
        ).build()
    }

    @Singleton
    @Provides
    fun provideAsyncUpdateDao(lotrSdkDatabase: LotrSdkDatabase): AsyncUpdateDao {
        // Because the DAO comes from the singleton database, every consumer of it works against
        // the same instance.
        return lotrSdkDatabase.asyncUpdateDao()
    }

}
