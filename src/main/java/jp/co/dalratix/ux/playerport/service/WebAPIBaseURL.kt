/*
 * Service base URLs; each ends in a slash, as Retrofit requires, so relative paths like
 * api/v1/predict are appended beneath it.
 */
package jp.co.dalratix.ux.playerport.service

enum class WebAPIBaseURL(val value: String) {
    DL("https://dl.service.example/"),
    OCR("https://ocr.service.example/"),
    FAQ("https://faq.service.example/"),
    QBOX("https://qbox.service.example/"),
    MANUAL("https://www.manuals.example/support/manuals/")
}
