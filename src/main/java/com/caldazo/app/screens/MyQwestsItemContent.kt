package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4

/**
 * Composes one row of a lazy list, showing the GroupedMyQwest at the given index together with its
 * live favorite state.
 */
class MyQwestsItemContent(
    private val items: List<*>,
    private val engagementViewModel: QwestEngagementViewModel,
    private val onCompletedQwestClick: Function1<*, *>,
    private val favoriteCounts: State<*>,
    private val favoritedQwestIds: State<*>,
    private val busyQwestIds: State<*>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(lazyItemScope: LazyItemScope, index: Int, composer: Composer, int: Int) {
        var int = int
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 1-2 hold the scope's change state. The composer is asked only when the caller left
        // them at 0; 4 means changed, 2 unchanged.
        if ((int and 6) == 0) {
            int = int or if (composer.changed(lazyItemScope)) 4 else 2
        }
        // Same for the index in bits 5-6, with 32 meaning changed and 16 unchanged.
        if ((int and 0x30) == 0) {
            int = int or if (composer.changed(index)) 32 else 16
        }
        // Skip when neither the scope nor the index changed since the last composition
        if (!composer.shouldExecute((int and 0x93) != 146, int and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018,
                int,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
        }
        // Throws if the index is outside items or if the element is not a GroupedMyQwest.
        val qwest = items[index] as GroupedMyQwest
        composer.startReplaceGroup(943467666)
        sourceInformation(
            composer,
            "CN(grouped)*535@21626L129,538@21803L230,529@21163L904:MyQwestsScreen.kt#nfff2m"
        )
        // A count from the live map wins. The qwest's own count is used only when the map has no
        // entry for this id.
        val favoriteCount = `MyQwestsScreen$lambda$10`(favoriteCounts)
            .get(qwest.qwest.id) as Int? ?: qwest.qwest.favoriteCount
        val isFavorite = `MyQwestsScreen$lambda$9`(favoritedQwestIds).contains(qwest.qwest.id)
        val favoriteBusy = `MyQwestsScreen$lambda$11`(busyQwestIds).contains(qwest.qwest.id)
        sourceInformationMarkerStart(composer, 307543146, "CC(remember):MyQwestsScreen.kt#9igjgp")
        val invalidFavorite =
            composer.changedInstance(engagementViewModel) or composer.changedInstance(qwest)
        var it = composer.rememberedValue()
        // Rebuilt only when the view model or qwest instance changes, so the card keeps the same
        // callback otherwise.
        if (invalidFavorite || it === Composer.Empty) {
            it = `MyQwestsScreenKt$MyQwestsScreen$4$1$9$3$1$1`(engagementViewModel, qwest)
            composer.updateRememberedValue(it)
        }
        val onToggleFavorite = it as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 307548911, "CC(remember):MyQwestsScreen.kt#9igjgp")
        val invalidClick =
            (composer.changedInstance(qwest) or composer.changed(onCompletedQwestClick))
        it = composer.rememberedValue()
        if (invalidClick || it === Composer.Empty) {
            it = `MyQwestsScreenKt$MyQwestsScreen$4$1$9$3$2$1`(qwest, onCompletedQwestClick)
            composer.updateRememberedValue(it)
        }
        val onClick = it as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        GroupedMyQwestCard(
            qwest,
            favoriteCount,
            isFavorite,
            favoriteBusy,
            onToggleFavorite,
            onClick,
            composer,
            0,
            0
        )
        // Closes the group opened before the row content, on every path past the skip.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
