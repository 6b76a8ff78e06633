/*
 * Declares the Retrofit suspend calls to the push server. Tokens are registered and settings
 * changed through form-encoded posts, while polling and registration checks use query-string gets.
 * Sending uses a JSON post, and the update check is a get on an absolute URL.
 */
package com.caltato.push

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface PushApi {
    @FormUrlEncoded
    @POST("register_fcm_token.php")
    suspend fun registerFcmToken(
        @Field("device_token") deviceToken: String,
        @Field("fcm_token") fcmToken: String,
        @Field("fcm_enabled") fcmEnabled: Boolean
    ): RegisterFcmTokenResponse

    /**
     * Retrofit leaves out a form field whose value is null, so only the settings passed are sent.
     */
    @FormUrlEncoded
    @POST("update_settings.php")
    suspend fun updateSettings(
        @Field("device_token") deviceToken: String,
        @Field("fcm_enabled") fcmEnabled: Boolean? = null,
        @Field("workmanager_enabled") workManagerEnabled: Boolean? = null,
        @Field("poll_interval") pollInterval: Int? = null
    ): UpdateSettingsResponse

    /**
     * The defaults of 0 are still sent as query values, because Retrofit drops only null values.
     */
    @GET("poll.php")
    suspend fun pollMessages(
        @Query("token") token: String,
        @Query("last_message_id") lastMessageId: Int = 0,
        @Query("timeout") timeout: Int = 0
    ): PollResponse

    @GET("check_device_registration.php")
    suspend fun checkDeviceRegistration(
        @Query("device_token") deviceToken: String
    ): CheckDeviceRegistrationResponse

    @FormUrlEncoded
    @POST("register_device_token.php")
    suspend fun registerDeviceToken(
        @Field("device_token") deviceToken: String,
        @Field("app_version") appVersion: String = "1.0"
    ): RegisterDeviceTokenResponse

    /**
     * The converter serializes the request object, and the header marks the body as JSON.
     */
    @Headers("Content-Type: application/json")
    @POST("send.php")
    suspend fun sendMessage(
        @Body request: SendRequest
    ): SendResponse

    /**
     * This absolute URL replaces the base URL for this call only.
     */
    @GET("https://updates.example/version.json")
    suspend fun checkUpdate(): UpdateCheckResponse
}
