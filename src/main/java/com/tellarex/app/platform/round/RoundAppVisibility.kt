/*
 * Counts the started activities of one application through lifecycle callbacks, so isVisible
 * reports whether any of them is on screen. register has to run before isVisible means anything.
 * The field is only read and written inside synchronized methods on the object.
 */
package com.tellarex.app.platform.round

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Whether any of the app's activities is started, that is, visible to the player. */
internal object RoundAppVisibility {
    private var application: Application? = null
    private var started = 0

    /** Starts tracking [application]'s activities; registering the same application again does nothing. */
    @Synchronized
    fun register(application: Application) {
        if (this.application === application) return
        this.application = application
        started = 0
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) = count(+1)
            override fun onActivityStopped(activity: Activity) = count(-1)
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    @Synchronized
    private fun count(step: Int) {
        // The count is clamped at zero, so a stop without a matching start, such as one for an
        // activity started before registration, can't leave it negative.
        started = (started + step).coerceAtLeast(0)
    }

    @Synchronized
    fun isVisible(): Boolean = started > 0
}
