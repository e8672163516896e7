/*
 * Stand-in backend (see StubServer.kt): finding, saving and playing qwests.
 */
package com.caldazo.stubs

fun Router.playRoutes() {
}
