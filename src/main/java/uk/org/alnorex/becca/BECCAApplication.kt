/*
 * Sets up app-wide analytics. It opens the preferences file and the Mixpanel client in onCreate,
 * then listens to both process lifecycle and per-activity callbacks. A user id saved in
 * preferences by identifyUser decides whether an "App opened" event is sent when the process comes
 * to the foreground. Queued events are flushed each time any activity is destroyed.
 */
package uk.org.alnorex.becca

import android.app.Activity
import android.app.Application
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import com.google.firebase.iid.FirebaseInstanceId
import com.mixpanel.android.mpmetrics.MixpanelAPI
import org.json.JSONArray

class BECCAApplication : Application(), LifecycleObserver, Application.ActivityLifecycleCallbacks {

    /**
     * This is null until onCreate runs. identifyUser and trackAppOpens dereference it with !!, so
     * they must not be called earlier.
     */
    var prefs: SharedPreferences? = null

    private val AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY"
    val PREFS_FILENAME = "uk.org.alnorex.becca.prefs"

    private var mixpanel: MixpanelAPI? = null
    val MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN"

    val UID = "UID"

    override public fun onCreate() {
        super.onCreate()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE)

        mixpanel = MixpanelAPI.getInstance(this, MIXPANEL_TOKEN)

        registerActivityLifecycleCallbacks(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        Log.d("Application", "App in background")
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        Log.d("Application", "App in foreground")
        // This runs on each process-level start, not per activity.
        trackAppOpens()
    }

    override fun onActivityPaused(activity: Activity) {
        Log.d("Application", "onActivityPaused")
    }

    override fun onActivityResumed(activity: Activity) {
        Log.d("Application", "onActivityResumed")
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d("Application", "onActivityStarted")
    }

    override fun onActivityDestroyed(activity: Activity) {
        Log.d("Application", "onActivityDestroyed")
        // Events are flushed on every activity destroy, including a finish from SupportActivity
        // routing.
        flushMixPanel()
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        Log.d("Application", "onActivitySaveInstanceState")
    }

    override fun onActivityStopped(activity: Activity) {
        Log.d("Application", "onActivityStopped")
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        Log.d("Application", "onActivityCreated")
    }

    /**
     * Double quotes are stripped first, so "\"u1\"" is stored and identified as u1.
     */
    fun identifyUser(uid: String) {
        val uid = uid.replace("\"", "")
        var editor = prefs!!.edit()
        var existinguid = prefs!!.getString(UID, null)

        // If the stored user id differs, identify the user with MixPanel
        // and fire off an "App opened" event.

        val devices = JSONArray(arrayOf(FirebaseInstanceId.getInstance().token))

        // Identify runs only when the id is new or has changed, and then fires one "App opened"
        // event. Calling again with the same id skips this block.
        if (existinguid == null || existinguid != uid) {
            mixpanel?.identify(uid)
            mixpanel?.people?.identify(uid)
            editor.putString(UID, uid)
            sendMixpanelAppOpenEvent()
        }

        Log.d("PUSH", "setting android devices to " + devices.toString())
        // The current push token is merged into the device list on every call, whether or not the
        // id changed. setOnce only writes properties that are not already set.
        mixpanel?.people?.union("\$android_devices", devices)
        mixpanel?.people?.setOnce("PNT", FirebaseInstanceId.getInstance().token)
        mixpanel?.people?.setOnce("Devices Debug", "setting android devices to " + devices.toString())

        // The new id, if any, is saved only here, after the Mixpanel calls.
        editor.apply()
    }

    fun flushMixPanel() {
        Log.d("APPLICATION", "flush mixpanel")
        mixpanel?.flush()
    }

    private fun trackAppOpens() {
        var existinguid = prefs!!.getString(UID, null)

        // No event is sent until some user id has been stored by identifyUser.
        if (existinguid != null) {
            sendMixpanelAppOpenEvent()
        }
    }

    private fun sendMixpanelAppOpenEvent() {
        mixpanel?.track("App opened")
    }
}
