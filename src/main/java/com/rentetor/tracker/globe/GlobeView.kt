/*
 * Hosts an OpenGL ES 2 surface that renders continuously from a GlobeState shared with
 * GlobeRenderer, and turns touches into changes to that state. Every event goes to the scale
 * detector first, and while a pinch runs, drag tracking is dropped. Otherwise a drag past touch
 * slop rotates the globe at 0.22 degrees per pixel. Lifting after a fast drag starts the inertia
 * runnable, which decays the velocity every frame. A short, still tap is hit-tested against the
 * renderer's hits list. The public setters write straight into state.
 */
package com.rentetor.tracker.globe

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import kotlin.math.abs
import kotlin.math.hypot

/** 3D rotating globe: drag to spin, pinch to zoom, tap dots. */
class GlobeView(context: Context) : GLSurfaceView(context) {

    val state = GlobeState()
    private val renderer = GlobeRenderer(context, state)

    /** Called with the id of a tapped dot. */
    var onDotTap: ((String) -> Unit)? = null
    /** Fired when a touch or a pinch starts. */
    var onInteract: (() -> Unit)? = null

    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false
    private var vYaw = 0f
    private var vPitch = 0f
    private var lastMoveTime = 0L
    private var tracker: VelocityTracker? = null
    /**
     * Distance a finger must travel before a touch counts as a drag; a tap may move up to 1.6
     * times this.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var downTime = 0L
    /**
     * Converts the 34dp hit radius to pixels; at density 3 the radius is 102 px.
     */
    private val density = context.resources.displayMetrics.density
    private var lastTapTime = 0L

    private val scale = ScaleGestureDetector(context, object :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(d: ScaleGestureDetector): Boolean {
            dragging = false
            // Stops any running fling so it cannot keep rotating the globe during the pinch.
            vYaw = 0f; vPitch = 0f; removeCallbacks(inertia)
            onInteract?.invoke()
            return true
        }
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // scaleFactor is relative to the previous scale event
            state.zoom = (state.zoom * d.scaleFactor).coerceIn(0.62f, 3.2f)
            // Each scale step pushes the end of the idle-spin pause four seconds ahead, clamping
            // zoom to 0.62–3.2; a current zoom of 1.5 with factor 3 is capped at 3.2.
            state.spinPauseUntil = System.currentTimeMillis() + 4000
            return true
        }
    })

    /**
     * Each frame adds the velocity in degrees and multiplies it by 0.93. It stops once both
     * components fall below 0.02, so a vYaw of 3 runs for about 70 frames.
     */
    private val inertia = object : Runnable {
        override fun run() {
            if (abs(vYaw) < 0.02f && abs(vPitch) < 0.02f) { vYaw = 0f; vPitch = 0f; return }
            state.yaw += vYaw
            state.pitch = (state.pitch + vPitch).coerceIn(-88f, 88f)
            vYaw *= 0.93f; vPitch *= 0.93f
            postOnAnimation(this)
        }
    }

    init {
        setEGLContextClientVersion(2)
        // Requests RGBA 8 bits per channel, a 16-bit depth buffer and no stencil.
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
        preserveEGLContextOnPause = true
    }

    fun configure(centerY: Float, size: Float) {
        state.centerY = centerY; state.size = size
    }
    fun setDots(list: List<GlobeDot>) { state.dots = list }
    fun select(id: String?) { state.selectedId = id }
    fun flyTo(lat: Double, lon: Double, zoom: Float? = null) =
        state.flyTo(lat, lon, zoom)
    fun setSpin(on: Boolean) { state.spin = on }
    /**
     * Programmatic zoom pauses spin for six seconds, longer than touch gestures do.
     */
    fun zoomBy(factor: Float) {
        state.zoom = (state.zoom * factor).coerceIn(0.62f, 3.2f)
        state.spinPauseUntil = System.currentTimeMillis() + 6000
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scale.onTouchEvent(e)
        if (scale.isInProgress) {
            // a pinch in progress swallows the drag and drops the velocity tracker
            tracker?.recycle(); tracker = null
            return true
        }
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch cancels any fling and pauses spin.
                removeCallbacks(inertia); vYaw = 0f; vPitch = 0f
                state.spinPauseUntil = System.currentTimeMillis() + 4000
                lastX = e.x; lastY = e.y
                downX = e.x; downY = e.y; downTime = System.currentTimeMillis()
                dragging = false
                tracker?.recycle(); tracker = VelocityTracker.obtain().also { it.addMovement(e) }
                onInteract?.invoke()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                tracker?.addMovement(e)
                // When the slop is first crossed, lastX and lastY are reset, so the slop distance
                // itself is not applied as rotation.
                if (!dragging && hypot(e.x - downX, e.y - downY) > touchSlop) {
                    dragging = true; lastX = e.x; lastY = e.y
                }
                if (dragging) {
                    val dx = e.x - lastX; val dy = e.y - lastY
                    // A positive dx, a pan to the right, increases yaw.
                    state.yaw += dx * 0.22f
                    state.pitch = (state.pitch + dy * 0.22f).coerceIn(-88f, 88f)
                    lastX = e.x; lastY = e.y
                    lastMoveTime = System.currentTimeMillis()
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                tracker?.addMovement(e)
                val travel = hypot(e.x - downX, e.y - downY)
                val held = System.currentTimeMillis() - downTime
                // A tap needs no drag, less than 1.6 times slop of travel and under 320 ms of
                // holding.
                if (!dragging && travel < touchSlop * 1.6f && held < 320) {
                    val hit = hitTest(e.x, e.y)
                    if (hit != null) onDotTap?.invoke(hit)
                    else if (System.currentTimeMillis() - lastTapTime < 300) {
                        // double-tap on empty space zooms in at the current center
                        state.flyTo(state.pitch.toDouble(), -state.yaw - 90.0,
                            (state.zoom * 1.6f).coerceAtMost(3.2f), 420L)
                    }
                    // Set on every qualifying tap, so the next tap within 300 ms on empty space
                    // counts as a double tap. Its flyTo passes pitch as latitude and -yaw-90 as
                    // longitude, inverting GlobeState's yaw mapping, so only zoom changes.
                    lastTapTime = System.currentTimeMillis()
                } else if (dragging) {
                    tracker?.let {
                        it.computeCurrentVelocity(1000)
                        // Converts px/s into pixels per 16 ms frame. At 1500 px/s this gives 24,
                        // clamped to 14, which times 0.22 is 3.08 degrees per frame.
                        var vx = it.xVelocity / 1000f * 16f
                        var vy = it.yVelocity / 1000f * 16f
                        // damp the fling if the finger paused before lifting
                        if (System.currentTimeMillis() - lastMoveTime > 120) { vx *= 0.2f; vy *= 0.2f }
                        // Below 2 px per frame, no fling starts.
                        if (abs(vx) > 2f || abs(vy) > 2f) {
                            vYaw = vx.coerceIn(-14f, 14f) * 0.22f
                            vPitch = vy.coerceIn(-14f, 14f) * 0.22f
                            postOnAnimation(inertia)
                        }
                    }
                }
                tracker?.recycle(); tracker = null; dragging = false
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // Cancel ends the drag with no tap and no fling.
                tracker?.recycle(); tracker = null; dragging = false
            }
        }
        return true
    }

    /**
     * Returns the id of the hits entry nearest the touch within 34dp. Comparing squared distances
     * avoids a square root, and <= lets a later entry win a tie.
     */
    private fun hitTest(x: Float, y: Float): String? {
        val thresh = 34f * density
        var best: String? = null
        var bestD = thresh * thresh
        for (d in renderer.hits) {
            val dx = d.x - x; val dy = d.y - y
            val dist = dx * dx + dy * dy
            if (dist <= bestD) { bestD = dist; best = d.id }
        }
        return best
    }
}
