// STAND-IN for the host's part, the window's surface: compiled with the tests only.
// Under Robolectric a SurfaceView's holder has no surface and lockCanvas() gives null. This shadow's
// holder keeps the callbacks, hands out a valid Surface and a Canvas over a Bitmap the size of the view,
// and keeps the last frame posted, so the game's own loop runs and draws.
package com.example.cassebrique3

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView

@Implements(SurfaceView::class)
class ShadowWindowSurfaceView : ShadowSurfaceView() {
    private val windowHolder = WindowHolder()

    @Implementation
    override fun getHolder(): SurfaceHolder = windowHolder

    inner class WindowHolder : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        private val bitmap by lazy {
            Bitmap.createBitmap(maxOf(1, realView.width), maxOf(1, realView.height), Bitmap.Config.ARGB_8888)
        }
        @Volatile var framesPosted = 0
        @Volatile var lastFrame: Canvas? = null

        override fun getSurface(): Surface = surface
        override fun lockCanvas(): Canvas = Canvas(bitmap)
        override fun unlockCanvasAndPost(canvas: Canvas) { lastFrame = canvas; framesPosted++ }
    }
}
