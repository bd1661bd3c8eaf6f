/*
 * Image view that scales its drawable evenly to cover the padded area, pinned at the top-left
 * corner, so any overflow is cut off at the right or bottom. Every constructor forces the MATRIX
 * scale type, and the matrix is recomputed in setFrame and again after layout.
 */
package jp.co.dalratix.ux.playerport

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView

class TopCropImageView : AppCompatImageView {

    constructor(context: Context) : super(context, null) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        init()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        recomputeImgMatrix()
    }

    /**
     * This runs before the new bounds apply, so width and height are still the old values, and
     * onLayout recomputes with the final size.
     */
    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        recomputeImgMatrix()
        return super.setFrame(l, t, r, b)
    }

    private fun init() {
        scaleType = ImageView.ScaleType.MATRIX
    }

    // Scales the image to cover the view, anchored at the top-left corner
    private fun recomputeImgMatrix() {
        if (drawable == null) {
            return
        }
        val matrix = imageMatrix
        val scale: Float
        val viewWidth = width - paddingLeft - paddingRight
        val viewHeight = height - paddingTop - paddingBottom
        val drawableWidth = drawable.intrinsicWidth
        val drawableHeight = drawable.intrinsicHeight
        // This compares aspect ratios by cross-multiplying. For a 200x100 image in a 100x100 view,
        // 20000 > 10000, so the scale comes from height (1.0) and 100 px are cut at the right. A
        // relatively taller image scales by width instead.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = viewHeight.toFloat() / drawableHeight.toFloat()
        } else {
            scale = viewWidth.toFloat() / drawableWidth.toFloat()
        }
        matrix.setScale(scale, scale)
        imageMatrix = matrix
    }


}
