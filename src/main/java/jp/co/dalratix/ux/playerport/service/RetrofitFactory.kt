package jp.co.dalratix.ux.playerport.service

import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One shared client gives every Retrofit instance the same connection pool and 20-second timeouts.
 * With the system property playerport.server set (e.g. http://127.0.0.1:8080), every request goes
 * to that server instead, with the original host in front of the path:
 * https://dl.service.example/api/v1/predict goes to http://127.0.0.1:8080/dl.service.example/api/v1/predict.
 */
object RetrofitFactory {
    private val client = OkHttpClient().newBuilder()
        .connectTimeout(REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS)
        .readTimeout(REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS)
        .writeTimeout(REQUEST_TIMEOUT_SEC, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request()
            val server = System.getProperty("playerport.server")
            chain.proceed(if (server == null) request else request.newBuilder().url(
                HttpUrl.get(server).newBuilder().addPathSegment(request.url().host())
                    .addEncodedPathSegments(request.url().encodedPath().substring(1))
                    .encodedQuery(request.url().encodedQuery()).build()).build())
        }
        .build()

    /**
     * A new Retrofit is built on every call. baseUrl must end in "/" or Retrofit throws.
     */
    fun request(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .client(client)
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(CoroutineCallAdapterFactory())
            .build()
    }
}
