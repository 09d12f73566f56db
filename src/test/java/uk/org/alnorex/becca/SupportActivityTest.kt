/*
 * Checks where SupportActivity returns on Up: the intentActivityContext extra chooses either
 * WelcomeActivity or the More tab of AppActivity, and either one loads intentReturnUrl. It also
 * checks that the bar stays hidden until the page finishes and then shows the page URL.
 */
package uk.org.alnorex.becca

import android.support.design.widget.BottomNavigationView
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.org.alnorex.becca.Page.HOST

@RunWith(RobolectricTestRunner::class)
class SupportActivityTest {
    /**
     * Every test opens /terms with /welcome/2 as the return URL; only the context extra varies.
     */
    private fun start(context: String?) = Robolectric.buildActivity(SupportActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), SupportActivity::class.java)
            .putExtra("intentUrl", "$HOST/terms")
            .putExtra("intentReturnUrl", "$HOST/welcome/2")
            .putExtra("intentActivityContext", context)).setup().get()

    @Test
    fun barShowsPageTitleOnceLoadedAndUpReturnsToWelcome() {
        val activity = start("WelcomeActivity")
        assertEquals("$HOST/terms", Page.loadedUrl)
        assertFalse(activity.supportActionBar!!.isShowing)
        Page.finish()
        assertTrue(activity.supportActionBar!!.isShowing)
        assertEquals("$HOST/terms", activity.supportActionBar!!.title)
        // A followed link loads in this activity's WebView.
        Page.followLink("$HOST/privacy")
        assertEquals("$HOST/privacy", Page.loadedUrl)

        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
        val welcome = shadowOf(activity).nextStartedActivity
        assertEquals(WelcomeActivity::class.java.name, welcome.component!!.className)
        // The return URL travels in the Welcome intent: building WelcomeActivity from it loads
        // /welcome/2, not the Welcome root.
        Robolectric.buildActivity(WelcomeActivity::class.java, welcome).setup()
        assertEquals("$HOST/welcome/2", Page.loadedUrl)
    }

    @Test
    fun upFromOtherContextReturnsToMoreTab() {
        val activity = start(null)
        activity.onSupportNavigateUp()
        val back = shadowOf(activity).nextStartedActivity
        assertEquals(AppActivity::class.java.name, back.component!!.className)
        val app = Robolectric.buildActivity(AppActivity::class.java, back).setup().get()
        // With no Welcome context, Up lands on the More tab, yet the page loaded is the return URL
        // rather than /menu.
        assertEquals(R.id.navigation_more, app.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals("$HOST/welcome/2", Page.loadedUrl)
    }
}
