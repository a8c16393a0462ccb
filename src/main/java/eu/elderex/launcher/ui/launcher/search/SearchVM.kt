/*
 * The view model behind launcher search: each search call replaces the running job with one whose
 * child coroutines fill separate Compose state lists for apps, contacts, calendar events,
 * websites, calculations, conversions, Wikipedia and actions. Settings flows are collected eagerly
 * into StateFlows so those coroutines can read their current values directly. The best fields hold
 * the top-ranked app, contact or event only while Enter-to-launch is on. launchBestMatchOrAction
 * tries them in that order before falling back to the first action. An empty query shows the
 * grid's app list instead of search results.
 */
package eu.elderex.launcher.ui.launcher.search

import android.content.Context

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import eu.elderex.launcher.R
import eu.elderex.launcher.design.findActivity
import eu.elderex.launcher.platform.SharedLauncherActivity
import eu.elderex.launcher.ui.launcher.actions.SearchAction
import eu.elderex.launcher.ui.launcher.actions.SearchActions
import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.AppMatcher
import eu.elderex.launcher.ui.launcher.apps.AppRegistry
import eu.elderex.launcher.ui.launcher.apps.launch
import eu.elderex.launcher.ui.launcher.apps.visibleInGrid
import eu.elderex.launcher.ui.launcher.apps.visibleInSearch
import eu.elderex.launcher.ui.launcher.calculator.Calculation
import eu.elderex.launcher.ui.launcher.calculator.Calculator
import eu.elderex.launcher.ui.launcher.calendar.CalendarEvent
import eu.elderex.launcher.ui.launcher.calendar.CalendarSync
import eu.elderex.launcher.ui.launcher.calendar.open
import eu.elderex.launcher.ui.launcher.contacts.Contact
import eu.elderex.launcher.ui.launcher.contacts.ContactMatcher
import eu.elderex.launcher.ui.launcher.contacts.Contacts
import eu.elderex.launcher.ui.launcher.contacts.open
import eu.elderex.launcher.ui.launcher.units.Conversion
import eu.elderex.launcher.ui.launcher.units.Units
import eu.elderex.launcher.ui.launcher.websites.Website
import eu.elderex.launcher.ui.launcher.websites.Websites
import eu.elderex.launcher.ui.launcher.wikipedia.Wikipedia
import eu.elderex.launcher.ui.launcher.wikipedia.WikipediaSource
import eu.elderex.launcher.ui.settings.SettingsStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SearchVM : ViewModel(), KoinComponent {
    private val settings: SettingsStore by inject()
    val appContext: Context by inject()
    internal val appSource = AppRegistry.source()
    internal val contactSource = Contacts.source()
    internal val calendarSource = CalendarSync.source()

    /**
     * Stays false until the settings flow first emits, so a search started before then skips
     * Wikipedia.
     */
    private val networkAllowed = settings.observe { it.searchFilter.networkAllowed }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val launchOnEnter = settings.observe { it.searchEnterLaunches }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Unlike the other two settings, this one reads as true until the settings flow emits.
     */
    val quickApps = settings.observe { it.quickApps }
        .stateIn(viewModelScope, SharingStarted.Eagerly, true)

    /**
     * Last query passed to search, compared there to skip repeated calls with the same text.
     */
    val searchQuery = mutableStateOf("")
    val isSearchEmpty = mutableStateOf(true)
    val allAppsExpanded = mutableStateOf(false)
    val appResults = mutableStateListOf<AppEntry>()
    val contactResults = mutableStateListOf<Contact>()
    val calendarResults = mutableStateListOf<CalendarEvent>()
    val wikipediaResults = mutableStateListOf<Wikipedia>()
    val websiteResults = mutableStateListOf<Website>()
    internal val calculatorResults = mutableStateListOf<Calculation>()
    val conversionResults = mutableStateListOf<Conversion>()
    val actionResults = mutableStateListOf<SearchAction>()
    val bestApp = mutableStateOf<AppEntry?>(null)
    val bestContact = mutableStateOf<Contact?>(null)
    val bestEvent = mutableStateOf<CalendarEvent?>(null)

    /**
     * Parent of every child coroutine for the current query. Cancelling it also stops the
     * collectLatest collectors, which would otherwise keep running indefinitely.
     */
    private var searchJob: Job? = null

    /**
     * Forced because searchQuery already starts as "", so an unforced call would return early and
     * the grid would stay empty.
     */
    init {
        search("", true)
    }

    /**
     * A candidate whose launch or open returns false falls through to the next one. onAppLaunched
     * runs only on success, and only when the context resolves to a SharedLauncherActivity.
     */
    fun launchBestMatchOrAction(context: Context) {
        bestApp.value?.let {
            if (it.launch(context)) {
                (context.findActivity() as? SharedLauncherActivity)?.onAppLaunched()
                return
            }
        }
        bestContact.value?.let {
            if (it.open(context)) {
                (context.findActivity() as? SharedLauncherActivity)?.onAppLaunched()
                return
            }
        }
        bestEvent.value?.let {
            if (it.open(context)) {
                (context.findActivity() as? SharedLauncherActivity)?.onAppLaunched()
                return
            }
        }
        // With no best match and no actions, Enter does nothing.
        val action = actionResults.firstOrNull() ?: return
        if (action.start(context)) {
            (context.findActivity() as? SharedLauncherActivity)?.onAppLaunched()
        }
    }

    fun search(query: String, force: Boolean = false) {
        // Typing "ab", then sending "ab" again without force, is a no-op.
        if (searchQuery.value == query && !force) return

        searchQuery.value = query
        isSearchEmpty.value = query.isEmpty()

        try {
            // Stops the previous query's collectors and any pending Wikipedia delay, so stale
            // results cannot overwrite the new ones.
            searchJob?.cancel()
        } catch (_: CancellationException) {}

        // The children run concurrently, and each one writes only its own list and best field.
        searchJob = viewModelScope.launch {
            if (query.isEmpty()) {
                // An empty query never offers anything for Enter: no best match, no action.
                bestApp.value = null
                bestContact.value = null
                bestEvent.value = null
                actionResults.clear()
                launch {
                    // Keeps refilling the grid on every new app list until the next search cancels
                    // it.
                    appSource.apps.collectLatest { apps ->
                        updateItems(appResults, apps.visibleInGrid())
                    }
                }
            } else {
                launch {
                    appSource.apps.collectLatest { apps ->
                        val matched = AppMatcher.rank(apps.visibleInSearch(), query)
                        updateItems(appResults, matched)
                        // launchOnEnter is read on each emission, so toggling it takes effect on
                        // the next app update.
                        bestApp.value = if (launchOnEnter.value) matched.firstOrNull() else null
                    }
                }
                launch {
                    contactSource.contacts.collectLatest { contacts ->
                        val matched = ContactMatcher.rank(contacts, query)
                        updateItems(contactResults, matched)
                        bestContact.value = if (launchOnEnter.value) matched.firstOrNull() else null
                    }
                }
                launch {
                    // A one-shot lookup with no collector, so calendar changes made during the
                    // query are not picked up.
                    val matched = calendarSource.search(query)
                    updateItems(calendarResults, matched)
                    bestEvent.value = if (launchOnEnter.value) matched.firstOrNull() else null
                }
                launch { updateItems(websiteResults, listOfNotNull(Websites.parse(query))) }
                launch {
                    // Evaluation runs on the Default dispatcher, and the list is updated after it
                    // returns to viewModelScope's dispatcher.
                    updateItems(
                        calculatorResults,
                        withContext(Dispatchers.Default) { listOfNotNull(Calculator.evaluate(query)) }
                    )
                }
                launch {
                    updateItems(conversionResults, listOfNotNull(Units.convert(appContext, query)))
                }
                // Read once when the query starts. A change to this setting applies from the next
                // search, and with the network off, earlier results are cleared.
                if (networkAllowed.value) {
                    launch {
                        // Wait before querying the network so that quick typing cancels it first.
                        delay(350)
                        updateItems(wikipediaResults, listOfNotNull(WikipediaSource.search(query)))
                    }
                } else {
                    wikipediaResults.clear()
                }
                launch {
                    // Suspends until the settings store emits, then uses that snapshot for the web
                    // search URL and search app package.
                    val settings = this@SearchVM.settings.data.first()
                    updateItems(
                        actionResults,
                        SearchActions.of(
                            query,
                            appContext.getString(R.string.action_web_search),
                            appContext.getString(R.string.action_call),
                            settings.webSearchUrl,
                            settings.searchAppPackage
                        )
                    )
                }
            }
        }
    }

    /**
     * Replaces the list's contents. A null items value leaves the list empty.
     */
    fun <T> updateItems(list: SnapshotStateList<T>, items: List<T>?) {
        list.clear()
        list.addAll(items.orEmpty())
    }
}
