/*
 * Retrofit declarations for account login and registration, each returning a Deferred response
 * parsed as MyAccountResult.
 */
package jp.co.dalratix.ux.playerport.service

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

interface MyAccountAPI {
    /**
     * Sends the email and password as form fields, while the mode, initiative, key and format
     * travel in the query string.
     */
    @FormUrlEncoded
    @POST("?authmode=AUTH&authtype=UNPW&initiative=YCJ_PROD_REG_APP&key=YOUR_API_KEY&Format=JSON")
    fun authUserAsync(@Field("email") email:String, @Field("password") password:String): Deferred<Response<MyAccountResult>>
    @FormUrlEncoded
    @POST("?authmode=REG&authtype=UNPW&initiative=YCJ_PROD_REG_APP&key=YOUR_API_KEY&agechk=Y&country=US&Format=JSON")
    fun regUserAsync(@Field("email")email:String, @Field("password")password:String, @Field("fname")fname:String, @Field("lname")lname:String, @Field("zip")zip:String): Deferred<Response<MyAccountResult>>
    /**
     * Both JSON variants post to the same page, so only the authmode inside the body tells login
     * from registration.
     */
    @Headers("Content-Type: application/json")
    @POST("ValidateMyAccountUser2.html")
    fun postAuthUserAsync(@Body parameters: RequestBody): Deferred<Response<MyAccountResult>>
    @Headers("Content-Type: application/json")
    @POST("ValidateMyAccountUser2.html")
    fun postRegUserAsync(@Body parameters: RequestBody): Deferred<Response<MyAccountResult>>
}
