// Stand-in for the SDK's own service, which can't be had: a small HTTP server on 127.0.0.1 that
// answers from the accounts it is given, keyed by SDK key.
package com.meltaro.sdkservice

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.meltaro.sdk.classes.MeltaroErrorCode
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

class SdkService(accountsJson: String) {
    private val accounts = JsonParser.parseString(accountsJson).asJsonObject
    private val drivers = HashMap<String, MutableSet<String>>()
    private val periods = ArrayList<JsonObject>()
    private var server: HttpServer? = null

    val tripPeriods: List<JsonObject>
        get() = synchronized(periods) { periods.toList() }

    fun start(): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { handle(it) }
        server.start()
        this.server = server
        return "http://127.0.0.1:${server.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val key = exchange.requestHeaders.getFirst("x-api-key")
        val account = key?.let { accounts.getAsJsonObject(it) }
        val path = exchange.requestURI.path
        val (status, answer) = when {
            exchange.requestMethod != "POST" || path !in listOf("/v1/api/setup", "/v1/api/insurance-periods") ->
                404 to JsonObject()
            account == null -> failure(401, MeltaroErrorCode.SDK_KEY_NOT_FOUND, "SDK key not found")
            path == "/v1/api/setup" -> setup(key, account, readBody(exchange))
            else -> insurancePeriods(readBody(exchange))
        }
        val bytes = answer.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun readBody(exchange: HttpExchange): JsonObject =
        JsonParser.parseString(exchange.requestBody.use { it.readBytes().decodeToString() }).asJsonObject

    private fun setup(key: String, account: JsonObject, body: JsonObject): Pair<Int, JsonElement> {
        val driverId = body.get("driverId").asString
        val known = drivers.getOrPut(key) { mutableSetOf() }
        return when {
            account.getAsJsonArray("deletedDrivers")?.contains(JsonPrimitive(driverId)) == true ->
                failure(403, MeltaroErrorCode.DRIVER_DELETED, "Driver deleted")
            driverId !in known && known.size >= (account.get("fleetSize")?.asInt ?: Int.MAX_VALUE) ->
                failure(403, MeltaroErrorCode.FLEET_SIZE_LIMIT_EXCEEDED, "Fleet size limit exceeded")
            else -> {
                known.add(driverId)
                200 to JsonObject().apply { add("telematicsProviders", account.get("telematicsProviders")) }
            }
        }
    }

    private fun insurancePeriods(body: JsonObject): Pair<Int, JsonElement> {
        val received = body.getAsJsonArray("trip_periods").map { it.asJsonObject }
        synchronized(periods) { periods.addAll(received) }
        return 200 to JsonObject().apply { addProperty("accepted", received.size) }
    }

    private fun failure(status: Int, code: MeltaroErrorCode, message: String): Pair<Int, JsonElement> =
        status to JsonObject().apply {
            addProperty("response_message", message)
            addProperty("response_code", code.toErrorCode())
        }
}
