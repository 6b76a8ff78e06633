package com.caltato.push

import android.util.Log
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Retrofit-клиент для Push API
 */
object RetrofitClient {
    
    private const val TAG = "PushClient.Retrofit"
    private const val DEBUG = false
    /**
     * Retrofit rejects a base URL that does not end with '/'.
     */
    private const val BASE_URL = "https://push-service.example/api/"
    
    // Логгирование (включено только в DEBUG)
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        if (DEBUG) {
            Log.d(TAG, message)
        }
    }.apply {
        // While DEBUG is false the level is NONE and nothing is logged. BODY would log full
        // headers and bodies.
        level = if (DEBUG) {
            HttpLoggingInterceptor.Level.BODY
        } else {
            HttpLoggingInterceptor.Level.NONE
        }
    }
    
    /**
     * The system property push.server (e.g. http://127.0.0.1:8080), read at each request, sends
     * every request to that scheme, host and port; unset, the URLs stand as written.
     */
    private val serverInterceptor = Interceptor { chain ->
        val request = chain.request()
        val server = System.getProperty("push.server")?.toHttpUrlOrNull()
            ?: return@Interceptor chain.proceed(request)
        val url = request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build()
        chain.proceed(request.newBuilder().url(url).build())
    }

    // OkHttpClient с таймаутами и логгированием
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(serverInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()
    
    // Retrofit instance
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    /**
     * API интерфейс (ленивая инициализация)
     */
    val api: PushApi by lazy { 
        // The lazy block runs once, on the first use of api.
        if (DEBUG) Log.d(TAG, "Retrofit инициализирован, BASE_URL=$BASE_URL")
        retrofit.create(PushApi::class.java) 
    }
}
