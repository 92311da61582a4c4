package com.pelnotra.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * "Starts the program": launches MainActivity (or -Dapp.activity) under Robolectric (no emulator), lets it run
 * for -Dapp.seconds of simulated time, prints the texts on screen and writes -Dapp.screenshot.
 * Not part of the test suite (surefire excludes LaunchApp*). Run with either
 *   mvn -q test -Dtest=LaunchApp
 *   mvn -q test-compile exec:exec@run-app
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test fun run() {
        val cls = Class.forName(System.getProperty("app.activity", "com.pelnotra.app.ui.MainActivity"))
        // The host's part: MusicPlaybackService bound for the player's MediaController
        PlaybackHost.start()
        // The servers the app talks to, on this machine (stand-ins), with the app's settings pointed at them
        TestServers.start(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(cls as Class<out Activity>).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(System.getProperty("app.seconds", "2").toLong()))
        val root = activity.window.decorView
        println("== ${activity.javaClass.name} is running; on screen:")
        composeRoots(root).forEach { printTexts(it.semanticsOwner.rootSemanticsNode, "  ") }
        val out = File(System.getProperty("app.screenshot", "target/app.png")).absoluteFile.apply { parentFile.mkdirs() }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot ${bitmap.width}x${bitmap.height}: $out")
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
        val desc = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()
        if (texts != null || desc != null) println(indent + listOfNotNull(texts?.let { "text=\"$it\"" }, desc?.let { "icon=\"$it\"" }).joinToString(" "))
        node.children.forEach { printTexts(it, indent) }
    }
}

/** Plain-JVM entry point (exec:exec@run-app): runs LaunchApp through JUnit without surefire. */
object AppMain {
    @JvmStatic fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
