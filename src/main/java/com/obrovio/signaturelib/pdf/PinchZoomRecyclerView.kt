package com.obrovio.signaturelib.pdf

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView of PDF pages with pinch zoom and horizontal pan. Children are drawn scaled by
 * scaleFactor from the top left corner and shifted left by offsetX (unzoomed pixels), so a screen
 * point maps to the unzoomed list as x = screenX / scaleFactor + offsetX and
 * y = computeVerticalScrollOffset() + screenY / scaleFactor.
 */
class PinchZoomRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    var scaleFactor = 1f
        private set

    var offsetX = 0f
        private set

    private var lastTouchX = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            scaleFactor = (scaleFactor * detector.scaleFactor).coerceIn(1f, MAX_SCALE)
            panBy(0f)
            return true
        }
    })

    override fun onTouchEvent(e: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(e)
        if (e.actionMasked == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress && scaleFactor > 1f) {
            panBy((lastTouchX - e.x) / scaleFactor)
        }
        lastTouchX = e.x
        return super.onTouchEvent(e)
    }

    /**
     * Moves the visible window by dx unzoomed pixels, keeping it inside the page width.
     */
    private fun panBy(dx: Float) {
        offsetX = (offsetX + dx).coerceIn(0f, width - width / scaleFactor)
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        canvas.scale(scaleFactor, scaleFactor)
        canvas.translate(-offsetX, 0f)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    companion object {
        private const val MAX_SCALE = 3f
    }
}
