/*
 * Pairs each selectable server with a display label and base URL; EMULATOR reuses RetrofitClient's
 * default.
 */
package com.caldazo.app.network

enum class ServerEnvironment(
    val displayName: String,
    val baseUrl: String,
) {
    PRODUCTION(
        displayName = "ACTIVE APP",
        baseUrl = "https://api.qwestserver.example/",
    ),
    EMULATOR(
        displayName = "EMMULATOR",
        baseUrl = RetrofitClient.DEFAULT_BASE_URL,
    )
}
