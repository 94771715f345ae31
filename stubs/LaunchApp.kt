package com.welromex.dbs.mobile.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.welromex.dbs.mobile.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The start command: runs the app against the stand-in backend with Robolectric as its host,
 * prints the texts of the first screen and saves a screenshot. Surefire's default run leaves it
 * out; `mvn test -Dtest=LaunchApp` runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        StandInBackend().use { backend ->
            // Set before the Application exists: the app reads it when it builds its container.
            System.setProperty("welromex.apiBaseUrl", backend.start())
            println("Stand-in backend at ${backend.baseUrl}")
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Network answers arrive on other threads and post back to the main looper.
            repeat(30) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(50)
            }
            val decor = activity.window.decorView
            println("Texts on screen:")
            findRoot(decor)?.semanticsOwner?.unmergedRootSemanticsNode?.let(::printTexts)
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val png = File("target/launch-screenshot.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $png")
            println("Requests served: ${backend.requestLog}")
        }
    }

    private fun findRoot(view: View): RootForTest? = view as? RootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }

    private fun printTexts(node: SemanticsNode) {
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)))
            .filter { it.isNotBlank() }.forEach { println("  $it") }
        node.children.forEach(::printTexts)
    }
}
