/*
 * Fetches the store credit balance via the shared Retrofit client and returns the raw response.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.StoreCreditBalanceResponse
import com.caldazo.app.network.RetrofitClient
import retrofit2.Response

suspend fun fetchStoreCreditBalance(): Response<StoreCreditBalanceResponse> =
    RetrofitClient.qwestApi.getStoreCreditBalance()
