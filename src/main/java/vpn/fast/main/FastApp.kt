/*
 * Application entry point: Core is initialised in every process, the rest only in the main one.
 * Lifecycle callbacks keep atyCount as started minus stopped activities, which isAppInBackground
 * reads, and record the last started and resumed activity. Coming back from the background
 * relaunches StartActivity as a hot start. WorkManager configuration and notification channel
 * updates are delegated to Core.
 */
package vpn.fast.main

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Process

import androidx.appcompat.app.AppCompatDelegate

import com.github.shadowsocks.Core

import vpn.fast.n.OkHttpUtils
import vpn.fast.p.MainActivity
import vpn.fast.p.StartActivity
import vpn.fast.utils.L

class FastApp : Application(), androidx.work.Configuration.Provider, Application.ActivityLifecycleCallbacks {

    companion object {


        /**
         * The cast requires Core.app to be this FastApp; in a process where the callbacks were
         * never registered, atyCount stays 0, so this returns true.
         */
        fun isAppInBackground(): Boolean {

            return (Core.app as FastApp).atyCount <= 0
        }
    }

    val pkgName = "free.fast.vpn.com"
    var topAty: Activity? = null
    var activeAty : Activity? = null

    var atyCount: Int = 0

    val core: Core
        get() = Core



    override fun onCreate() {
        super.onCreate()

        Core.init(this, MainActivity::class)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)


        initTask()
    }

    fun initTask() {
        // If no matching process is found the name is empty, which never equals pkgName, so
        // nothing below runs.
        val procName = currentProcessName(applicationContext)
        // only initialise in the main process
        if (procName == pkgName) {

            ADSrcManager.init()
            EventController.init()
            registerActivityLifecycleCallbacks(this)
            OkHttpUtils.init()
            postLaunchEvent()
        }
    }

    fun currentProcessName(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28 and up reads the name directly, while older versions scan running processes
            // for this pid.
            return Application.getProcessName()
        } else {
            val activityManager =
                context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes: List<RunningAppProcessInfo> =
                activityManager.runningAppProcesses
            for (process in processes) {
                if (process.pid == Process.myPid()) {
                    return process.processName
                }
            }
        }
        return ""
    }
    fun postLaunchEvent() {
        SSEvent().postLaunchEvent()
    }

    override fun getWorkManagerConfiguration(): androidx.work.Configuration = core.getWorkManagerConfiguration()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        core.updateNotificationChannels()
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        activeAty = activity
        // Back to the foreground (an activity was shown before): the hot start splash.
        if (atyCount == 0 && topAty != null) activity.startActivity(Intent(activity, StartActivity::class.java).putExtra("isHot", true))
        L.e("TEST", "aty count start " + atyCount)
        // The increment comes after the hot-start check, so the check sees the count without this
        // activity: leaving the only screen drops it to 0 on stop, and returning sees 0 with
        // topAty set, giving the hot start, then the count becomes 1. On a cold launch topAty is
        // still null, so no splash opens.
        atyCount++
    }

    override fun onActivityResumed(activity: Activity) {
        topAty = activity
    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        atyCount--
        L.e("TEST", "aty count stop " + atyCount)

        if (atyCount == 0) {
            L.e("TEST", activity.packageName)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

}
