/*
 * Checks that the Welcome page's user id is stored and sent to Mixpanel, as read back through the
 * WebView's JavaScript callback after each page finish. The MixpanelServer rule records what the
 * app sends, and the engage records must carry the FirebaseInstanceId token.
 */
package uk.org.alnorex.becca

import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A finished Welcome page identifies its user. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule
    val mixpanel = MixpanelServer()

    @Test
    fun welcomePageIdentifiesUserOncePerNewId() {
        val app = RuntimeEnvironment.getApplication() as BECCAApplication
        Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        // Finishing the page makes the app evaluate JavaScript, and the lambda answers that call
        // with the JSON text given: "\"u-1\"" is a quoted string, and "null" is JSON null.
        val pageReturnsUid = { uid: String ->
            Page.finish()
            shadowOf(Page.webView).lastEvaluatedJavascriptCallback.onReceiveValue(uid)
        }
        pageReturnsUid("\"u-1\"")
        assertEquals("u-1", app.prefs!!.getString(app.UID, null))
        pageReturnsUid("\"u-1\"")
        pageReturnsUid("\"u-2\"")
        pageReturnsUid("null")
        assertEquals("u-2", app.prefs!!.getString(app.UID, null))
        app.flushMixPanel()

        val token = FirebaseInstanceId.getInstance().token
        val people = mixpanel.awaitSent("/engage", "PNT")
        assertTrue(people.any { it.contains("\"\$distinct_id\":\"u-2\"") && it.contains("\"\$union\":{\"\$android_devices\":[\"$token\"]}") })
        assertTrue(people.any { it.contains("\"\$set_once\":{\"PNT\":\"$token\"}") })
        // Only u-1 and u-2 are new ids; the repeated u-1 and the null answer add no App opened
        // event, so two are expected.
        assertEquals(2, mixpanel.appOpens())
    }
}
