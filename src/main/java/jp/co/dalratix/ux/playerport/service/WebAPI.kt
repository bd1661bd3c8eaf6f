package jp.co.dalratix.ux.playerport.service

import kotlinx.coroutines.Deferred
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Relative paths resolve against whichever base URL built the Retrofit instance.
 * uploadModelImageAsync and predictModelNumberAsync share "api/v1/predict", so the instance they
 * are called on decides which service answers. The wrong instance may send a request to a service
 * that returns a different shape.
 */
interface WebAPI {

    /* DCNN Image upload
    This API is used to upload an image of a model
    */
    @POST("api/v1/upload")
    @Headers("Content-Type: application/json")
    fun uploadModelImageAsync(
        @Body parameters: HashMap<String, String>
    ): Deferred<Response<DLUploadResult>>

    //---------------------------------------------------------------
    /*
    DCNN Image predict
    this is an image recognition API that predicts the model
    */
    @POST("api/v1/predict")
    @Headers("Content-Type: application/json")
    fun predictModelAsync(
        @Body parameters: HashMap<String, String>
    ): Deferred<Response<DLPredictResult>>

    //---------------------------------------------------------------
    /* OCR Label Condition
    This API is used to read the serial number and model number from an image
    */
    @POST("api/v1/predict")
    @Headers("Content-Type: application/json")
    fun predictModelNumberAsync(
        @Body parameters: HashMap<String, String>
    ): Deferred<Response<OCRPredictModelNumberResult>>

    //---------------------------------------------------------------
    /*
    Converts product hinban number to product name

    This is used to get the Product Name of a Product, when given a Product Number
     */
    @POST("api/v1/hinban_to_name")
    @Headers("Content-Type: application/json")
    fun convertModelNumberToNameAsync(
        @Body parameters: HashMap<String, String>
    ): Deferred<Response<OCRModelNumberToNameResult>>

    //---------------------------------------------------------------
    /*
    This API is used to upload user feedback
    */
    @POST("api/v1/en/upload")
    @Headers("Content-Type: application/json")
    fun sendSuggestionAsync(
        @Body parameters: HashMap<String, String>
    ): Deferred<Response<QBOXSendSuggestionResult>>

    //---------------------------------------------------------------
    /*
    This API is used to get FAQ List
    */
    @GET("api/v1/en/list")
    fun getFAQListAsync(): Deferred<Response<FAQListResult>>

    @GET
    @Streaming
    /* Downloads a file from the given URL. */
    fun downloadFileAsync(@Url fileUrl: String): Deferred<Response<ResponseBody>>

}
