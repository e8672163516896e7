/*
 * Stand-in backend (see StubServer.kt): the Qwest builder, Beta testing and June review.
 */
package com.caldazo.stubs

fun Router.builderRoutes() {
}
