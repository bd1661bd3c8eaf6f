/*
 * Stand-in for the product's web services (My Account sign-in, product registration, the image
 * recognition and upload service, the label reading service, FAQ list, suggestion box and manual
 * downloads), which can't be reached here. It serves on a loopback port; set the system property
 * playerport.server to baseUrl and RetrofitFactory sends every request of the app here, as
 * "/<original host>/<original path>".
 */
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import jp.co.dalratix.ux.playerport.data.modelIDList
import jp.co.dalratix.ux.playerport.data.modelNumberList
import jp.co.dalratix.ux.playerport.service.DLPredictResult
import jp.co.dalratix.ux.playerport.service.DLUploadResult
import jp.co.dalratix.ux.playerport.service.FAQ
import jp.co.dalratix.ux.playerport.service.FAQListResult
import jp.co.dalratix.ux.playerport.service.ModelPredictionInfo
import jp.co.dalratix.ux.playerport.service.MyAccountResult
import jp.co.dalratix.ux.playerport.service.OCRModelNumberToNameResult
import jp.co.dalratix.ux.playerport.service.OCRPredictModelNumberResult
import jp.co.dalratix.ux.playerport.service.ProductRegistrationResult
import jp.co.dalratix.ux.playerport.service.QBOXSendSuggestionResult

/**
 * port 0 takes any free port. dir holds faq.json and the folder manuals/.
 */
class StubServer(port: Int = 0, private val dir: File = File("stubs/server")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val gson = Gson()

    // email to (password as sent, user id)
    val accounts = HashMap<String, Pair<String, String>>()
    // auth token to user id
    val tokens = HashMap<String, String>()
    // the registered product assets, each with its userid
    val registrations = ArrayList<JsonObject>()
    // model number to the last image uploaded for it
    val images = HashMap<String, ByteArray>()
    // (model_name, question)
    val suggestions = ArrayList<Pair<String, String>>()

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 400, "text/plain", e.toString().toByteArray())
            }
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = if (exchange.requestMethod == "POST") JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject else JsonObject()
        val result: Any = when {
            path == "/www.service.example/paragon/API/ValidateMyAccountUser2.html" -> account(body)
            path.endsWith("/apps/productregistration/api/postAssetRegistration.aspx") -> registerProduct(body)
            path == "/dl.service.example/api/v1/upload" -> {
                val image = Base64.getMimeDecoder().decode(body.str("image"))
                if (body.str("hinban").isNotEmpty() && image.isNotEmpty()) images[body.str("hinban")] = image
                DLUploadResult(body.str("hinban").isNotEmpty() && image.isNotEmpty())
            }
            path == "/dl.service.example/api/v1/predict" -> DLPredictResult(predictModel(Base64.getMimeDecoder().decode(body.str("image"))))
            path == "/ocr.service.example/api/v1/predict" -> readLabel(Base64.getMimeDecoder().decode(body.str("image")))
            path == "/ocr.service.example/api/v1/hinban_to_name" -> {
                val hinban = body.str("hinban")
                // the series whose name before " series" (or one of its "&" parts) begins the model number, the longest such part winning
                val model = modelIDList.map { m ->
                    m to (m.cat2.removeSuffix(" series").split("&").map { it.trim() }.filter { it.isNotEmpty() && hinban.startsWith(it, true) }.maxOfOrNull { it.length } ?: 0)
                }.filter { it.second > 0 }.maxByOrNull { it.second }?.first
                OCRModelNumberToNameResult(model != null, model?.cat1, model?.cat2)
            }
            path == "/faq.service.example/api/v1/en/list" -> FAQListResult(true, gson.fromJson(File(dir, "faq.json").readText(), Array<FAQ>::class.java).toList())
            path == "/qbox.service.example/api/v1/en/upload" -> {
                val question = body.str("question")
                if (question.isNotEmpty()) suggestions.add(body.str("model_name") to question)
                QBOXSendSuggestionResult(question.isNotEmpty(), null)
            }
            else -> {
                // manuals: any other path names a PDF of the folder manuals/ by its last segment
                val file = File(dir, "manuals/" + path.substringAfterLast('/'))
                if (file.isFile) send(exchange, 200, "application/pdf", file.readBytes())
                else send(exchange, 404, "text/plain", "not found".toByteArray())
                return
            }
        }
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(result).toByteArray())
    }

    private fun account(body: JsonObject): MyAccountResult {
        val email = body.str("email")
        val password = body.str("password")
        val account = accounts[email]
        return when {
            body.str("authmode") == "REG" && listOf("email", "password", "fname", "lname", "zip").any { body.str(it).isEmpty() } ->
                MyAccountResult("OK", "INVALID", "", "")
            body.str("authmode") == "REG" && account != null -> MyAccountResult("OK", "EXISTS", "", "")
            body.str("authmode") == "REG" -> {
                val userID = (100001 + accounts.size).toString()
                accounts[email] = password to userID
                MyAccountResult("OK", "REGNEW", userID, newToken(userID))
            }
            body.str("authmode") == "AUTH" && account != null && account.first == password ->
                MyAccountResult("OK", "AUTH", account.second, newToken(account.second))
            else -> MyAccountResult("OK", "INVALID", "", "")
        }
    }

    private fun newToken(userID: String): String = UUID.randomUUID().toString().also { tokens[it] = userID }

    private fun registerProduct(body: JsonObject): ProductRegistrationResult {
        val registered = JsonArray()
        for (user in body.getAsJsonArray("data").map { it.asJsonObject }) {
            if (tokens[user.str("authtoken")] != user.str("userid")) {
                return ProductRegistrationResult("NOTAUTHENTICATED", null)
            }
            for (asset in user.getAsJsonArray("prodassets").map { it.asJsonObject }) {
                if (asset.str("assetname").isEmpty() || asset.str("prodpurchasedate").isEmpty()) {
                    return ProductRegistrationResult("INPUTERROR", null)
                }
                asset.addProperty("userid", user.str("userid"))
                asset.addProperty("productregid", (registrations.size + 1).toString())
                registrations.add(asset)
                registered.add(asset)
            }
        }
        return ProductRegistrationResult("OK", registered)
    }

    /**
     * Each series of modelIDList gets a colour of its own from its name; the nearer it is to the
     * image's average colour, the higher its score. Scores are percentages of the sum of all.
     */
    private fun predictModel(image: ByteArray): ModelPredictionInfo {
        val bitmap = ImageIO.read(ByteArrayInputStream(image))
        val pixels = bitmap.getRGB(0, 0, bitmap.width, bitmap.height, null, 0, bitmap.width)
        val average = (0..2).map { i -> pixels.sumOf { ((it shr (8 * i)) and 255).toLong() } / pixels.size }
        val scores = modelIDList.map { m ->
            val colour = (m.cat1 + m.cat2).hashCode()
            val distance = Math.sqrt((0..2).sumOf { i -> Math.pow((average[i] - ((colour shr (8 * i)) and 255)).toDouble(), 2.0) })
            m to Math.exp(-distance / 32)
        }
        val total = scores.sumOf { it.second }
        val kinds = scores.groupBy { it.first.cat1 }.map { (kind, series) ->
            ModelPredictionInfo(kind, series.sumOf { it.second } / total * 100,
                series.map { ModelPredictionInfo(it.first.cat2, it.second / total * 100, listOf()) })
        }
        return ModelPredictionInfo("root", 100.0, listOf(ModelPredictionInfo("model", 100.0, kinds.sortedByDescending { it.percent })))
    }

    /**
     * Reads the label with tesseract: hinban is the first word that is a known model number,
     * seiban the first other word with five digits in a row.
     */
    private fun readLabel(image: ByteArray): OCRPredictModelNumberResult {
        val file = File.createTempFile("label", ".img")
        try {
            file.writeBytes(image)
            val process = ProcessBuilder("tesseract", file.path, "stdout").redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val words = process.inputStream.reader().readText().split(Regex("\\s+")).map { w -> w.trim { !it.isLetterOrDigit() } }
            process.waitFor()
            val hinban = words.firstOrNull { it.isNotEmpty() && modelNumberList.contains(it) }
            val seiban = words.firstOrNull { it != hinban && Regex("[A-Z0-9]*[0-9]{5}[A-Z0-9]*").matches(it) }
            return OCRPredictModelNumberResult(seiban, hinban)
        } finally {
            file.delete()
        }
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.str(name: String): String = get(name)?.takeIf { !it.isJsonNull }?.asString ?: ""
}
