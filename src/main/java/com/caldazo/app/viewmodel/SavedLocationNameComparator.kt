/*
 * Orders saved locations alphabetically by name, ignoring letter case.
 */
package com.caldazo.app.viewmodel

import com.caldazo.app.models.SavedLocation

class SavedLocationNameComparator : Comparator<SavedLocation> {
    override fun compare(a: SavedLocation, b: SavedLocation): Int = compareValues(
        a.name.lowercase(),
        b.name.lowercase()
    )
}
