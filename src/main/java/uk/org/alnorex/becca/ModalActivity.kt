/*
 * Shows a single web page, passed in as the "intentUrl" extra, on the shared default
 * TurbolinksSession, with an Up button that closes it. Links it proposes are routed like the main
 * screen's. It also handles share links and has no tab, detail or terms/privacy handling, so those
 * pages open in place. The session stays bound to this activity until another one binds it again.
 */
package uk.org.alnorex.becca

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.basecamp.turbolinks.TurbolinksAdapter
import com.basecamp.turbolinks.TurbolinksSession
import com.basecamp.turbolinks.TurbolinksView

class ModalActivity : AppCompatActivity(), TurbolinksAdapter {
    private val INTENT_URL = "intentUrl"
    private var turbolinksView: TurbolinksView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_modal)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("BECCA")

        val session = TurbolinksSession.getDefault(this)
        session.webView.settings.userAgentString = "becca_android"

        this.turbolinksView = findViewById<TurbolinksView>(R.id.turbolinks_view)
        // If the extra is missing, url is null and that is what gets visited.
        var url = intent.getStringExtra(INTENT_URL)
        TurbolinksSession.getDefault(this)
                .activity(this)
                .adapter(this)
                .view(turbolinksView)
                .visit(url)
    }

    override fun visitProposedToLocationWithAction(location: String, action: String?) {
        Log.d("TURBOLINKS", "visitProposedToLocationWithAction " + location + " " + action)
        // An intent: URI is parsed only to read its "url" and "subject" extras into a plain-text
        // share chooser. A missing subject makes the title "Share: null".
        if(location.startsWith("intent:")) {
            val intent: Intent = Intent.parseUri(location, Intent.URI_INTENT_SCHEME)
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("url"))
            }
            startActivity(Intent.createChooser(shareIntent, "Share: " + intent.getStringExtra("subject")))

        } else if (location.contains("/link") || location.contains("/analytics_redirect")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location))
            startActivity(intent)
        } else if(location.contains("^tel:".toRegex())) {
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)) {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse(location))
                startActivity(intent)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 42)
            }
        } else if(location.contains("^https://(www|forum).(first-charity|second-charity).example".toRegex())) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location))
            startActivity(intent)
        } else {
            // All other links, including detail, terms and privacy pages, load inside this modal.
            TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location)
        }
    }

    override fun onPageFinished() {}

    override fun onReceivedError(errorCode: Int) {}

    override fun pageInvalidated() {}

    override fun requestFailedWithStatusCode(statusCode: Int) {}

    override fun visitCompleted() {}

    override fun onSupportNavigateUp(): Boolean {
        // Finishing returns to the previous activity, which re-binds the shared session on
        // restart.
        finish()
        return false
    }

}
