/*
 * Shows the live camera image as a full-screen background in a GL view that is exposed as a
 * Flutter platform view, draws glowing fog points over it, and reports the camera pose on every
 * frame. Construction creates or reuses the shared session in ArSessionHolder and resumes it.
 * onSurfaceCreated builds the camera texture, quad buffers and both shader programs before any
 * onDrawFrame runs. onSurfaceChanged stores the size and sets displayDirty, which onDrawFrame
 * clears once texture coordinates are remapped. Fog positions arrive through
 * RenderStateHolder.state.fogPoints and are consumed on the GL thread.
 */
package app.ar

import android.app.Activity
import android.content.Context
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Build
import android.view.View
import android.view.WindowManager
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.CameraNotAvailableException
import com.google.ar.core.exceptions.UnavailableException
import io.flutter.plugin.platform.PlatformView
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * The instance is also its own GL renderer, so every callback below runs on the GL thread. dispose
 * only pauses the view: the session stays in ArSessionHolder, and the next instance's initSession
 * reuses it.
 */
class ArRenderer(
    context: Context,
    private val activity: Activity,
    private val poseHub: PoseThrottle,
) : PlatformView, GLSurfaceView.Renderer {

    private val backgroundQuad = CellPoller()

    /**
     * Both sizes start at 1 rather than 0 and are replaced by the real size in onSurfaceChanged.
     */
    private var viewWidth: Int = 1
    private var viewHeight: Int = 1
    /**
     * Starting true makes the first frame send display geometry and map texture coordinates.
     */
    private var displayDirty = true

    /**
     * The matrices are reused every frame rather than allocated per draw.
     */
    private val viewMatrix = FloatArray(16)
    private val projectionMatrix = FloatArray(16)
    private val mvpMatrix = FloatArray(16)

    /**
     * RGBA 8-8-8-8 with a 16-bit depth buffer and no stencil; continuous mode calls onDrawFrame,
     * and so dispatches a pose, on every frame.
     */
    val glView: GLSurfaceView = GLSurfaceView(context).apply {
        preserveEGLContextOnPause = true
        setEGLContextClientVersion(2)
        setEGLConfigChooser(8, 8, 8, 8, 16, 0)
        setRenderer(this@ArRenderer)
        renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
    }

    /**
     * This runs after glView is initialised, because initializers run in declaration order, so
     * initSession can safely call glView.onResume.
     */
    init {
        initSession()
    }

    override fun getView(): View = glView

    override fun dispose() {
        glView.onPause()
    }

    /**
     * A session is created only when none is held. LATEST_CAMERA_IMAGE keeps update from waiting
     * for a new camera image, and depth is enabled only where the device supports it. If creation
     * fails, the view is still resumed, so onDrawFrame clears the screen and returns on the null
     * session. A camera error on resume is ignored here; per-frame failures are caught around
     * update instead.
     */
    private fun initSession() {
        if (ArSessionHolder.session == null) {
            try {
                ArSessionHolder.session = Session(activity).also { s ->
                    val config = Config(s)
                    config.focusMode = Config.FocusMode.AUTO
                    config.updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE
                    config.lightEstimationMode = Config.LightEstimationMode.DISABLED
                    config.planeFindingMode = Config.PlaneFindingMode.HORIZONTAL_AND_VERTICAL
                    config.depthMode = if (s.isDepthModeSupported(Config.DepthMode.AUTOMATIC)) {
                        Config.DepthMode.AUTOMATIC
                    } else {
                        Config.DepthMode.DISABLED
                    }
                    s.configure(config)
                }
            } catch (e: UnavailableException) {
                glView.onResume()
                return
            } catch (e: Exception) {
                glView.onResume()
                return
            }
        }
        try {
            ArSessionHolder.session?.resume()
        } catch (e: CameraNotAvailableException) {
        }
        glView.onResume()
    }

    /**
     * The order of steps matters: geometry and the texture name must reach the session before
     * update, the background must be drawn before the points, and the pose is dispatched last.
     */
    override fun onDrawFrame(gl: GL10) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        val session = ArSessionHolder.session ?: return

        // Geometry goes to the session after a surface change, until a frame maps the texture
        // coordinates. A missing display falls back to rotation 0.
        if (displayDirty) {
            val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                @Suppress("DEPRECATION")
                activity.display?.rotation
            } else {
                @Suppress("DEPRECATION")
                (activity.getSystemService(Context.WINDOW_SERVICE)
                        as WindowManager).defaultDisplay?.rotation
            }
            session.setDisplayGeometry(rotation ?: 0, viewWidth, viewHeight)
        }

        // The camera image is written into this texture during update, so the name must be set
        // first.
        session.setCameraTextureName(backgroundQuad.textureId)

        // If update fails, the whole frame is skipped, including pose dispatch.
        val frame: Frame = try {
            session.update()
        } catch (e: Exception) {
            return
        }

        with(backgroundQuad) {
            // Texture coordinates are mapped on the first frame after a surface change and whenever
            // a frame reports a geometry change. Positions are reset because GL reads each buffer
            // from its current position.
            if (displayDirty || frame.hasDisplayGeometryChanged()) {
                // The quad's corners in normalized device coordinates are turned into camera
                // texture coordinates that match the current rotation and aspect ratio.
                frame.transformCoordinates2d(
                    Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES,
                    quadCoords,
                    Coordinates2d.TEXTURE_NORMALIZED,
                    quadTexCoords,
                )
                displayDirty = false
            }
            quadCoords.position(0)
            quadTexCoords.position(0)

            // Depth testing and depth writes are off so the background never hides the points;
            // both are turned back on after the draw.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST)
            GLES20.glDepthMask(false)
            GLES20.glUseProgram(programId)
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId)
            GLES20.glUniform1i(textureLocation, 0)
            GLES20.glVertexAttribPointer(
                positionLocation, 2, GLES20.GL_FLOAT,
                false, 0, quadCoords,
            )
            GLES20.glVertexAttribPointer(
                texCoordLocation, 2, GLES20.GL_FLOAT,
                false, 0, quadTexCoords,
            )
            GLES20.glEnableVertexAttribArray(positionLocation)
            GLES20.glEnableVertexAttribArray(texCoordLocation)
            // Four vertices in a triangle strip give two triangles that cover the screen, so
            // quadCoordsData must hold four 2-float vertices in strip order.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
            GLES20.glDisableVertexAttribArray(positionLocation)
            GLES20.glDisableVertexAttribArray(texCoordLocation)
            GLES20.glDepthMask(true)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
        }

        val camera = frame.camera
        // Matrices and points are used only while tracking. Near and far planes are 0.1 and 100 in
        // session world units.
        if (camera.trackingState == TrackingState.TRACKING) {
            camera.getViewMatrix(viewMatrix, 0)
            camera.getProjectionMatrix(projectionMatrix, 0, 0.1f, 100f)
            // The result is projection times view with no model matrix, because fog positions are
            // already in world space.
            Matrix.multiplyMM(mvpMatrix, 0, projectionMatrix, 0, viewMatrix, 0)

            with(RenderStateHolder.state) {
                // Fog points are taken once and cleared, so a buffer is built only when new
                // positions arrive. Each point is 4 floats (x, y, z, intensity), so 40 floats give
                // 10 points in a 160-byte buffer. An empty array leaves no buffer and draws
                // nothing.
                fogPoints?.let { positions ->
                    fogPoints = null
                    // Division truncates, so a trailing partial point is dropped: 42 floats give
                    // 10 points, and the last 2 floats are never drawn.
                    pointCount = positions.size / 4
                    pointBuffer = if (pointCount != 0) {
                        ByteBuffer.allocateDirect(positions.size * 4)
                            .order(ByteOrder.nativeOrder())
                            .asFloatBuffer()
                            .also { buf ->
                                buf.put(positions)
                                buf.position(0)
                            }
                    } else {
                        null
                    }
                }

                val buf = pointBuffer
                if (buf != null && pointCount != 0) {
                    GLES20.glUseProgram(pointProgram)
                    GLES20.glUniformMatrix4fv(mvpUniform, 1, false, mvpMatrix, 0)
                    // The point scale follows view height. For a height of 2000 the scale is 1800,
                    // and the shader's 0.45 factor gives 810/w pixels: 405 px at w = 2, and at
                    // most 2025 px because w is clamped to 0.4.
                    GLES20.glUniform1f(pointScaleUniform, viewHeight * 0.90f)
                    GLES20.glEnable(GLES20.GL_BLEND)
                    // Additive blending makes overlapping points brighten each other regardless of
                    // draw order. Depth writes are off so points do not hide one another.
                    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
                    GLES20.glDepthMask(false)

                    // Each vertex is 16 bytes, and both attributes step through the buffer with
                    // this stride.
                    val stride = 4 * 4  // x, y, z, intensity
                    buf.position(0)
                    GLES20.glVertexAttribPointer(
                        positionAttribute, 3, GLES20.GL_FLOAT, false, stride, buf
                    )
                    // Moving to float 3 makes the intensity attribute read floats 3, 7, 11 and so
                    // on. The buffer is left there, and the reset to 0 above undoes it next frame.
                    buf.position(3)
                    GLES20.glVertexAttribPointer(
                        intensityAttribute, 1, GLES20.GL_FLOAT, false, stride, buf
                    )
                    GLES20.glEnableVertexAttribArray(positionAttribute)
                    GLES20.glEnableVertexAttribArray(intensityAttribute)
                    GLES20.glDrawArrays(GLES20.GL_POINTS, 0, pointCount)
                    GLES20.glDisableVertexAttribArray(positionAttribute)
                    GLES20.glDisableVertexAttribArray(intensityAttribute)

                    GLES20.glDepthMask(true)
                    GLES20.glDisable(GLES20.GL_BLEND)
                }
            }
        }

        // Without tracking, only a status with the failure reason is sent, falling back to
        // "UNKNOWN", and the pose step is skipped.
        if (camera.trackingState != TrackingState.TRACKING) {
            poseHub.dispatch(
                mapOf(
                    "tracking"  to false,
                    "reason"    to (camera.trackingFailureReason?.name ?: "UNKNOWN"),
                    "timestamp" to System.currentTimeMillis(),
                )
            )
            return
        }

        // Translation and rotation quaternion come from the camera pose in world coordinates; the
        // timestamp is wall-clock time at dispatch, not the camera image time.
        val pose = camera.pose
        poseHub.dispatch(
            mapOf(
                "tracking"  to true,
                "x"         to pose.tx(),
                "y"         to pose.ty(),
                "z"         to pose.tz(),
                "qx"        to pose.qx(),
                "qy"        to pose.qy(),
                "qz"        to pose.qz(),
                "qw"        to pose.qw(),
                "timestamp" to System.currentTimeMillis(),
            )
        )
    }

    /**
     * Any size change forces geometry to be sent again and texture coordinates to be remapped on
     * the next frame.
     */
    override fun onSurfaceChanged(gl: GL10, width: Int, height: Int) {
        GLES20.glViewport(0, 0, width, height)
        viewWidth  = width
        viewHeight = height
        displayDirty = true
    }

    override fun onSurfaceCreated(gl: GL10, config: EGLConfig) {
        // This near-black colour is all that shows while there is no session or no frame.
        GLES20.glClearColor(0.02f, 0.03f, 0.05f, 1f)

        val textures = IntArray(1)
        // The camera image needs an external OES texture, which takes only clamp-to-edge wrapping
        // and non-mipmap filters.
        GLES20.glGenTextures(1, textures, 0)
        backgroundQuad.textureId = textures[0]
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, backgroundQuad.textureId)
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_S,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_WRAP_T,
            GLES20.GL_CLAMP_TO_EDGE,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MIN_FILTER,
            GLES20.GL_LINEAR,
        )
        GLES20.glTexParameteri(
            GLES11Ext.GL_TEXTURE_EXTERNAL_OES,
            GLES20.GL_TEXTURE_MAG_FILTER,
            GLES20.GL_LINEAR,
        )

        // The buffers are direct and in native byte order, 4 bytes per float, as GL reads them
        // from native memory.
        backgroundQuad.quadCoords = ByteBuffer
            .allocateDirect(backgroundQuad.quadCoordsData.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .also { it.put(backgroundQuad.quadCoordsData); it.position(0) }

        // Eight floats hold four vertices of two texture coordinates each, zeroed until the first
        // frame maps them.
        backgroundQuad.quadTexCoords = ByteBuffer
            .allocateDirect(8 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .also { it.put(FloatArray(8)); it.position(0) }

        // Positions pass through unchanged because the quad is already in device coordinates; the
        // fragment shader samples the camera texture.
        val vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        GLES20.glShaderSource(vs, """
            attribute vec4 a_Position;
            attribute vec2 a_TexCoord;
            varying vec2 v_TexCoord;
            void main() {
                gl_Position = a_Position;
                v_TexCoord = a_TexCoord;
            }
        """)
        GLES20.glCompileShader(vs)

        val fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        GLES20.glShaderSource(fs, """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            varying vec2 v_TexCoord;
            uniform samplerExternalOES u_Texture;
            void main() {
                gl_FragColor = texture2D(u_Texture, v_TexCoord);
            }
        """)
        GLES20.glCompileShader(fs)

        backgroundQuad.programId = GLES20.glCreateProgram().also { p ->
            GLES20.glAttachShader(p, vs)
            GLES20.glAttachShader(p, fs)
            GLES20.glLinkProgram(p)
        }
        backgroundQuad.positionLocation =
            GLES20.glGetAttribLocation(backgroundQuad.programId, "a_Position")
        backgroundQuad.texCoordLocation =
            GLES20.glGetAttribLocation(backgroundQuad.programId, "a_TexCoord")
        backgroundQuad.textureLocation =
            GLES20.glGetUniformLocation(backgroundQuad.programId, "u_Texture")

        // Point size shrinks with clip w, so farther points draw smaller.
        val pvs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER)
        GLES20.glShaderSource(pvs, """
            uniform mat4 u_Mvp;
            uniform float u_PointScale;
            attribute vec4 a_Position;
            attribute float a_Intensity;
            varying float v_Intensity;
            void main() {
                gl_Position = u_Mvp * a_Position;
                v_Intensity = a_Intensity;
                float w = max(gl_Position.w, 0.4);
                gl_PointSize = u_PointScale * 0.45 / w;
            }
        """)
        GLES20.glCompileShader(pvs)

        val pfs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER)
        // heat blends cold to mid for t from 0 to 0.5 and mid to hot for t from 0.5 to 1; t = 0.75
        // lies halfway between mid and hot. r2 reaches 1 at the sprite's inscribed circle, so
        // corners are discarded and points are round. At the centre with intensity 1, alpha is
        // 0.65; at the rim it is about 0.08 of that.
        GLES20.glShaderSource(pfs, """
            precision mediump float;
            varying float v_Intensity;
            vec3 heat(float t) {
                vec3 cold = vec3(0.106, 0.227, 0.420);
                vec3 mid  = vec3(0.302, 0.816, 0.627);
                vec3 hot  = vec3(1.000, 0.369, 0.478);
                return t < 0.5
                    ? mix(cold, mid, t * 2.0)
                    : mix(mid, hot, (t - 0.5) * 2.0);
            }
            void main() {
                vec2 d = gl_PointCoord - vec2(0.5);
                float r2 = dot(d, d) * 4.0;
                if (r2 > 1.0) discard;
                float falloff = exp(-r2 * 2.5);
                float a = falloff * (0.10 + 0.55 * v_Intensity);
                gl_FragColor = vec4(heat(v_Intensity), a);
            }
        """)
        GLES20.glCompileShader(pfs)

        // Handles and locations are stored in the shared state, where onDrawFrame reads them.
        with(RenderStateHolder.state) {
            pointProgram = GLES20.glCreateProgram().also { p ->
                GLES20.glAttachShader(p, pvs)
                GLES20.glAttachShader(p, pfs)
                GLES20.glLinkProgram(p)
            }
            positionAttribute = GLES20.glGetAttribLocation(pointProgram, "a_Position")
            intensityAttribute = GLES20.glGetAttribLocation(pointProgram, "a_Intensity")
            mvpUniform = GLES20.glGetUniformLocation(pointProgram, "u_Mvp")
            pointScaleUniform = GLES20.glGetUniformLocation(pointProgram, "u_PointScale")
        }
    }
}
