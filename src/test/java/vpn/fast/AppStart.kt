/*
 * Launches the app through its launcher intent the way a device would, follows the splash to the
 * main screen and saves a picture of it. Looper time is moved by hand, while events reaching
 * Backend.shared are waited for in real time.
 */
package vpn.fast

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import fast.stubs.Backend
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import vpn.fast.p.MainActivity
import vpn.fast.p.StartActivity

/**
 * The app's start, not a test (the README's test command leaves it out): Robolectric creates
 * FastApp, whose start sends the launch event to the backend replacement, and the launcher
 * activity StartActivity, which opens MainActivity. The main screen is drawn to
 * target/main-screen.png.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // The intent is resolved from the package's manifest, and the !! fails the run if no
        // launcher activity is declared.
        val launcher = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("free.fast.vpn.com")!!
        Robolectric.buildActivity(StartActivity::class.java, launcher).setup()
        // Four seconds of looper time cover the splash, which waits about three seconds before
        // starting the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Robolectric only records the started intent, so the main screen is built from it here.
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Returns once at least one event has arrived; the extra second lets pending main-thread
        // work finish before drawing.
        waitUntil { Backend.shared.events.isNotEmpty() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val root = main.window.decorView
        // setup has laid out the decor view, so its size is the window's; a zero width or height
        // would make createBitmap throw.
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/main-screen.png")
        // use closes the file after compress; PNG is lossless and ignores the quality of 100.
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Reached ${main.javaClass.simpleName}; picture of the main screen: ${file.absolutePath}")
    }
}
