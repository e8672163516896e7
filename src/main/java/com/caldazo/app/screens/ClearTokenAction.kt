/*
 * Clears the stored authentication token by delegating to AuthTokenStore.clearToken.
 */
package com.caldazo.app.screens

import com.caldazo.app.network.AuthTokenStore

suspend fun clearAuthToken() {
    AuthTokenStore.clearToken()
}
