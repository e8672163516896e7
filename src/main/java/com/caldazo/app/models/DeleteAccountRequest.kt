/*
 * Account deletion payload: a password plus a confirmation string that defaults to DELETE.
 */
package com.caldazo.app.models

data class DeleteAccountRequest(
    val password: String,
    val confirmation: String = "DELETE",
)
