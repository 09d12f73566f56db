/*
 * Checks that the launch activity runs under BECCAApplication with a hidden bar, the becca_android
 * user agent and the host root loaded. It also checks how the Welcome page routes proposed links:
 * /terms goes to SupportActivity, /daily goes to AppActivity, and other URLs load in place, with
 * Up going back in the WebView.
 */
package uk.org.alnorex.becca

import android.support.v7.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
class WelcomeActivityTest {
    @Test
    fun launcherStartsWelcomeOnHost() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Class.forName gives Class<*>, and buildActivity needs an activity class, hence the
        // unchecked cast.
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        assertSame(BECCAApplication::class.java, activity.application.javaClass)
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals("becca_android", Page.webView.settings.userAgentString)
        assertEquals(HOST, Page.loadedUrl)
        // The shared WebView must be attached to this activity's turbolinks_view.
        assertSame(activity.findViewById(R.id.turbolinks_view), Page.webView.parent)
    }

    @Test
    fun proposedUrlsRouteByDailyAndTermsElseLoadInPlace() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        Page.followLink("$HOST/signup")
        assertEquals("$HOST/signup", Page.loadedUrl)
        // With back history reported, Up calls goBack once.
        shadowOf(Page.webView).setCanGoBack(true)
        activity.onSupportNavigateUp()
        assertEquals(1, shadowOf(Page.webView).goBackInvocations)

        Page.followLink("$HOST/terms")
        val support = shadowOf(activity).nextStartedActivity
        assertEquals(SupportActivity::class.java.name, support.component!!.className)
        assertEquals("$HOST/terms", support.getStringExtra("intentUrl"))
        // The return URL is the last page loaded, /signup, and the context names WelcomeActivity,
        // so Up in SupportActivity comes back here.
        assertEquals("$HOST/signup", support.getStringExtra("intentReturnUrl"))
        assertEquals("WelcomeActivity", support.getStringExtra("intentActivityContext"))
        assertTrue(activity.isFinishing)

        // A fresh WelcomeActivity is built, since the first one is finishing after the /terms
        // hand-off.
        val next = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        Page.followLink("$HOST/daily")
        assertEquals(AppActivity::class.java.name, shadowOf(next).nextStartedActivity.component!!.className)
        assertTrue(next.isFinishing)
    }
}
