/*
 * Hosts a web app inside a bottom-navigation screen and decides, for every link the page proposes,
 * whether to show it in place, hand it to another app, dial it, or open ModalActivity or
 * SupportActivity. onCreate picks the first URL from an incoming VIEW link, from a return URL
 * passed back in, or else the daily feed. Tab taps and the Up button send fixed section URLs
 * through the same visitProposedToLocationWithAction routing as page links. The shared default
 * TurbolinksSession is re-bound to this activity before each visit, and onRestart does this again
 * with the last location.
 */
package uk.org.alnorex.becca

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.basecamp.turbolinks.TurbolinksAdapter
import com.basecamp.turbolinks.TurbolinksSession
import com.basecamp.turbolinks.TurbolinksView

class AppActivity : AppCompatActivity(), TurbolinksAdapter {
    private val HOST: String = "https://app.example"
    private var turbolinksView: TurbolinksView? = null
    /**
     * Last URL shown in this activity. Only in-app visits and onCreate set it, and onRestart
     * reopens it.
     */
    private var location: String? = null
    /**
     * Root URL of the selected tab. Tab taps set it, and the Up button returns to it.
     */
    private var section = "${HOST}/daily"

    private val INTENT_URL = "intentUrl"
    private val INTENT_RETURN_URL = "intentReturnUrl"

    /**
     * Each tab sets section, hides Up, routes its URL with action "replace" so Up stays off, and
     * sets a fixed title, which visitCompleted later replaces with the page title. Returning false
     * for an unknown id leaves the item unselected.
     */
    private val mOnNavigationItemSelectedListener: BottomNavigationView.OnNavigationItemSelectedListener = object: BottomNavigationView.OnNavigationItemSelectedListener {

            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.navigation_home -> {
                        section = "${HOST}/daily"
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        visitProposedToLocationWithAction(section, "replace")
                        supportActionBar?.setTitle("YOUR BECCA FEED")
                        return true
                    }

                    R.id.navigation_categories -> {
                        section = "${HOST}/categories"
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        visitProposedToLocationWithAction(section, "replace")
                        supportActionBar?.setTitle("CATEGORIES")
                        return true
                    }

                    R.id.navigation_favourites -> {
                        section = "${HOST}/favourites"
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        visitProposedToLocationWithAction(section, "replace")
                        supportActionBar?.setTitle("YOUR FAVOURITES")
                        return true
                    }

                    R.id.navigation_more -> {
                        section = "${HOST}/menu"
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                        visitProposedToLocationWithAction(section, "replace")
                        supportActionBar?.setTitle("BECCA")
                        return true
                    }

                }
                return false
            }

        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navigation: BottomNavigationView = findViewById(R.id.navigation)

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.setTitle("YOUR BECCA FEED")

        val session = TurbolinksSession.getDefault(this)
        // The web view is given a fixed user agent before the first visit.
        session.webView.settings.userAgentString = "becca_android"

        this.turbolinksView = findViewById<TurbolinksView>(R.id.turbolinks_view)

        // Intent filter for App links
        // The else branch runs only for intents with no action, such as an explicit intent
        // carrying INTENT_RETURN_URL.
        if (intent.action != null) {
            val action: String? = intent.action
            val data: Uri? = intent.data

            Log.d("APPLINK:", action.toString())
            Log.d("APPLINK:", data.toString())

            // Only a VIEW URL whose scheme and host both match HOST is opened as given; port and
            // path are not checked, and any other URL or action opens the daily feed.
            location = if (Intent.ACTION_VIEW == action && isAppUrl(data)) data.toString() else "${HOST}/daily"
        }
        else{
            Log.d("APPLINK:", "No app link intent")
            location = "${HOST}/daily"

            // This intent has no action and carries a return URL. The More tab is selected, and
            // the page that was showing before terms or privacy opened is loaded again.
            if(intent.getStringExtra(INTENT_RETURN_URL) != null) {
                navigation.selectedItemId = R.id.navigation_more
                location = intent.getStringExtra(INTENT_RETURN_URL)
            }
        }
        // The default session is shared with ModalActivity, so activity, adapter and view are
        // bound to this instance before visiting.
        TurbolinksSession.getDefault(this).activity(this).adapter(this).view(this.turbolinksView).visit(location)
    }

    /**
     * Only scheme and host are compared, ignoring case, with the host taken from HOST. A null uri,
     * or one with a missing scheme or host, gives false.
     */
    private fun isAppUrl(uri: Uri?): Boolean {
        val base = Uri.parse(HOST)
        return uri != null &&
                uri.scheme.equals(base.scheme, ignoreCase = true) &&
                uri.host.equals(base.host, ignoreCase = true)
    }

    override fun onPageFinished() {
        Log.d("TURBOLINKS", "onPageFinished")
    }

    override fun pageInvalidated() {
        Log.d("TURBOLINKS", "pageInvalidated")
    }

    override fun onReceivedError(errorCode: Int) {
        Log.d("TURBOLINKS", "onReceivedError " + errorCode)
    }

    override fun visitCompleted() {
        Log.d("TURBOLINKS", "AppActivity: visitCompleted")
        // The action-bar title becomes the loaded page's title after each completed visit.
        supportActionBar?.setTitle(TurbolinksSession.getDefault(this).webView.title)
    }

    override fun requestFailedWithStatusCode(statusCode: Int) {
        Log.d("TURBOLINKS", "requestFailedWithStatusCode " + statusCode)
    }

    /**
     * The branches are checked in order and the first match wins. For example, a tel: link
     * containing "terms" dials rather than opening SupportActivity.
     */
    override fun visitProposedToLocationWithAction(location: String?, action: String?) {
        Log.d("TURBOLINKS", "visitProposedToLocationWithAction " + location + " " + action)
        // Because && binds tighter than ||, any "/link" URL opens externally. An
        // "/analytics_redirect" URL opens externally only when it mentions neither "terms" nor
        // "privacy".
        if (location != null && (location.contains("/link") || location.contains("/analytics_redirect") && !(location.contains("terms") || location.contains("privacy")))) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location))
            startActivity(intent)
        } else if(location != null && location.contains("^tel:".toRegex())) {
            // Without CALL_PHONE permission, the permission is requested and nothing is dialled
            // for this link.
            if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)) {
                val intent = Intent(Intent.ACTION_CALL, Uri.parse(location))
                startActivity(intent)
            } else {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), 42)
            }
        } else if(location != null && location.contains("^https://(www|forum).(first-charity|second-charity).example".toRegex())) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location))
            startActivity(intent)
        } else if(location != null && location.contains("/detail?.*".toRegex())) {
            var intent = Intent(this, ModalActivity::class.java)
            intent.putExtra(INTENT_URL, location)
            startActivity(intent)
        } else if(location != null && (location.contains("terms") || location.contains("privacy"))) {
            // SupportActivity gets the URL of the page now showing as its return URL. This
            // activity then finishes, so coming back goes through the return-URL path in onCreate.
            var intent = Intent(this, SupportActivity::class.java)
            intent.putExtra(INTENT_URL, location)
            intent.putExtra(INTENT_RETURN_URL, TurbolinksSession.getDefault(this).webView.url)
            startActivity(intent)
            finish()
        } else {
            // This is an ordinary in-app visit. Only an "advance" action shows Up, which leads
            // back to section.
            this.location = location

            if (action == "advance") {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }

            TurbolinksSession.getDefault(this).activity(this).adapter(this).view(turbolinksView).visit(location)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up hides itself and reloads the current tab's root through the normal routing.
            android.R.id.home -> {
                    supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    visitProposedToLocationWithAction(section, "replace")
                    true
                }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * When coming back from another activity, the shared session is re-bound to this one. The last
     * location is then revisited from its cached snapshot.
     */
    override fun onRestart() {
        super.onRestart()
        TurbolinksSession.getDefault(this)
            .activity(this)
            .adapter(this)
            .restoreWithCachedSnapshot(true)
            .view(turbolinksView)
            .visit(location)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No menu items are added; returning true still lets the menu be shown.
        return true
    }
}
