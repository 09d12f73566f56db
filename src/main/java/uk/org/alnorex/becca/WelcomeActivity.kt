/*
 * Entry web screen that loads the host, or a return URL handed back from SupportActivity, in the
 * Turbolinks view. After each page finishes, it reads window.UID from the page and passes any set
 * value to the application to identify the user. Proposed visits are routed by URL. Locations
 * matching ".+/daily" open AppActivity. Those containing "terms" or "privacy" open
 * SupportActivity, with the current URL as the place to come back to. Anything else loads in
 * place. Both hand-offs finish this activity.
 */
package uk.org.alnorex.becca

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.webkit.ValueCallback
import com.basecamp.turbolinks.TurbolinksAdapter
import com.basecamp.turbolinks.TurbolinksSession
import com.basecamp.turbolinks.TurbolinksView

class WelcomeActivity : AppCompatActivity(), TurbolinksAdapter {
    /**
     * Start URL for the first visit; the location parameter of visitProposedToLocationWithAction
     * shadows it.
     */
    private var location: String? = null
    private val HOST = "https://app.example"
    private var turbolinksView: TurbolinksView? = null

    private val INTENT_URL = "intentUrl"
    private val INTENT_RETURN_URL = "intentReturnUrl"
    private val INTENT_ACTIVITY_CONTEXT = "intentActivityContext"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        setContentView(R.layout.activity_welcome)

        TurbolinksSession.getDefault(this).webView.settings.userAgentString = "becca_android"
        turbolinksView = findViewById(R.id.turbolinks_view)

        // HOST is the default. A non-null return URL from SupportActivity overrides it, so the
        // user lands back on the page they left.
        location = HOST
        if (intent.getStringExtra(INTENT_RETURN_URL) != null) {
          location = intent.getStringExtra(INTENT_RETURN_URL)
        }

        TurbolinksSession.getDefault(this)
                .activity(this)
                .adapter(this)
                .view(turbolinksView)
                .visit(location)
    }

    override fun pageInvalidated() { }

    override fun requestFailedWithStatusCode(statusCode: Int) { }

    /**
     * This runs after every page load, so the UID check repeats on each page visited.
     */
    override fun onPageFinished() {
        Log.d("TURBOLINKS", "WelcomeActivity: onPageFinished")
        // reads the UID exposed by the page's JavaScript, JSON-encoded: "null" when the page sets none
        TurbolinksSession.getDefault(this).webView.evaluateJavascript("javascript:window.UID", object : ValueCallback<String> {
            override fun onReceiveValue(UID: String) {
                // The cast assumes the app's Application class is BECCAApplication; any other
                // class throws ClassCastException here.
                val application = this@WelcomeActivity.getApplication() as BECCAApplication
                if (UID != "null") application.identifyUser(UID)
            }
        })
    }

    override fun onReceivedError(errorCode: Int) { }

    override fun visitCompleted() {
        Log.d("TURBOLINKS", "WelcomeActivity: visitCompleted")
    }

    override fun onSupportNavigateUp(): Boolean {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        // This steps back in the web view's own history before the default up handling runs.
        TurbolinksSession.getDefault(this).webView.goBack()
        return super.onSupportNavigateUp()
    }

    override fun visitProposedToLocationWithAction(location: String,
                                                   action: String?) {
        Log.d("TURBOLINKS", "visitProposedToLocationWithAction WelcomeActivity " + location + " " + action)
        if ( location.contains(".+/daily".toRegex()) ) {
            val intent = Intent(this, AppActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            startActivity(intent)
            finish()
        } else if (location.contains("terms") || location.contains("privacy")) {
            val intent = Intent(this, SupportActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            intent.putExtra(INTENT_URL, location)
            // The web view still holds the current page here, so that URL becomes the return point
            // SupportActivity hands back.
            intent.putExtra(INTENT_RETURN_URL, TurbolinksSession.getDefault(this).webView.url)
            // This tag makes SupportActivity's up navigation return here instead of to
            // AppActivity.
            intent.putExtra(INTENT_ACTIVITY_CONTEXT, "WelcomeActivity")
            startActivity(intent)
            finish()
        }else{
            TurbolinksSession.getDefault(this)
                    .activity(this)
                    .adapter(this)
                    .view(turbolinksView)
                    .visit(location)
        }
    }
}
