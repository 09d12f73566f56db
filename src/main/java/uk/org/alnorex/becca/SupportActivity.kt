/*
 * Shows one page in the Turbolinks web view, starting from the URL in the "intentUrl" extra, and
 * loads any further link taps in the same view. The action bar stays hidden until a visit
 * completes, then appears with the page title. Navigating up starts the screen named by the
 * context extra and passes the return URL back unchanged, then finishes.
 */
package uk.org.alnorex.becca

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.basecamp.turbolinks.TurbolinksAdapter
import com.basecamp.turbolinks.TurbolinksSession
import com.basecamp.turbolinks.TurbolinksView

class SupportActivity : AppCompatActivity(), TurbolinksAdapter {
    private var turbolinksView: TurbolinksView? = null

    /**
     * These three extra keys use the same strings WelcomeActivity writes when it launches this
     * activity.
     */
    private val INTENT_URL = "intentUrl"
    private val INTENT_RETURN_URL = "intentReturnUrl"
    private val INTENT_ACTIVITY_CONTEXT = "intentActivityContext"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support)
        supportActionBar?.hide()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The user agent is set before the first visit, so the server sees it on the very first
        // request.
        TurbolinksSession.getDefault(this).webView.settings.userAgentString = "becca_android"
        turbolinksView = findViewById(R.id.turbolinks_view)
        val url = intent.getStringExtra(INTENT_URL)

        // Registering this activity as adapter routes the session's page callbacks to the methods
        // below.
        TurbolinksSession.getDefault(this)
                .activity(this)
                .adapter(this)
                .view(turbolinksView)
                .visit(url)
    }

    override fun pageInvalidated() { }

    override fun requestFailedWithStatusCode(statusCode: Int) { }

    override fun onPageFinished() {
        Log.d("TURBOLINKS", "SupportActivity: onPageFinished")
    }

    override fun onReceivedError(errorCode: Int) { }

    /**
     * The title is read only after the visit completes, so it is the loaded page's title and not
     * the previous one.
     */
    override fun visitCompleted() {
        Log.d("TURBOLINKS", "SupportActivity: visitCompleted")
        supportActionBar?.show()
        supportActionBar?.setTitle(TurbolinksSession.getDefault(this).webView.title)
    }

    /**
     * Every proposed location is loaded in place, whatever the action, so links from this page
     * stay in this activity.
     */
    override fun visitProposedToLocationWithAction(location: String,
                                                   action: String?) {
        Log.d("TURBOLINKS", "visitProposedToLocationWithAction " + location + " " + action)
        TurbolinksSession.getDefault(this)
                .activity(this)
                .adapter(this)
                .view(turbolinksView)
                .visit(location)
    }

    override fun onSupportNavigateUp(): Boolean {
        val intent: Intent
        // Any other value, including a missing extra, sends the user to AppActivity.
        if (getIntent().getStringExtra(INTENT_ACTIVITY_CONTEXT) == "WelcomeActivity") {
            intent = Intent(this, WelcomeActivity::class.java)
        } else {
            intent = Intent(this, AppActivity::class.java)
        }
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
        // WelcomeActivity reads this extra in onCreate, so it reopens on the page it showed before
        // it launched this activity.
        intent.putExtra(INTENT_RETURN_URL, getIntent().getStringExtra(INTENT_RETURN_URL))
        startActivity(intent)
        finish()
        return false
    }
}
