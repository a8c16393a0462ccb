package eu.elderex.launcher.ui.launcher.spotlight

import androidx.compose.runtime.DisposableEffectResult

import eu.elderex.launcher.ui.launcher.search.SearchVM

/** Clears the query and collapses the all-apps list when the overlay is disposed. */
internal class SearchDisposer(private val searchVM: SearchVM) : DisposableEffectResult {
    override fun dispose() {
        // Resetting both means a reopened overlay starts with an empty query and a collapsed list.
        searchVM.search("")
        searchVM.allAppsExpanded.value = false
    }
}
