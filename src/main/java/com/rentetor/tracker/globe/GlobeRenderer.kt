/*
 * Draws a night-side Earth with marker points into a GLSurfaceView, and publishes the screen
 * positions of front-facing markers for touch lookup. Each frame, onDrawFrame first advances the
 * fly-to or spin animation by writing back into the shared GlobeState. It then builds one
 * projection, view and model set and draws the background, the textured sphere and the markers in
 * that order. All three passes share the same mvp, model and screen offset. GL objects are created
 * in onSurfaceCreated, which must run before any frame, while CPU-side geometry is built in the
 * constructor.
 */
package com.rentetor.tracker.globe

import android.content.Context
import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

/**
 * 渲染 [GlobeState] 到一块 GLSurfaceView。每帧：
 *   1. 清屏，推进动画（相机飞入、自转）
 *   2. 画背景（深空渐变 + 程序化星空 + 地球外面的光晕）
 *   3. 画地球球面（夜景贴图 + 打光 + 边缘光 + 高光）
 *   4. 画 geo 点，并把朝向观者的点换算成屏幕坐标写进 [hits]，用于命中检测
 *
 * 屏幕坐标由 clip 空间代数反解得到，不回读 framebuffer。
 */
class GlobeRenderer(
    private val ctx: Context,
    private val st: GlobeState,
) : GLSurfaceView.Renderer {

    /** 命中表项：点 id 及其屏幕坐标（像素）。 */
    class Hit(val id: String, val x: Float, val y: Float)

    /**
     * Written on the render thread once per frame as a whole new list, never mutated in place, so
     * a reader on another thread sees either the previous frame's list or the complete new one.
     */
    @Volatile var hits: List<Hit> = emptyList()
    /**
     * Clamped to at least 1 in onSurfaceChanged so the aspect ratio and pixel-to-NDC divisions
     * never divide by zero.
     */
    @Volatile var frameW = 1
    @Volatile var frameH = 1

    /**
     * Program handles are zero until onSurfaceCreated runs; they are recreated whenever the GL
     * context is.
     */
    private var progBg = 0
    private var progGlobe = 0
    private var progDot = 0

    /**
     * Uniform locations are looked up once per program after linking and reused every frame.
     */
    private var uBgCenter = 0; private var uBgRadius = 0; private var uBgAspect = 0; private var uBgTime = 0
    private var uGlobeMvp = 0; private var uGlobeModel = 0; private var uGlobeOffset = 0; private var uGlobeLight = 0; private var uGlobeTex = 0
    private var uDotMvp = 0; private var uDotModel = 0; private var uDotOffset = 0; private var uDotSize = 0
    private var uDotColor = 0; private var uDotAlpha = 0; private var uDotHalo = 0; private var uDotLift = 0; private var uDotTime = 0

    /**
     * Name of the texture bound as unit 0 in drawGlobe; it stays an empty texture name if the
     * asset fails to load.
     */
    private var tex = 0

    /**
     * Vertex data lives in direct native-order buffers because glVertexAttribPointer reads it
     * straight from client memory.
     */
    private lateinit var spherePos: FloatBuffer      // x,y,z
    private lateinit var sphereUv: FloatBuffer
    private lateinit var sphereIdx: ShortBuffer
    /**
     * Equals stacks * slices * 6; with the defaults that is 64 * 128 * 6 = 49152 indices.
     */
    private var indexCount = 0

    /**
     * Six 2D vertices in clip space, forming two triangles that cover the whole viewport.
     */
    private lateinit var quad: FloatBuffer           // 全屏两个三角形

    // 点集用的流式 buffer，每帧重写
    private lateinit var dotBuf: FloatBuffer

    /**
     * Scales every point size so markers keep the same physical size across screen densities.
     */
    private val density = ctx.resources.displayMetrics.density
    /**
     * Origin for the time uniform that drives star twinkle and beam flicker, in seconds since
     * construction.
     */
    private val startMs = System.currentTimeMillis()

    // 每帧复用的矩阵 / 中间量
    private val proj = FloatArray(16)
    /**
     * Scratch matrices are reused every frame so that drawing allocates nothing; mvp = proj * view
     * * model.
     */
    private val view = FloatArray(16)
    private val model = FloatArray(16)
    private val vp = FloatArray(16)
    private val mvp = FloatArray(16)
    /**
     * Homogeneous input vector for the per-dot CPU projection.
     */
    private val p4 = FloatArray(4)
    /**
     * Output of Matrix.multiplyMV, reused first for the model-space z test and then for the
     * clip-space position.
     */
    private val order = FloatArray(4)

    // ---------------------------------------------------------------------
    // generated geometry
    // ---------------------------------------------------------------------

    private fun buildSphere(stacks: Int = 64, slices: Int = 128) {
        // One extra row and column duplicate the poles and the longitude seam, so u and v both run
        // the full 0..1 range without wrapping. With the defaults that is 65 * 129 = 8385
        // vertices, which fits the short indices used below.
        val vcount = (stacks + 1) * (slices + 1)
        val pos = ByteBuffer.allocateDirect(vcount * 3 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val uv = ByteBuffer.allocateDirect(vcount * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        for (i in 0..stacks) {
            val v = i.toFloat() / stacks              // v=0 对应北极
            // v=0 gives lat=+90° and v=1 gives -90°, so texture rows run from north to south.
            val lat = (0.5f - v) * PI.toFloat()
            val cosLat = cos(lat)
            for (j in 0..slices) {
                val u = j.toFloat() / slices
                // u=0.5 maps to lon=0, which lands on +X. The same formula as vec() is used, so
                // dots sit exactly on their texture location.
                val lon = (u - 0.5f) * (2 * PI).toFloat()
                val px = cosLat * cos(lon)
                val py = sin(lat)
                val pz = -cosLat * sin(lon)
                pos.put(px).put(py).put(pz)
                uv.put(u).put(v)
            }
        }
        // Rewinds the buffers so GL reads them from the first vertex.
        pos.position(0); uv.position(0)
        spherePos = pos; sphereUv = uv

        // Each grid cell becomes two triangles (a,b,c) and (c,b,d), where a and c lie on row i and
        // b and d on row i+1.
        val icount = stacks * slices * 6
        val idx = ShortArray(icount)
        var k = 0
        val row = slices + 1
        for (i in 0 until stacks) {
            for (j in 0 until slices) {
                val a = i * row + j
                val b = (i + 1) * row + j
                val c = a + 1
                val d = b + 1
                idx[k++] = a.toShort(); idx[k++] = b.toShort(); idx[k++] = c.toShort()
                idx[k++] = c.toShort(); idx[k++] = b.toShort(); idx[k++] = d.toShort()
            }
        }
        indexCount = icount
        // Indices are copied into a direct buffer because glDrawElements reads them from client
        // memory.
        val ib = ByteBuffer.allocateDirect(idx.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer().put(idx)
        ib.position(0); sphereIdx = ib
    }

    /**
     * Wraps an array in a direct native-order buffer, rewound to position 0 so GL reads from the
     * start.
     */
    private fun floats(a: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(a.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(a).also { it.position(0) }

    /**
     * Only CPU buffers are built here; anything that needs a GL context waits for
     * onSurfaceCreated.
     */
    init {
        buildSphere()
        quad = floats(floatArrayOf(
            -1f, -1f,  1f, -1f,  -1f,  1f,
            -1f,  1f,  1f, -1f,   1f,  1f,
        ))
        // 6144 bytes holds 1536 floats, which is 512 dots at three floats each. drawDots grows the
        // buffer when more are needed.
        dotBuf = ByteBuffer.allocateDirect(6144).order(ByteOrder.nativeOrder()).asFloatBuffer()
    }

    // ---------------------------------------------------------------------
    // GLSurfaceView.Renderer
    // ---------------------------------------------------------------------

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        // 关掉背面剔除
        GLES20.glDisable(GLES20.GL_CULL_FACE)
        // The background quad overwrites every pixel afterwards, so this color only shows if that
        // pass fails to draw.
        GLES20.glClearColor(0.012f, 0.018f, 0.035f, 1f)

        // program() throws if a shader fails to compile or link, so a bad shader stops surface
        // creation here.
        progBg = program(BG_VS, BG_FS)
        progGlobe = program(GLOBE_VS, GLOBE_FS)
        progDot = program(DOT_VS, DOT_FS)

        uBgCenter = GLES20.glGetUniformLocation(progBg, "uCenter")
        uBgRadius = GLES20.glGetUniformLocation(progBg, "uRadius")
        uBgAspect = GLES20.glGetUniformLocation(progBg, "uAspect")
        uBgTime = GLES20.glGetUniformLocation(progBg, "uTime")

        uGlobeMvp = GLES20.glGetUniformLocation(progGlobe, "uMvp")
        uGlobeModel = GLES20.glGetUniformLocation(progGlobe, "uModel")
        uGlobeOffset = GLES20.glGetUniformLocation(progGlobe, "uOffset")
        uGlobeLight = GLES20.glGetUniformLocation(progGlobe, "uLight")
        uGlobeTex = GLES20.glGetUniformLocation(progGlobe, "uTex")

        uDotMvp = GLES20.glGetUniformLocation(progDot, "uMvp")
        uDotModel = GLES20.glGetUniformLocation(progDot, "uModel")
        uDotOffset = GLES20.glGetUniformLocation(progDot, "uOffset")
        uDotSize = GLES20.glGetUniformLocation(progDot, "uSize")
        uDotColor = GLES20.glGetUniformLocation(progDot, "uColor")
        uDotAlpha = GLES20.glGetUniformLocation(progDot, "uAlpha")
        uDotHalo = GLES20.glGetUniformLocation(progDot, "uHalo")
        uDotLift = GLES20.glGetUniformLocation(progDot, "uLift")
        uDotTime = GLES20.glGetUniformLocation(progDot, "uTime")

        // Must come after the programs are built, because drawGlobe binds this texture to the
        // sampler uniform set from uGlobeTex.
        tex = loadTexture("earth_night.png")
    }

    /**
     * Stores the clamped size for onDrawFrame and the hit mapping; the viewport always covers the
     * whole surface.
     */
    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        frameW = w.coerceAtLeast(1)
        frameH = h.coerceAtLeast(1)
        GLES20.glViewport(0, 0, frameW, frameH)
    }

    override fun onDrawFrame(gl: GL10?) {
        val w = frameW.toFloat(); val h = frameH.toFloat()
        // The depth buffer must be cleared each frame because drawGlobe depth-tests against it.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // Runs before any matrix is built, so this frame already draws the updated yaw, pitch and
        // zoom.
        animate()

        // 相机 + 几何参数
        val cx = w / 2f; val cyPx = h * st.centerY
        // The globe radius is based on half the width, not the smaller dimension. For example,
        // w=1080, size=0.8 and zoom=1 give radiusPx = 540 * 0.8 = 432.
        val halfMin = w / 2f
        val radiusPx = halfMin * st.size * st.zoom
        val fovy = 40f
        Matrix.perspectiveM(proj, 0, fovy, w / h, 0.05f, 60f)

        // 相机距离：让地球在屏幕上的像素半径 = radiusPx
        val tanH = tan(Math.toRadians(fovy / 2.0)).toFloat()
        // Converts the wanted pixel radius into the tangent of the sphere's angular radius. The
        // clamp keeps atan finite and stops the camera from collapsing onto the sphere.
        val tanRn = (radiusPx / (h / 2f) * tanH).coerceIn(0.0001f, 3.4f)
        // A unit sphere seen from distance D has angular radius α with sin α = 1/D. For example,
        // radiusPx=400 on h=2000 gives tanRn = 0.4 * tan 20° ≈ 0.146, α ≈ 0.145 rad and D ≈ 6.9.
        var camDist = 1f / sin(atan(tanRn))
        // Keeps the eye outside the unit sphere and well clear of the 0.05 near plane. For
        // example, the 3.4 upper clamp alone would give D ≈ 1.04, so this floor lifts it to 1.12.
        if (camDist < 1.12f) camDist = 1.12f
        // 视线沿 -Z，正好穿过地球几何中心，所以 lookAt 的落点就是几何中心。
        Matrix.setLookAtM(view, 0,
            0f, 0f, camDist,
            0f, 0f, 0f,
            0f, 1f, 0f)

        // Pitch is applied after yaw in the vertex transform (model = Rx * Ry), so the tilt is
        // always about the screen's horizontal axis.
        Matrix.setIdentityM(model, 0)
        Matrix.rotateM(model, 0, st.pitch, 1f, 0f, 0f)
        Matrix.rotateM(model, 0, st.yaw, 0f, 1f, 0f)

        Matrix.multiplyMM(vp, 0, view, 0, model, 0)
        Matrix.multiplyMM(mvp, 0, proj, 0, vp, 0)

        // Shift from the viewport center to the globe center in NDC. For example, centerY=0.4
        // gives offY = 1 - 0.8 = 0.2, which moves the globe up by a tenth of the screen height;
        // offX is always 0 because cx is w/2.
        val offX = cx / w * 2f - 1f
        val offY = 1f - cyPx / h * 2f

        // The order matters: the background draws without depth, the globe writes depth, and the
        // dots draw last over both.
        drawBackground(w, h, cx, cyPx, radiusPx)
        drawGlobe(offX, offY)
        drawDots(w, h, offX, offY)
    }

    // ---------------------------------------------------------------------
    // 每帧局部
    // ---------------------------------------------------------------------

    private fun animate() {
        // A fly-to overrides spin until it finishes. Its end values persist in st because they are
        // written back each frame.
        val f = st.fly
        if (f != null) {
            val now = System.currentTimeMillis()
            // Progress is derived from wall-clock time, so a fly lasts f.dur milliseconds
            // regardless of frame rate.
            val t = ((now - f.start).toFloat() / f.dur).coerceIn(0f, 1f)
            val e = easeInOut(t)
            st.yaw = f.fromYaw + (f.toYaw - f.fromYaw) * e
            st.pitch = f.fromPitch + (f.toPitch - f.fromPitch) * e
            st.zoom = f.fromZoom + (f.toZoom - f.fromZoom) * e
            // The final frame is applied at t=1 before the fly is cleared, so the target pose is
            // reached exactly.
            if (t >= 1f) st.fly = null
        } else if (st.spin && System.currentTimeMillis() > st.spinPauseUntil) {
            // Constant step per frame, in degrees because rotateM takes degrees, so the spin speed
            // follows the frame rate.
            st.yaw -= 0.05f
        }
        // 俯仰钳位——稍微留点边，别翻过极点。
        if (st.pitch > 88f) st.pitch = 88f
        if (st.pitch < -88f) st.pitch = -88f
    }

    /**
     * Draws stars, gradient and glow in a single full-screen pass; the globe later covers its
     * disc.
     */
    private fun drawBackground(w: Float, h: Float, cx: Float, cy: Float, radius: Float) {
        // no depth test; simple fullscreen quad with procedural stars
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glUseProgram(progBg)
        val attrPos = GLES20.glGetAttribLocation(progBg, "aPos")
        GLES20.glEnableVertexAttribArray(attrPos)
        GLES20.glVertexAttribPointer(attrPos, 2, GLES20.GL_FLOAT, false, 0, quad)
        // Expresses the globe center in screen-height units relative to the screen center,
        // matching how BG_FS measures p. With cx = w/2 this x term is 0.
        val cxClip = cx / h - (w / h) * 0.5f
        val cyClip = 0.5f - cy / h
        GLES20.glUniform2f(uBgCenter, cxClip, cyClip)
        // The radius is also in screen-height units. For example, 432 px on h=2000 gives 0.216.
        GLES20.glUniform1f(uBgRadius, radius / h)
        GLES20.glUniform1f(uBgAspect, w / h)
        GLES20.glUniform1f(uBgTime, (System.currentTimeMillis() - startMs) / 1000f)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6)
        GLES20.glDisableVertexAttribArray(attrPos)
    }

    /**
     * The direction is fixed in view space, so lighting stays put while the globe rotates under
     * it.
     */
    private val light = floatArrayOf(-0.42f, 0.46f, 0.78f)

    private fun drawGlobe(offX: Float, offY: Float) {
        GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        // LEQUAL with a freshly cleared depth buffer lets the sphere's near surface win over its
        // far side.
        GLES20.glDepthFunc(GLES20.GL_LEQUAL)
        GLES20.glDepthMask(true)
        GLES20.glUseProgram(progGlobe)
        val aPos = GLES20.glGetAttribLocation(progGlobe, "aPos")
        val aUv = GLES20.glGetAttribLocation(progGlobe, "aUv")
        GLES20.glEnableVertexAttribArray(aPos)
        // Both attribute arrays come from buildSphere and share one vertex order, indexed by
        // sphereIdx.
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 0, spherePos)
        GLES20.glEnableVertexAttribArray(aUv)
        GLES20.glVertexAttribPointer(aUv, 2, GLES20.GL_FLOAT, false, 0, sphereUv)

        GLES20.glUniformMatrix4fv(uGlobeMvp, 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(uGlobeModel, 1, false, model, 0)
        // The offset is added in clip space in GLOBE_VS, scaled by w, so it becomes a pure
        // screen-space shift after the perspective divide.
        GLES20.glUniform2f(uGlobeOffset, offX, offY)
        GLES20.glUniform3f(uGlobeLight, light[0], light[1], light[2])

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex)
        GLES20.glUniform1i(uGlobeTex, 0)
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_SHORT, sphereIdx)
        GLES20.glDisableVertexAttribArray(aPos)
        GLES20.glDisableVertexAttribArray(aUv)
    }

    /**
     * Writes every dot into one buffer grouped by kind, builds the hit list on the CPU, then draws
     * each group with several point passes.
     */
    private fun drawDots(w: Float, h: Float, offX: Float, offY: Float) {
        val list = st.dots
        // With no dots, the hit list is still reset, so stale hits from an earlier frame never
        // linger.
        if (list.isEmpty()) { hits = emptyList(); return }

        val sel = st.selectedId
        // kind ∈ 0..3：按 kind 分组写入 buffer
        // 容量不足时扩容（多留 1KB）
        if (dotBuf.capacity() < list.size * 3) {
            // The capacity check is in floats (three per dot), while the allocation is in bytes
            // (12 per dot) plus 1024 spare bytes, which is 256 floats.
            dotBuf = ByteBuffer.allocateDirect(list.size * 12 + 1024)
                .order(ByteOrder.nativeOrder()).asFloatBuffer()
        }
        val b = dotBuf
        b.clear()
        val starts = IntArray(4); val counts = IntArray(4)
        val newHits = ArrayList<Hit>(list.size)
        // Scans the list once per kind, so each kind occupies one contiguous range [starts,
        // starts+counts) in the buffer. Dots whose kind is outside 0..3 are never written.
        for (kind in 0..3) {
            starts[kind] = b.position() / 3
            for (d in list) {
                if (d.kind != kind) continue
                val p = vec(d.lat, d.lon)
                b.put(p[0]).put(p[1]).put(p[2])
                // 只有朝向观者的点才进入命中表
                p4[0] = p[0]; p4[1] = p[1]; p4[2] = p[2]; p4[3] = 1f
                // Only the model rotation is applied here. Because the camera looks down -Z from
                // +Z, a positive rotated z means the point faces the viewer, and 0.06 drops points
                // too close to the limb.
                Matrix.multiplyMV(order, 0, model, 0, p4, 0)
                if (order[2] > 0.06f) {
                    Matrix.multiplyMV(order, 0, mvp, 0, p4, 0)
                    val cw = order[3]
                    // Skips points at or behind the eye plane before dividing by w.
                    if (cw > 0.0001f) {
                        // Mirrors the shader's clip offset. Clip xy is divided by w and then
                        // offX/offY are added, just as p.xy += uOffset * p.w does before the GPU's
                        // divide.
                        val ndcX = order[0] / cw + offX
                        val ndcY = order[1] / cw + offY
                        // NDC is mapped to pixels with y flipped. For example, ndcY=0.2 on h=2000
                        // gives y = (1 - 0.6) * 2000 = 800 px from the top.
                        newHits.add(Hit(d.id, (ndcX * 0.5f + 0.5f) * w, (1f - (ndcY * 0.5f + 0.5f)) * h))
                    }
                }
            }
            counts[kind] = b.position() / 3 - starts[kind]
        }
        // Rewinds the buffer so glVertexAttribPointer reads from the first dot.
        b.position(0)
        hits = newHits

        GLES20.glUseProgram(progDot)
        val aPos = GLES20.glGetAttribLocation(progDot, "aPos")
        GLES20.glEnableVertexAttribArray(aPos)
        GLES20.glVertexAttribPointer(aPos, 3, GLES20.GL_FLOAT, false, 0, b)
        GLES20.glUniformMatrix4fv(uDotMvp, 1, false, mvp, 0)
        GLES20.glUniformMatrix4fv(uDotModel, 1, false, model, 0)
        GLES20.glUniform2f(uDotOffset, offX, offY)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        // Depth test is off, so dots are not clipped by the sphere; back-side dots are instead
        // faded by vFade in DOT_VS. Later groups paint over earlier ones.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glDepthMask(false)

        // 绘制顺序：kind 0 → 2 → 1
        drawGroup(0, starts, counts, density * 5.0f, 1.00f, 0.80f, 0.36f, 0.98f)
        drawGroup(2, starts, counts, density * 9.0f, 1.00f, 0.38f, 0.34f, 1.0f)
        drawGroup(1, starts, counts, density * 8.0f, 0.42f, 0.72f, 1.00f, 1.0f)
        // kind 3：向上的火光柱，最后画
        drawBeams(starts, counts, density, (System.currentTimeMillis() - startMs) / 1000f)

        // Restores depth writes so the next frame's depth clear and globe pass behave as expected.
        GLES20.glDepthMask(true)
        GLES20.glDisable(GLES20.GL_BLEND)
        GLES20.glDisableVertexAttribArray(aPos)
    }

    // kind=3：先用加性混合画火光柱，再画白心。
    private fun drawBeams(starts: IntArray, counts: IntArray, density: Float, time: Float) {
        // Two additive passes: a tall flame point with uHalo=3, then a small white core.
        if (counts[3] <= 0) return
        val vh = frameH.coerceAtLeast(1)
        // Additive blending makes overlapping beams brighten each other instead of covering one
        // another.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        val core = density * 11f
        // uLift 为 NDC 单位：把点上移半个点高
        val clip = density * 54f
        GLES20.glUniform1f(uDotHalo, 3f)
        GLES20.glUniform1f(uDotSize, clip)
        // Converts half the point height from pixels to NDC. For example, density 3 gives clip =
        // 162 px, and on vh=2000 the lift is 0.081 NDC, which is 81 px, so the beam's bottom edge
        // sits on the dot.
        GLES20.glUniform1f(uDotLift, clip * 0.5f / vh * 2f)
        GLES20.glUniform1f(uDotTime, time)
        GLES20.glUniform1f(uDotAlpha, 0.85f)
        GLES20.glDrawArrays(GLES20.GL_POINTS, starts[3], counts[3])
        // 白心
        GLES20.glUniform1f(uDotHalo, 2f)
        GLES20.glUniform1f(uDotSize, core)
        GLES20.glUniform1f(uDotLift, 0f)
        GLES20.glUniform1f(uDotAlpha, 1f)
        GLES20.glDrawArrays(GLES20.GL_POINTS, starts[3], counts[3])
        GLES20.glUniform1f(uDotLift, 0f)
        // Restores the normal alpha blend and uHalo=0 so later point draws are not additive.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA)
        GLES20.glUniform1f(uDotHalo, 0f)
    }

    /**
     * Three passes over the same range: a dark ring at 2.15x size, the colored fill, then a white
     * core at 0.46x. For example, sizePx=10 gives 21.5 px, 10 px and 4.6 px.
     */
    private fun drawGroup(kind: Int, starts: IntArray, counts: IntArray,
                          sizePx: Float, r: Float, g: Float, b: Float, a: Float) {
        if (counts[kind] <= 0) return
        // Resets uLift so groups are not shifted up by the beam offset.
        GLES20.glUniform1f(uDotLift, 0f)
        // 黑色外圈（halo=1）
        GLES20.glUniform1f(uDotHalo, 1f)
        GLES20.glUniform1f(uDotSize, sizePx * 2.15f)
        GLES20.glUniform3f(uDotColor, 0f, 0f, 0f)
        GLES20.glUniform1f(uDotAlpha, 0.60f)
        GLES20.glDrawArrays(GLES20.GL_POINTS, starts[kind], counts[kind])
        // 本色填充
        GLES20.glUniform1f(uDotHalo, 0f)
        GLES20.glUniform1f(uDotSize, sizePx)
        GLES20.glUniform3f(uDotColor, r, g, b)
        GLES20.glUniform1f(uDotAlpha, a)
        GLES20.glDrawArrays(GLES20.GL_POINTS, starts[kind], counts[kind])
        // 白心（halo=2）
        GLES20.glUniform1f(uDotHalo, 2f)
        GLES20.glUniform1f(uDotSize, sizePx * 0.46f)
        GLES20.glUniform1f(uDotAlpha, 0.95f)
        GLES20.glDrawArrays(GLES20.GL_POINTS, starts[kind], counts[kind])
    }

    // geo → 单位向量
    private fun vec(lat: Double, lon: Double): FloatArray {
        val la = Math.toRadians(lat).toFloat()
        val lo = Math.toRadians(lon).toFloat()
        val cl = cos(la)
        return floatArrayOf(cl * cos(lo), sin(la), -cl * sin(lo))
    }

    // ---------------------------------------------------------------------
    // textures & shader helpers
    // ---------------------------------------------------------------------

    private fun loadTexture(name: String): Int {
        val h = IntArray(1); GLES20.glGenTextures(1, h, 0)
        // A missing or undecodable asset returns the still-empty texture name, which the globe
        // then samples.
        val bmp = runCatching { ctx.assets.open("globe/$name").use { BitmapFactory.decodeStream(it) } }.getOrNull()
            ?: return h[0]
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, h[0])
        // S repeats across the longitude seam, while T clamps so the poles do not bleed into each
        // other.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        // The bitmap is uploaded at level 0 and the mipmaps are generated after it, which the
        // LINEAR_MIPMAP_LINEAR min filter needs.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0)
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        bmp.recycle()
        return h[0]
    }

    private fun program(vs: String, fs: String): Int {
        val v = shader(GLES20.GL_VERTEX_SHADER, vs)
        val f = shader(GLES20.GL_FRAGMENT_SHADER, fs)
        return GLES20.glCreateProgram().also {
            GLES20.glAttachShader(it, v); GLES20.glAttachShader(it, f)
            GLES20.glLinkProgram(it)
            val ok = IntArray(1); GLES20.glGetProgramiv(it, GLES20.GL_LINK_STATUS, ok, 0)
            if (ok[0] == 0) throw RuntimeException("globe link: ${GLES20.glGetProgramInfoLog(it)}")
            // Shaders are deleted only after a successful link; the program keeps them alive while
            // it exists.
            GLES20.glDeleteShader(v); GLES20.glDeleteShader(f)
        }
    }

    private fun shader(type: Int, src: String): Int {
        val h = GLES20.glCreateShader(type)
        GLES20.glShaderSource(h, src)
        GLES20.glCompileShader(h)
        val ok = IntArray(1); GLES20.glGetShaderiv(h, GLES20.GL_COMPILE_STATUS, ok, 0)
        // Throws with the driver's info log instead of returning a handle that failed to compile.
        if (ok[0] == 0) throw RuntimeException("globe compile: ${GLES20.glGetShaderInfoLog(h)}")
        return h
    }

    /**
     * Quadratic ease-in-out with matching halves. For example, p=0.25 gives 0.125, p=0.5 gives
     * 0.5, and p=0.75 gives 1 - 0.25 / 2 = 0.875.
     */
    private fun easeInOut(p: Float): Float = if (p < .5f) 2f * p * p else 1f - (2f - 2f * p).let { it * it } / 2f

    // ---------------------------------------------------------------------
    // GLSL
    // ---------------------------------------------------------------------

    private companion object {
        // 全屏背景：深空渐变 + 程序化星空 + 地球外面的光晕。
        // uCenter / uRadius 以屏幕高度为单位，uCenter 相对屏幕中心。
        const val BG_VS = """
attribute vec2 aPos;
varying vec2 vUv;
void main() {
    vUv = aPos * 0.5 + 0.5;
    gl_Position = vec4(aPos, 0.0, 1.0);
}
"""

        /**
         * The star field lays a 42-cell grid over screen height, with x corrected for aspect so
         * cells stay square. Cells whose hash passes the threshold draw one offset twinkling star.
         * Glow uses d = distance / radius: it is 1 inside the disc, and at d=1.3 it falls to
         * exp(-(0.3 * 3.4)^2) ≈ 0.35.
         */
        const val BG_FS = """
precision mediump float;
varying vec2 vUv;
uniform vec2 uCenter;
uniform float uRadius;
uniform float uAspect;
uniform float uTime;

float hash(vec2 p) { return fract(sin(dot(p, vec2(127.1, 311.7))) * 43758.5453123); }

void main() {
    // 深空底色
    vec3 col = mix(vec3(0.010, 0.015, 0.030), vec3(0.032, 0.042, 0.080), vUv.y);

    // 星星（程序化，不占贴图）
    vec2 sp = vec2((vUv.x - 0.5) * uAspect + 0.5, vUv.y) * 42.0;
    vec2 cell = floor(sp);
    vec2 f = fract(sp) - 0.5;
    float r = hash(cell);
    if (r > 0.968) {
        vec2 off = (vec2(hash(cell + 3.1), hash(cell + 7.7)) - 0.5) * 0.7;
        float d = length(f - off);
        float tw = 0.6 + 0.4 * sin(uTime * 1.1 + r * 70.0);
        col += vec3(0.72, 0.80, 1.0) * smoothstep(0.10, 0.0, d) * tw * 0.9;
    }

    // 地球外面的光晕
    vec2 p = vec2((vUv.x - 0.5) * uAspect - uCenter.x, (vUv.y - 0.5) - uCenter.y);
    float d = length(p) / max(uRadius, 0.0001);
    float glow = exp(-pow(max(d - 1.0, 0.0) * 3.4, 2.0));
    col += vec3(0.18, 0.40, 1.00) * glow * 0.40;
    col += vec3(0.34, 0.26, 0.95) * exp(-pow(d * 0.9, 4.0)) * 0.09;

    gl_FragColor = vec4(col, 1.0);
}
"""

        // 地球球面：夜景贴图 + 漫反射 + 大气边缘光 + 高光。
        const val GLOBE_VS = """
attribute vec3 aPos;
attribute vec2 aUv;
uniform mat4 uMvp;
uniform mat4 uModel;
uniform vec2 uOffset;
varying vec2 vUv;
varying vec3 vN;
void main() {
    vUv = aUv;
    vN = normalize(vec3(uModel * vec4(aPos, 0.0)));
    vec4 p = uMvp * vec4(aPos, 1.0);
    p.xy += uOffset * p.w;
    gl_Position = p;
}
"""

        /**
         * The view is only a translation along Z, so the model-rotated normal can be compared with
         * the fixed view vector (0,0,1). Texture brightness ranges from 0.62x when unlit to 1.27x
         * when fully lit; rim light rises toward the edge where ndv goes to 0.
         */
        const val GLOBE_FS = """
precision mediump float;
varying vec2 vUv;
varying vec3 vN;
uniform sampler2D uTex;
uniform vec3 uLight;
void main() {
    vec3 n = normalize(vN);
    vec3 v = vec3(0.0, 0.0, 1.0);
    float ndv = clamp(dot(n, v), 0.0, 1.0);
    float ndl = clamp(dot(n, normalize(uLight)), 0.0, 1.0);

    vec3 base = texture2D(uTex, vUv).rgb;
    vec3 col = base * (0.62 + 0.65 * ndl);
    col += vec3(0.010, 0.024, 0.062);         // 海洋的冷蓝环境光

    // 大气边缘光：越靠边越亮，像一层空气
    float rim = pow(1.0 - ndv, 3.2);
    col += vec3(0.16, 0.38, 1.00) * rim * 0.85;

    // 一点点高光（收窄），让球有体积感又不糊
    float spec = pow(max(dot(reflect(-normalize(uLight), n), v), 0.0), 42.0);
    col += vec3(0.14, 0.20, 0.38) * spec * 0.55;

    gl_FragColor = vec4(col, 1.0);
}
"""

        // 点集：一个程序，用 uHalo 切换：0=彩色点 / 1=黑色外圈 / 2=白心 / 3=向上的火光柱。
        // gl_PointSize 取 uSize；背面的点按 uModel 变换后的 z 淡出。
        const val DOT_VS = """
attribute vec3 aPos;
uniform mat4 uMvp;
uniform mat4 uModel;
uniform float uSize;
uniform vec2 uOffset;
uniform float uLift;
uniform float uTime;
varying float vFade;
void main() {
    // uMvp 里已经含 model，所以位置只用 aPos；uModel 只用来判断正反面
    vec4 wp = uModel * vec4(aPos, 1.0);
    vFade = smoothstep(0.02, 0.26, wp.z);
    // 稍微抬高一点，避免和球面 z-fighting
    vec4 p = uMvp * vec4(aPos * 1.013, 1.0);
    p.xy += uOffset * p.w;
    p.y += uLift * p.w;          // 火光柱：把点整体上移半个高度，让底端落在雪场上
    gl_Position = p;
    gl_PointSize = uSize;
}
"""

        /**
         * uHalo is a float, so modes are picked by thresholds at 0.5, 1.5 and 2.5 rather than by
         * equality. Every mode discards fragments with alpha under 0.02 and multiplies the final
         * alpha by vFade, so back-side points fade out.
         */
        const val DOT_FS = """
precision mediump float;
varying float vFade;
uniform vec3 uColor;
uniform float uAlpha;
uniform float uHalo;
uniform float uTime;
void main() {
    vec2 c = gl_PointCoord - vec2(0.5);
    float d = length(c);
    float a;
    vec3 col;
    if (uHalo > 2.5) {
        // 向上飞腾的火光：中间亮、两边虚，越往上越淡，带一点呼吸
        float x = abs(gl_PointCoord.x - 0.5) * 2.0;
        float y = gl_PointCoord.y;                       // 0 = 顶端
        // 细长光柱：中间一条细芯，越往上越淡，底端柔化（不要方贴图感）
        float band = smoothstep(0.26, 0.0, x);
        float up = smoothstep(0.0, 1.05, y);
        float tip = smoothstep(0.0, 0.22, y);
        float flick = 0.86 + 0.14 * sin(uTime * 9.0 + y * 12.0);
        a = band * up * tip * flick * (1.0 - x * 0.55);
        col = vec3(1.0, 0.80, 0.42);
        if (a < 0.02) discard;
        gl_FragColor = vec4(col * 1.35, a * uAlpha * vFade);
        return;
    }
    if (uHalo > 1.5) {
        a = smoothstep(0.5, 0.18, d);
        col = vec3(1.0);
    } else if (uHalo > 0.5) {
        a = smoothstep(0.5, 0.16, d);
        col = vec3(0.0);
    } else {
        a = smoothstep(0.5, 0.30, d);
        col = uColor;
    }
    if (a < 0.02) discard;
    gl_FragColor = vec4(col, a * uAlpha * vFade);
}
"""
    }
}
