package jp.co.dalratix.ux.playerport.service

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface MyAccountAPI {
    @GET("?authmode=AUTH&authtype=UNPW&initiative=YCJ_PROD_REG_APP&key=YOUR_API_KEY&Format=JSON")
    fun authUserAsync(@Query("email") email:String, @Query("password") password:String): Deferred<Response<MyAccountResult>>
    @GET("?authmode=REG&authtype=UNPW&initiative=YCJ_PROD_REG_APP&key=YOUR_API_KEY&agechk=Y&country=US&Format=JSON")
    fun regUserAsync(@Query("email")email:String, @Query("password")password:String, @Query("fname")fname:String, @Query("lname")lname:String, @Query("zip")zip:String): Deferred<Response<MyAccountResult>>
    @Headers("Content-Type: application/json")
    @POST("ValidateMyAccountUser2.html")
    fun postAuthUserAsync(@Body parameters: RequestBody): Deferred<Response<MyAccountResult>>
    @Headers("Content-Type: application/json")
    @POST("ValidateMyAccountUser2.html")
    fun postRegUserAsync(@Body parameters: RequestBody): Deferred<Response<MyAccountResult>>
}
