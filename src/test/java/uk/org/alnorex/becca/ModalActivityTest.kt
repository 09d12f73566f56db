/*
 * Checks ModalActivity opened with a detail URL. It loads that URL under a BECCA title with Up
 * shown, turns intent share links into a chooser, and hands other links and tel links out. It also
 * loads detail links in place and finishes on Up.
 */
package uk.org.alnorex.becca

import android.content.Intent
import android.net.Uri
import android.support.v7.app.ActionBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.org.alnorex.becca.Page.HOST

@RunWith(RobolectricTestRunner::class)
class ModalActivityTest {
    @Test
    fun modalSharesIntentLinksRoutesOthersAndUpFinishes() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ModalActivity::class.java).putExtra("intentUrl", "$HOST/detail?id=1")
        val activity = Robolectric.buildActivity(ModalActivity::class.java, intent).setup().get()
        assertEquals("$HOST/detail?id=1", Page.loadedUrl)
        assertEquals("BECCA", activity.supportActionBar!!.title)
        assertTrue(activity.supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        val started = { url: String -> Page.followLink(url); shadowOf(activity).nextStartedActivity }

        // The S.url and S.subject extras become the chooser: the title is "Share: Tea" and the
        // shared text is $HOST/detail?id=1, with %3F and %3D decoded.
        val chooser = started("intent://share#Intent;S.url=$HOST/detail%3Fid%3D1;S.subject=Tea;end")
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Share: Tea", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("$HOST/detail?id=1", share.getStringExtra(Intent.EXTRA_TEXT))

        // A HOST link and another site's page both go out as VIEW intents.
        for (url in listOf("$HOST/link/42", "https://www.first-charity.example/give")) {
            assertEquals(Intent.ACTION_VIEW to Uri.parse(url), started(url).let { it.action to it.data })
        }
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", started("tel:0123").action)
        // AppActivity opens detail links in a new ModalActivity, but the modal loads them itself.
        Page.followLink("$HOST/detail?id=2")
        assertEquals("$HOST/detail?id=2", Page.loadedUrl)

        activity.onSupportNavigateUp()
        assertTrue(activity.isFinishing)
    }
}
