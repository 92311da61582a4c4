/*
 * Shows a floating lyrics panel in an overlay window above other apps, and keeps its text, style,
 * lock state, position and visibility in step with commands. Commands come either as start intents
 * handled in onStartCommand or through the companion functions, which forward to the single live
 * instance. Both routes end in the same private methods. Style, lyric text and window parameters
 * are kept in fields, so a later lyric update or lock change reuses the current values. A process
 * lifecycle observer hides the panel while the app's own screens are visible and shows it again
 * once they are gone, but only while auto-hide is on.
 */
package com.pelnotra.app.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.pelnotra.app.R

class FloatingLyricsService : Service() {

    companion object {
        const val ACTION_UPDATE_LYRICS = "com.pelnotra.app.UPDATE_LYRICS"
        const val ACTION_UPDATE_STYLE = "com.pelnotra.app.UPDATE_STYLE"
        const val ACTION_UPDATE_LOCK = "com.pelnotra.app.UPDATE_LOCK"
        const val ACTION_SAVE_POSITION = "com.pelnotra.app.SAVE_POSITION"
        const val ACTION_SET_AUTO_HIDE = "com.pelnotra.app.SET_AUTO_HIDE"
        const val EXTRA_LYRICS_TEXT = "lyrics_text"
        const val EXTRA_NEXT_LYRICS_TEXT = "next_lyrics_text"
        const val EXTRA_DOUBLE_LINE = "double_line"
        const val EXTRA_FONT_SIZE = "font_size"
        const val EXTRA_TEXT_COLOR = "text_color"
        const val EXTRA_BG_COLOR = "bg_color"
        const val EXTRA_LOCKED = "locked"
        const val EXTRA_POSITION_X = "position_x"
        const val EXTRA_POSITION_Y = "position_y"
        const val EXTRA_AUTO_HIDE = "auto_hide"

        /**
         * Set in onCreate and cleared in onDestroy; while it is null every companion function
         * below does nothing, so calls made before the service exists are dropped, not queued.
         */
        private var instance: FloatingLyricsService? = null
        /**
         * Receives the window's x and y when a drag ends; onDestroy clears it, so it must be
         * registered again after each restart.
         */
        private var positionCallback: ((Int, Int) -> Unit)? = null

        fun isRunning(): Boolean = instance != null

        fun updateLyrics(text: String, nextText: String = "") {
            instance?.updateLyricsText(text, nextText)
        }

        /**
         * Colors come in as Long so full ARGB literals such as 0xFFFFFFFF can be passed; toInt
         * keeps the low 32 bits, giving the same packed ARGB int (0xFFFFFFFF becomes -1, opaque
         * white).
         */
        fun updateStyle(doubleLine: Boolean, fontSize: Int, textColor: Long, bgColor: Long) {
            instance?.applyStyle(doubleLine, fontSize, textColor.toInt(), bgColor.toInt())
        }

        fun updateLocked(locked: Boolean) {
            instance?.setLocked(locked)
        }

        fun setPositionCallback(callback: (Int, Int) -> Unit) {
            positionCallback = callback
        }

        fun setPosition(x: Int, y: Int) {
            instance?.updatePosition(x, y)
        }

        fun setAutoHide(enabled: Boolean) {
            instance?.setAutoHideEnabled(enabled)
        }
    }

    private var windowManager: WindowManager? = null
    private var floatingView: View? = null
    private var lyricsTextView: TextView? = null
    private var nextLyricsTextView: TextView? = null
    private var containerView: LinearLayout? = null
    /**
     * The single LayoutParams object added with the view; drag, lock and position changes mutate
     * it in place and then push it with updateViewLayout.
     */
    private var params: WindowManager.LayoutParams? = null

    private var fontSize = 16
    private var textColor = 0xFFFFFFFF.toInt()
    private var bgColor = 0xCC000000.toInt()
    private var isDoubleLine = false
    private var isLocked = false
    private var autoHideEnabled = true
    /**
     * Tracked even while auto-hide is off, so turning auto-hide on later can decide at once
     * whether to hide.
     */
    private var isAppInForeground = false

    /**
     * Window position and raw touch point captured at ACTION_DOWN; each move is measured from this
     * snapshot rather than by adding up small deltas.
     */
    private var initialX = 0
    private var initialY = 0
    private var initialTouchX = 0f
    private var initialTouchY = 0f

    private var currentLyric = ""
    private var nextLyric = ""

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * onStart fires when the process's first activity becomes visible and onStop when the last one
     * is hidden; the resulting visibility changes are posted to the main thread.
     */
    private val lifecycleObserver = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            isAppInForeground = true
            if (autoHideEnabled) {
                mainHandler.post { hideFloatingView() }
            }
        }

        override fun onStop(owner: LifecycleOwner) {
            isAppInForeground = false
            if (autoHideEnabled) {
                mainHandler.post { showFloatingView() }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        createFloatingView()
        // Posted, so the observer attaches after onCreate returns; if the app is already started
        // at that point, the lifecycle replays onStart on registration and the panel is hidden
        // right away when auto-hide is on.
        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver)
        }
    }

    /**
     * Each action reads only its own extras, and the defaults match the fields' initial values.
     * START_STICKY lets the system recreate the service with a null intent, in which case nothing
     * is applied and the layout defaults stay.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            when (intent.action) {
                ACTION_UPDATE_LYRICS -> {
                    val text = intent.getStringExtra(EXTRA_LYRICS_TEXT) ?: ""
                    val nextText = intent.getStringExtra(EXTRA_NEXT_LYRICS_TEXT) ?: ""
                    updateLyricsText(text, nextText)
                }
                ACTION_UPDATE_STYLE -> {
                    val doubleLine = intent.getBooleanExtra(EXTRA_DOUBLE_LINE, false)
                    val size = intent.getIntExtra(EXTRA_FONT_SIZE, 16)
                    val tColor = intent.getLongExtra(EXTRA_TEXT_COLOR, 0xFFFFFFFF).toInt()
                    val bColor = intent.getLongExtra(EXTRA_BG_COLOR, 0xCC000000).toInt()
                    applyStyle(doubleLine, size, tColor, bColor)
                }
                ACTION_UPDATE_LOCK -> {
                    val locked = intent.getBooleanExtra(EXTRA_LOCKED, false)
                    setLocked(locked)
                }
                ACTION_SET_AUTO_HIDE -> setAutoHideEnabled(intent.getBooleanExtra(EXTRA_AUTO_HIDE, true))
                // The auto-hide default here is the current value, so a start intent without that
                // extra leaves it unchanged, whereas ACTION_SET_AUTO_HIDE falls back to true; the
                // position default 0,100 matches createFloatingView.
                null -> {
                    // No action: apply the initial settings carried by the start intent
                    val doubleLine = intent.getBooleanExtra(EXTRA_DOUBLE_LINE, false)
                    val size = intent.getIntExtra(EXTRA_FONT_SIZE, 16)
                    val tColor = intent.getLongExtra(EXTRA_TEXT_COLOR, 0xFFFFFFFF).toInt()
                    val bColor = intent.getLongExtra(EXTRA_BG_COLOR, 0xCC000000).toInt()
                    val locked = intent.getBooleanExtra(EXTRA_LOCKED, false)
                    val posX = intent.getIntExtra(EXTRA_POSITION_X, 0)
                    val posY = intent.getIntExtra(EXTRA_POSITION_Y, 100)

                    applyStyle(doubleLine, size, tColor, bColor)
                    setLocked(locked)
                    updatePosition(posX, posY)
                    setAutoHideEnabled(intent.getBooleanExtra(EXTRA_AUTO_HIDE, autoHideEnabled))
                }
            }
        }
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Static references are cleared before the view is removed, so companion calls stop reaching
     * this instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
        positionCallback = null
        mainHandler.post {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(lifecycleObserver)
        }
        removeFloatingView()
    }

    private fun createFloatingView() {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_lyrics, null)
        containerView = floatingView?.findViewById(R.id.lyrics_container)
        lyricsTextView = floatingView?.findViewById(R.id.lyrics_text)
        nextLyricsTextView = floatingView?.findViewById(R.id.lyrics_text_2)

        // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission, or addView fails;
        // FLAG_NOT_FOCUSABLE leaves key input to the window beneath while the panel still gets
        // touches.
        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With this gravity, x is an offset from the horizontal center and y from the top, so
            // 0,100 centers the panel 100 px below the top edge.
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            x = 0
            y = 100
        }

        setupTouchListener()
        windowManager?.addView(floatingView, params)
    }

    private fun setupTouchListener() {
        // Returns false while locked so the touch is not consumed; setLocked also makes the window
        // untouchable, so touches then pass through to the window below.
        floatingView?.setOnTouchListener { _, event ->
            if (isLocked) return@setOnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params?.x ?: 0
                    initialY = params?.y ?: 0
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    params?.let {
                        // Example: window at x=0 with the finger down at rawX 500; a move to rawX
                        // 560 sets x to 0 + 60 = 60.
                        it.x = initialX + (event.rawX - initialTouchX).toInt()
                    }
                    params?.let {
                        it.y = initialY + (event.rawY - initialTouchY).toInt()
                    }
                    windowManager?.updateViewLayout(floatingView, params)
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Only ACTION_UP reports the final position; ACTION_CANCEL falls into the else
                    // branch and triggers no callback.
                    positionCallback?.invoke(params?.x ?: 0, params?.y ?: 0)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Nulling floatingView makes a second call do nothing, and later position or lock updates skip
     * updateViewLayout.
     */
    private fun removeFloatingView() {
        floatingView?.let {
            windowManager?.removeView(it)
            floatingView = null
        }
    }

    private fun hideFloatingView() {
        floatingView?.visibility = View.GONE
    }

    private fun showFloatingView() {
        floatingView?.visibility = View.VISIBLE
    }

    /**
     * When auto-hide is turned off the panel is always shown; when it is turned on, visibility
     * follows the current foreground state.
     */
    private fun setAutoHideEnabled(enabled: Boolean) {
        autoHideEnabled = enabled
        if (!enabled) {
            showFloatingView()
        } else if (isAppInForeground) {
            hideFloatingView()
        } else {
            showFloatingView()
        }
    }

    /**
     * The raw strings are stored so applyStyle can show the next line as soon as double-line is
     * turned on; an empty current line displays a placeholder of notes instead.
     */
    private fun updateLyricsText(text: String, nextText: String) {
        currentLyric = text
        nextLyric = nextText
        lyricsTextView?.text = if (text.isEmpty()) "♪ ♪ ♪" else text

        if (isDoubleLine) {
            nextLyricsTextView?.visibility = View.VISIBLE
            nextLyricsTextView?.text = nextText
            // The upcoming line is drawn at 60 percent opacity to set it apart from the current
            // one.
            nextLyricsTextView?.alpha = 0.6f
        } else {
            nextLyricsTextView?.visibility = View.GONE
        }
    }

    private fun applyStyle(doubleLine: Boolean, size: Int, tColor: Int, bColor: Int) {
        isDoubleLine = doubleLine
        fontSize = size
        textColor = tColor
        bgColor = bColor

        lyricsTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        // The second line is two sp smaller, for example 16 sp over 14 sp.
        nextLyricsTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, (size - 2).toFloat())
        lyricsTextView?.setTextColor(tColor)
        nextLyricsTextView?.setTextColor(tColor)

        // An existing GradientDrawable is recolored and keeps its shape, and other drawable types
        // are left unchanged. Only when there is no background is a rounded one built, with a
        // radius of 20 dp in pixels (density 2.0 gives 40 px).
        val bg = containerView?.background
        if (bg != null) {
            if (bg is GradientDrawable) {
                bg.setColor(bColor)
            }
        } else {
            // Create fresh background if it is missing
            val shapeDrawable = GradientDrawable()
            shapeDrawable.setColor(bColor)
            shapeDrawable.cornerRadius = resources.displayMetrics.density * 20
            containerView?.background = shapeDrawable
        }

        // Uses the stored nextLyric, so switching to double-line shows the upcoming line without
        // waiting for the next lyric update.
        if (doubleLine) {
            nextLyricsTextView?.visibility = View.VISIBLE
            nextLyricsTextView?.text = nextLyric
        } else {
            nextLyricsTextView?.visibility = View.GONE
        }
    }

    /**
     * The flags are assigned, not OR-ed, so the window ends up with exactly these flags.
     * FLAG_NOT_TOUCHABLE sends every touch to the window below, so a locked panel cannot be
     * dragged.
     */
    private fun setLocked(locked: Boolean) {
        isLocked = locked
        params?.let { p ->
            p.flags = if (locked) {
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            } else {
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            }
            floatingView?.let { view ->
                windowManager?.updateViewLayout(view, p)
            }
        }
    }

    /**
     * Uses the same gravity-relative frame as dragging, and does not call positionCallback.
     */
    private fun updatePosition(x: Int, y: Int) {
        params?.x = x
        params?.y = y
        floatingView?.let {
            windowManager?.updateViewLayout(it, params)
        }
    }
}
