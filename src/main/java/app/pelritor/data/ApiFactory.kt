package app.pelritor.data

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds a fresh PelriTorApi whose requests all go through the auth and logging interceptors
 * below.
 */
object ApiFactory {
    fun create(baseUrl: String, tokenProvider: () -> String?): PelriTorApi {
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder().apply {
                // The token is read on every request, so a login or logout takes effect without
                // rebuilding the client. A null or blank token sends no Authorization header.
                tokenProvider()?.takeIf { it.isNotBlank() }?.let { token ->
                    header("Authorization", "Bearer $token")
                }
            }.build()

            chain.proceed(request)
        }

        // Added after the auth interceptor, so it sees the request with the header already
        // attached. Redaction keeps the token out of the logged headers; bodies, which carry
        // tokens and chat text, are not logged.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.HEADERS
            redactHeader("Authorization")
        }

        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(PelriTorApi::class.java)
    }
}
