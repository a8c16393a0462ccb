/*
 * Checks the surface's plain rules without an activity: app keys parsing back into an AppEntry,
 * how SurfaceActions.resolve maps a swipe and the open panel to an action, when SearchBinding asks
 * for repair, PanelMotion's entry offsets, and SurfaceStore's transitions on provider release and
 * on arriving home. Most tests share one set of bindings.
 */
package eu.elderex.launcher.ui.launcher.surface

import eu.elderex.launcher.ui.launcher.apps.AppEntry
import eu.elderex.launcher.ui.launcher.apps.ncskAppFromKey
import eu.elderex.launcher.ui.settings.GestureAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the surface's jobs rest on. */
class SurfaceRulesTest {
    /**
     * Search on swipe down and Recents on swipe left; null leaves a gesture unbound, which
     * resolves to None.
     */
    private val bindings = GestureBindings(
        swipeUp = null, swipeDown = GestureAction.Search, swipeLeft = GestureAction.Recents,
        swipeRight = null, doubleTap = null, longPress = null, homeButton = null,
    )

    @Test
    fun appKeysParseBackIntoTheirApp() {
        // userSerial 10 must survive the round trip, so the key has to carry the user serial, not
        // just the package and activity.
        val work = AppEntry("com.example.maps", "com.example.maps.Main", "maps", userSerial = 10)
        assertEquals(work, ncskAppFromKey(work.key))
        // Without the ":activity" part, or with another scheme, the key parses to null.
        assertNull(ncskAppFromKey("app://com.example.maps"))
        assertNull(ncskAppFromKey("shortcut://com.example.maps:x"))
    }

    @Test
    fun swipesRunBindingsOnlyAtHome() {
        // A Search binding resolves to opening Spotlight, while Recents becomes a system action
        // for the accessibility service.
        assertEquals(SurfaceAction.Open(Panel.Spotlight), SurfaceActions.resolve(Swipe.Down, Panel.Home, bindings, false))
        assertEquals(SurfaceAction.System(SystemAction.Recents), SurfaceActions.resolve(Swipe.Left, Panel.Home, bindings, false))
        assertEquals(SurfaceAction.None, SurfaceActions.resolve(Swipe.Right, Panel.Home, bindings, false))
        // With a panel open a vertical swipe closes it and a horizontal one does nothing.
        assertEquals(SurfaceAction.Close, SurfaceActions.resolve(Swipe.Up, Panel.Spotlight, bindings, false))
        assertEquals(SurfaceAction.None, SurfaceActions.resolve(Swipe.Left, Panel.Spotlight, bindings, false))
    }

    @Test
    fun searchMustStayReachable() {
        // Search counts as reachable if either swipe down or the home button holds it; clearing
        // both is the only case here that needs repair.
        assertEquals(false, SearchBinding.needsRepair(bindings))
        assertEquals(true, SearchBinding.needsRepair(bindings.copy(swipeDown = null)))
        assertEquals(false, SearchBinding.needsRepair(bindings.copy(swipeDown = null, homeButton = GestureAction.Search)))
    }

    @Test
    fun panelsEnterFromTheSideTheFingerCameFrom() {
        assertEquals(PanelMotion.Kind.Slide, PanelMotion.kind(Panel.Feed(null)))
        // A left swipe brings the panel in from +width (the right edge) and a right swipe from
        // -width. Up comes from +height and down from -height, and a horizontal swipe has no
        // vertical offset.
        assertEquals(1080f, PanelMotion.entryOffsetX(Swipe.Left, 1080f))
        assertEquals(-1080f, PanelMotion.entryOffsetX(Swipe.Right, 1080f))
        assertEquals(2400f, PanelMotion.entryOffsetY(Swipe.Up, 2400f))
        assertEquals(-2400f, PanelMotion.entryOffsetY(Swipe.Down, 2400f))
        assertEquals(0f, PanelMotion.entryOffsetY(Swipe.Left, 2400f))
    }

    @Test
    fun providerReleaseKeepsOpenOrCloses() {
        val store = SurfaceStore(Panel.Feed(null))
        // The provider drags to 0.5 first, so the release decides between 1 and 0 from mid-way.
        store.providerDragged(0.5f)
        store.providerReleased(open = true)
        assertEquals(1f, store.state.target)
        assertEquals(false, store.state.closing)
        store.providerReleased(open = false)
        assertEquals(0f, store.state.target)
        assertEquals(true, store.state.closing)
    }

    @Test
    fun homeKeyResetsALaunchAndClosesOtherPanels() {
        val app = AppEntry("com.example.maps", "com.example.maps.Main", "maps")
        val launching = SurfaceStore(Panel.Launching(app))
        // A launch in progress is replaced by Home at once.
        launching.arriveHome()
        assertEquals(Panel.Home, launching.state.panel)

        val search = SurfaceStore(Panel.Spotlight)
        var homeButton = 0
        search.homeButton = { homeButton++ }
        // Another open panel is set closing rather than switched, and the home button binding is
        // not run while a panel is open.
        search.arriveHome()
        assertEquals(true, search.state.closing)
        assertEquals(0, homeButton)
    }
}
