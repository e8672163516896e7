/*
 * Holds one page of queue items, with the page number, the page count and a total count.
 */
package com.caldazo.app.models

data class JuneQueueResponse(
    val items: List<JuneQueueItem> = emptyList(),
    val page: Int = 1,
    val pages: Int = 1,
    val total: Int = 0
)
