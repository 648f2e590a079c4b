/*
 * Turns decoded video frames into encoder input on the GPU. The constructor runs setUp, which
 * binds an EGL context to the encoder's input Surface, builds a two-shader program and an external
 * texture, and wraps that texture in a SurfaceTexture whose Surface is handed to the decoder. Each
 * drawFrame call first blocks on lock until FrameListener raises frameAvailable, then latches that
 * image, draws it over the whole viewport, stamps its time and swaps it into the encoder. Calls
 * must go constructor, decoderSurface given to the decoder, one drawFrame per released frame, then
 * close. close also runs inside the constructor on any setup failure.
 */
package com.selvivan.toolbox;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * EGL/GLES bridge between the video decoder's output and the encoder's input surface. The decoder
 * renders into decoderSurface (a SurfaceTexture); drawFrame scales each frame to the encoder size
 * and submits it with its time stamp. All EGL and GL calls run on the thread that built it.
 */
public final class EncoderSurface {
    /**
     * drawFrame waits at most this long for one frame; in nanoseconds that is 2_500 * 1_000_000 =
     * 2.5e9.
     */
    private static final long FRAME_TIMEOUT_MS = 2_500L;
    /**
     * Passes each corner position straight through and multiplies its texture coordinate by uTex,
     * which drawFrame fills with the SurfaceTexture transform so the decoder's crop and flip are
     * applied.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTex;\nattribute vec4 aPos;\nattribute vec4 aCoord;\n"
            + "varying vec2 vCoord;\nvoid main() {\n  gl_Position = aPos;\n  vCoord = (uTex * aCoord).xy;\n}\n";
    /**
     * The extension line must come first because samplerExternalOES only exists under
     * GL_OES_EGL_image_external, the texture type a SurfaceTexture feeds.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\nvarying vec2 vCoord;\nuniform samplerExternalOES sTex;\n"
            + "void main() {\n  gl_FragColor = texture2D(sTex, vCoord);\n}\n";
    /** Full-screen triangle strip, x, y, s, t per corner. */
    private static final float[] QUAD = {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    /** The decoder renders here. */
    public Surface decoderSurface;
    /** FrameListener sets frameAvailable under this lock and notifies it. */
    public final Object lock = new Object();
    /**
     * Read and written only while holding lock; drawFrame clears it after consuming one frame.
     */
    public boolean frameAvailable;

    /**
     * Encoder size, used as the viewport; the source size only sets the SurfaceTexture buffer size
     * in setUp.
     */
    private final int width, height;
    private final float[] texMatrix = new float[16];
    /**
     * A direct, native-order buffer is used because GL reads client-side vertex arrays from native
     * memory; 16 floats * 4 bytes = 64 bytes. After put the position sits at the end, which is why
     * drawFrame sets it before each pointer call.
     */
    private final FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer().put(QUAD);
    /**
     * Not final because close releases it and sets it to null.
     */
    private Surface encoderInput;
    /**
     * The EGL handles start at the NO_ values so close can tell how far setUp got and release only
     * what exists.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture surfaceTexture;
    /**
     * Zero in program or texture means not created, which close relies on.
     */
    private int program, texture, posLoc, coordLoc, matrixLoc;

    public EncoderSurface(Surface encoderInput, int width, int height, int sourceWidth, int sourceHeight) throws IOException {
        this.encoderInput = encoderInput;
        this.width = width;
        this.height = height;
        // Any failure in setUp releases the partly built EGL and GL state through close before the
        // exception is passed on.
        try {
            setUp(sourceWidth, sourceHeight);
        } catch (IOException | RuntimeException e) {
            close();
            throw e;
        }
    }

    /**
     * Order matters: display, config, context, window surface, make current. Every GL call after
     * that needs a current context.
     */
    private void setUp(int sourceWidth, int sourceHeight) throws IOException {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) throw new IOException("eglGetDisplay failed");
        int[] version = new int[2];
        // The same array receives the major version at index 0 and the minor version at index 1.
        // The display is reset on failure so close does not terminate a display that never
        // initialized.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new IOException("eglInitialize failed");
        }
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a video encoder, with
        // 8-bit red, green and blue and ES 2 rendering.
        int[] configAttribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is requested; the call fails when none matches or the slot stays
        // empty.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, count, 0) || count[0] < 1 || configs[0] == null) {
            throw new IOException("eglChooseConfig: no recordable RGB888 config");
        }
        // Client version 2 matches the GLES20 calls used everywhere below.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        checkEgl("eglCreateContext");
        if (context == null || context == EGL14.EGL_NO_CONTEXT) throw new IOException("eglCreateContext failed");
        // The window surface sits on the encoder's input Surface, so every eglSwapBuffers in
        // drawFrame hands one frame to the encoder.
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoderInput, new int[]{EGL14.EGL_NONE}, 0);
        checkEgl("eglCreateWindowSurface");
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) throw new IOException("eglCreateWindowSurface failed");
        if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) throw new IOException("eglMakeCurrent failed");

        program = GLES20.glCreateProgram();
        if (program == 0) throw new IOException("glCreateProgram failed");
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Once attached and linked, the shaders are freed together with the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // Only after a successful link are the attribute and uniform locations looked up.
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) throw new IOException("glLinkProgram: " + GLES20.glGetProgramInfoLog(program));
        posLoc = GLES20.glGetAttribLocation(program, "aPos");
        coordLoc = GLES20.glGetAttribLocation(program, "aCoord");
        matrixLoc = GLES20.glGetUniformLocation(program, "uTex");
        // The lookups return -1 when a name is missing from the linked program, so a negative
        // value aborts setup.
        if (posLoc < 0 || coordLoc < 0 || matrixLoc < 0) throw new IOException("shader locations missing");

        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        texture = ids[0];
        // SurfaceTexture images can only be sampled through the external OES target; linear
        // filtering handles the scale from the source size to the encoder size.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        checkGl("texture setup");

        // The SurfaceTexture writes into the texture name created above; its default buffer size
        // tells the decoder what size to produce.
        surfaceTexture = new SurfaceTexture(texture);
        surfaceTexture.setDefaultBufferSize(sourceWidth, sourceHeight);
        // This thread has no Looper, so frame callbacks arrive on the main thread.
        surfaceTexture.setOnFrameAvailableListener(new FrameListener(this));
        decoderSurface = new Surface(surfaceTexture);
    }

    /**
     * Returns the compiled shader id. On a compile failure it reads the log before deleting the
     * shader, because the log is gone once the shader is deleted.
     */
    private int compile(int type, String source) throws IOException {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) throw new IOException("glCreateShader failed");
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException("glCompileShader: " + log);
        }
        return shader;
    }

    /**
     * eglGetError reports the result of the last EGL call on this thread, so it must run right
     * after the call being checked.
     */
    private static void checkEgl(String what) throws IOException {
        int error = EGL14.eglGetError();
        if (error != EGL14.EGL_SUCCESS) throw new IOException(what + ": EGL error 0x" + Integer.toHexString(error));
    }

    private static void checkGl(String what) throws IOException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) throw new IOException(what + ": GL error 0x" + Integer.toHexString(error));
    }

    /** Waits for the frame the decoder just released, draws it scaled to the encoder size, submits it. */
    public void drawFrame(long presentationTimeUs) throws IOException, InterruptedException {
        // The remaining time is recomputed on every pass, so a wakeup without a frame only waits
        // out what is left. For example, after 1 s has passed leftMs is 1500. Once less than 1 ms
        // remains, leftMs is 0 and the loop throws instead of calling wait(0), which would never
        // time out.
        synchronized (lock) {
            long deadline = System.nanoTime() + FRAME_TIMEOUT_MS * 1_000_000L;
            while (!frameAvailable) {
                long leftMs = (deadline - System.nanoTime()) / 1_000_000L;
                if (leftMs <= 0L) throw new IOException("视频解码画面等待超时 (frame timeout)");
                lock.wait(leftMs);
            }
            // The flag is cleared under the lock, so a frame announced after this point raises it
            // again for the next call.
            frameAvailable = false;
        }
        // updateTexImage latches the newest decoder image into the texture and has to run on this
        // GL thread. The transform matrix maps the quad's 0..1 coordinates onto the valid region
        // of that image.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        GLES20.glUniformMatrix4fv(matrixLoc, 1, false, texMatrix, 0);
        // One stride of 16 bytes covers the four floats of a corner. Position 0 starts the x, y
        // pair and position 2 starts the s, t pair.
        quad.position(0);
        GLES20.glVertexAttribPointer(posLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(posLoc);
        quad.position(2);
        GLES20.glVertexAttribPointer(coordLoc, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(coordLoc);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(posLoc);
        GLES20.glDisableVertexAttribArray(coordLoc);
        checkGl("glDrawArrays");
        // EGL takes nanoseconds, so microseconds are multiplied by 1000; for example 33_333 µs
        // becomes 33_333_000 ns. The time must be set before the swap that submits the frame.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTimeUs * 1000L);
        if (!EGL14.eglSwapBuffers(display, eglSurface)) {
            throw new IOException("eglSwapBuffers: EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /** Releases everything made here, including the encoder's input Surface. A second call does nothing. */
    public void close() {
        // The GL names can only be deleted when a display and a context exist.
        if (display != EGL14.EGL_NO_DISPLAY && context != EGL14.EGL_NO_CONTEXT) {
            // GL names are deleted while the context is still current.
            if (program != 0) GLES20.glDeleteProgram(program);
            if (texture != 0) GLES20.glDeleteTextures(1, new int[]{texture}, 0);
        }
        // Zeroing these makes a second close skip the deletes.
        program = 0;
        texture = 0;
        if (surfaceTexture != null) surfaceTexture.release();
        surfaceTexture = null;
        if (decoderSurface != null) decoderSurface.release();
        decoderSurface = null;
        // The context is unbound first so the surface and context can be destroyed, and then the
        // thread's EGL state and the display are released.
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, eglSurface);
            if (context != null && context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        // Nulled so a repeated close does not release the Surface again.
        if (encoderInput != null) encoderInput.release();
        encoderInput = null;
    }
}
