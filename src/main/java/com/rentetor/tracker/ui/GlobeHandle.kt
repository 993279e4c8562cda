package com.rentetor.tracker.ui

import com.rentetor.tracker.globe.GlobeView

// flyTo may arrive before the view is attached — queue it and run it on attach.
class GlobeHandle {
    internal var view: GlobeView? = null
    private var pending: (GlobeView) -> Unit = {}
    /**
     * Pending is cleared before it runs, so a queued flyTo fires once; only the last one before
     * attach survives.
     */
    internal fun attach(v: GlobeView?) { view = v; if (v != null) { val p = pending; pending = {}; p(v) } }
    fun flyTo(lat: Double, lon: Double, zoom: Float? = null) {
        view?.flyTo(lat, lon, zoom) ?: run { pending = { it.flyTo(lat, lon, zoom) } }
    }
    fun select(id: String) { view?.select(id) }
    fun zoomBy(f: Float) { view?.zoomBy(f) }
    fun setSpin(on: Boolean) { view?.setSpin(on) }

    // Point the camera straight at (lat, lon) by writing yaw and pitch directly; zoom is left unchanged.
    fun resetView(lat: Double, lon: Double) {
        // Ignored, not queued, when no view is attached.
        val g = view?.state ?: return
        g.yaw = -(lon + 90).toFloat()
        g.pitch = lat.toFloat()
    }
}
