/*
 * Groups one qwest with its optional active and completed entries and a completion count.
 */
package com.caldazo.app.screens

import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.Qwest

data class GroupedMyQwest(
    val qwest: Qwest,
    val activeItem: MyQwestItem?,
    val completedItem: MyQwestItem?,
    val completionCount: Int
)
