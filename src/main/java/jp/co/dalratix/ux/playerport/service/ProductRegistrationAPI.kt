package jp.co.dalratix.ux.playerport.service

import kotlinx.coroutines.Deferred
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

/**
 * Returning Deferred requires the coroutine call adapter that RetrofitFactory installs. The
 * relative path is resolved against the base URL.
 */
interface ProductRegistrationAPI {

    /*
     * Product registration
     * This API is used to register a product using model number(Hinban)
     */

    @POST("yamahapim/apps/productregistration/api/postAssetRegistration.aspx")
    @Headers("Content-Type: application/json")
    fun registerProductAsync(
        @Body parameters: RequestBody
    ): Deferred<Response<ProductRegistrationResult>>
}
