/*
 * Fixed catalogue of Qwest report reasons, each a snake_case key paired with a label meant for
 * display.
 */
package com.caldazo.app.models

object QwestReportCategories {
    /**
     * Seven entries, held in this declared order. The label is only display text, so it can be
     * reworded without changing the key beside it.
     */
    val all = listOf(
        QwestReportCategory(
            key = "unsafe_location",
            label = "Unsafe location or activity"
        ),
        QwestReportCategory(
            key = "offensive_content",
            label = "Offensive or inappropriate content"
        ),
        QwestReportCategory(
            key = "inaccurate_information",
            label = "Inaccurate information"
        ),
        QwestReportCategory(
            key = "inaccessible_private_property",
            label = "Inaccessible or private property"
        ),
        QwestReportCategory(
            key = "spam_scam",
            label = "Spam or scam"
        ),
        QwestReportCategory(
            key = "broken_qwest",
            label = "Broken or impossible Quest"
        ),
        QwestReportCategory(
            key = "other",
            label = "Other"
        )
    )
}
