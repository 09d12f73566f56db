/*
 * Drives AppActivity through the shared session's one WebView: tab selection, Up navigation, app
 * links, routing of followed links to other activities or intents, and return from a modal.
 * Page.loadedUrl is the last URL loaded into that WebView, so each assertion reads whatever the
 * latest visit loaded, whichever activity made it.
 */
package uk.org.alnorex.becca

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.ActionBar
import android.webkit.WebSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.org.alnorex.becca.Page.HOST

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun start(intent: Intent = Intent(app, AppActivity::class.java)) =
        Robolectric.buildActivity(AppActivity::class.java, intent).setup()

    /**
     * Named infix functions bind tighter than !=, so this is (displayOptions and
     * DISPLAY_HOME_AS_UP) != 0, true only while the Up arrow flag is set.
     */
    private fun AppActivity.upShown() = supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0

    @Test
    fun tabsLoadTheirSectionsAndUpReturnsToTheTabRoot() {
        val activity = start().get()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
        for ((item, section, title) in listOf(
            Triple(R.id.navigation_categories, "/categories", "CATEGORIES"),
            Triple(R.id.navigation_favourites, "/favourites", "YOUR FAVOURITES"),
            Triple(R.id.navigation_home, "/daily", "YOUR BECCA FEED"),
            Triple(R.id.navigation_more, "/menu", "BECCA"))) {
            navigation.selectedItemId = item
            assertEquals(HOST + section, Page.loadedUrl)
            assertEquals(title, activity.supportActionBar!!.title)
        }

        // The loop ends on the More tab, so this link is followed from /menu, and Up below should
        // return there.
        Page.followLink("$HOST/menu/account")
        assertEquals("$HOST/menu/account", Page.loadedUrl)
        assertTrue(activity.upShown())
        // Once the page finishes, the bar title becomes the page URL in place of the tab's name.
        Page.finish()
        assertEquals("$HOST/menu/account", activity.supportActionBar!!.title)

        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertEquals("$HOST/menu", Page.loadedUrl)
        assertTrue(!activity.upShown())
    }

    @Test
    fun appLinksOpenOnlyUrlsOfHost() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$HOST/detail-free/page"))
        // The manifest must route VIEW links on HOST to AppActivity; otherwise resolveActivity
        // returns null and the !! fails.
        assertEquals(AppActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        start(link)
        assertEquals("$HOST/detail-free/page", Page.loadedUrl)
        start(Intent(Intent.ACTION_MAIN).setClass(app, AppActivity::class.java))
        assertEquals("$HOST/daily", Page.loadedUrl)

        // A link on another host must not load, so /daily, loaded by the previous start, stays the
        // last URL loaded.
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/page")))
        assertEquals("$HOST/daily", Page.loadedUrl)
    }

    @Test
    fun followedLinksRouteAsWritten() {
        val activity = start().get()
        // Proposes a link as the page would, then takes the intent the activity started for it;
        // nextStartedActivity removes that intent, so each call sees only its own.
        val started = { url: String -> Page.followLink(url); shadowOf(activity).nextStartedActivity }
        for (url in listOf("$HOST/link/42", "$HOST/analytics_redirect?to=x", "https://forum.second-charity.example/t")) {
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), started(url).let { it.action to it.data })
        }
        // Without CALL_PHONE, the tel link first starts the platform's permission request; once
        // the permission is granted, it dials directly with ACTION_CALL.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started("tel:0123").action)
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        assertEquals(Intent.ACTION_CALL to Uri.parse("tel:0123"), started("tel:0123").let { it.action to it.data })

        val modal = started("$HOST/detail?id=1")
        assertEquals(ModalActivity::class.java.name to "$HOST/detail?id=1", modal.component!!.className to modal.getStringExtra("intentUrl"))
        // "&&" binds tighter than "||": a terms page behind /analytics_redirect opens in SupportActivity
        val support = started("$HOST/analytics_redirect?to=terms")
        assertEquals(SupportActivity::class.java.name, support.component!!.className)
        assertEquals("$HOST/analytics_redirect?to=terms", support.getStringExtra("intentUrl"))
        // The return URL is the page shown when the link was followed: /daily from start, since
        // routed links load nothing.
        assertEquals("$HOST/daily", support.getStringExtra("intentReturnUrl"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backFromModalRevisitsLocationFromCache() {
        val controller = start()
        Page.followLink("$HOST/categories/7")
        Page.followLink("$HOST/detail?id=1")
        val modal = Robolectric.buildActivity(ModalActivity::class.java, shadowOf(controller.get()).nextStartedActivity).setup()
        // The tab activity is stopped while the modal is on top, and the modal's own visit has
        // moved the shared WebView into the modal's view.
        controller.pause().stop()
        modal.get().onSupportNavigateUp()
        modal.pause().stop().destroy()
        controller.restart()

        assertEquals("$HOST/categories/7", Page.loadedUrl)
        // The visit after returning must read from cache; the session clears its cache flag after
        // one visit, so the flag covers only that load.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, Page.webView.settings.cacheMode)
        assertSame(controller.get().findViewById(R.id.turbolinks_view), Page.webView.parent)
    }
}
