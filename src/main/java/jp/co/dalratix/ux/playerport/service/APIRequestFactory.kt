/*
 * Holds Retrofit clients for the account and product-registration hosts, which are created once
 * when the object is first used.
 */
package jp.co.dalratix.ux.playerport.service

internal const val REQUEST_TIMEOUT_SEC      = 20L
private const val MY_ACCOUNT_BASE_URL     = "https://www.service.example/paragon/API/"
private const val PRODUCT_REGISTRATION_BASE_URL    = "https://www.service.example/"

object APIRequestFactory {
    val myAccountAPI: MyAccountAPI = RetrofitFactory.request(MY_ACCOUNT_BASE_URL).create(MyAccountAPI::class.java)
    val productRegistrationAPI: ProductRegistrationAPI = RetrofitFactory.request(PRODUCT_REGISTRATION_BASE_URL).create(ProductRegistrationAPI::class.java)
    /**
     * Unlike the two properties, each call builds a new WebAPI from the given base URL's value.
     */
    fun webAPI(baseURL: WebAPIBaseURL): WebAPI = RetrofitFactory.request(baseURL.value).create(WebAPI::class.java)
}
