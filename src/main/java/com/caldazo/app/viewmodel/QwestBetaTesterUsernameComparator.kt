/*
 * Orders beta testers by username, ignoring case; a null username counts as empty, so it sorts
 * first.
 */
package com.caldazo.app.viewmodel

import com.caldazo.app.models.QwestBetaTester

class QwestBetaTesterUsernameComparator : Comparator<QwestBetaTester> {
    override fun compare(a: QwestBetaTester, b: QwestBetaTester): Int = compareValues(
        a.username.orEmpty().lowercase(),
        b.username.orEmpty().lowercase()
    )
}
