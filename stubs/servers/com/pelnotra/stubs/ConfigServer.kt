package com.pelnotra.stubs

/**
 * Stand-in for the app's config server (AppConfigManager): GET /api/app/config answers
 * {"musicApiBaseUrl": …, "lastUpdated": …}. PUT /api/app/config {"musicApiBaseUrl": …} changes
 * the address it hands out.
 *
 * By hand (after `mvn -q test-compile`; exec.args must not reach a build phase): `mvn -q exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=com.pelnotra.stubs.ConfigServerKt -Dexec.args="port=8082 musicApiBaseUrl=http://127.0.0.1:8083"`,
 * then point AppPreferences.setConfigUrl at http://127.0.0.1:8082/api/app/config.
 */
class ConfigServer(port: Int = 0, var musicApiBaseUrl: String) : StubServer(port) {
    private var lastUpdated = System.currentTimeMillis()

    override fun handle(call: Call) = synchronized(this) {
        when {
            call.path != "/api/app/config" -> call.json(404, mapOf("message" to "Not found"))
            call.method == "PUT" -> {
                musicApiBaseUrl = call.bodyJson().get("musicApiBaseUrl").asString
                lastUpdated = System.currentTimeMillis()
                call.json(200, mapOf("musicApiBaseUrl" to musicApiBaseUrl, "lastUpdated" to lastUpdated.toString()))
            }
            else -> call.json(200, mapOf("musicApiBaseUrl" to musicApiBaseUrl, "lastUpdated" to lastUpdated.toString()))
        }
    }
}

/** Arguments: port=N musicApiBaseUrl=URL (each optional). */
fun main(args: Array<String>) {
    val opts = args.associate { it.substringBefore('=') to it.substringAfter('=') }
    val server = ConfigServer(opts["port"]?.toInt() ?: 8082, opts["musicApiBaseUrl"] ?: "http://127.0.0.1:8083").apply { start() }
    println("Config server on ${server.url}")
}
