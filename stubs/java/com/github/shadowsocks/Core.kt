// Stand-in for the VPN library's Core (not served): holds the app, its real PackageInfo and a
// WorkManager configuration. Only the members that this app calls.
package com.github.shadowsocks

import android.app.Application
import android.content.pm.PackageInfo
import androidx.work.Configuration
import kotlin.reflect.KClass

object Core {
    lateinit var app: Application

    val packageInfo: PackageInfo
        get() = app.packageManager.getPackageInfo(app.packageName, 0)

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
    }

    fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /**
     * Does nothing here; the library's Core creates its notification channels.
     */
    fun updateNotificationChannels() {}
}
