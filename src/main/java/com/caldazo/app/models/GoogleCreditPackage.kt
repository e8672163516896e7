/*
 * One credit package, with its credit amount and its Google product id.
 */
package com.caldazo.app.models

data class GoogleCreditPackage(
    val id: Int,
    val sku: String,
    val name: String,
    val description: String?,
    val creditAmount: Int,
    val googleProductId: String,
)
