/*
 * Draws a ring of lineCount radial ticks around the view's center and colors the leading ticks
 * according to progress as a percentage. The lys_progress attributes set the radius, tick count,
 * width, length and both colors. onSizeChanged records the size that onDraw uses as the center,
 * and assigning progress triggers a redraw.
 */
package vpn.fast.u

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import vpn.fast.R

class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var mWidth : Int = 0
    private var mHeight : Int = 0

    var progress : Int = 0
        set(value) {
            field = value
            // invalidate schedules onDraw, so a new value shows without further calls.
            invalidate()
        }

    private var progressPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)

    private var lineColor : Int = Color.BLACK
    private var lineProgressColor : Int = Color.BLUE

    private var innerR : Float = 50f
    private var lineCount : Int = 30
    private var lineWidth : Float = 6f
    private var lineLength : Float = 30f

    init {

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.lys_progress)

        innerR = typedArray.getDimension(R.styleable.lys_progress_radius, 50f)
        lineCount = typedArray.getInt(R.styleable.lys_progress_line_count, 30)
        lineWidth = typedArray.getDimension(R.styleable.lys_progress_line_width, 6f)
        lineColor = typedArray.getColor(R.styleable.lys_progress_line_bg_color, Color.BLACK)
        lineProgressColor = typedArray.getColor(R.styleable.lys_progress_line_progress_color, Color.BLUE)
        lineLength = typedArray.getDimension(R.styleable.lys_progress_line_length, 30f)

        typedArray.recycle()

        progressPaint.strokeWidth = lineWidth
        progressPaint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        for (i in 0 until lineCount) {
            canvas.save()

            // Each tick is rotated around the center by an equal step; with 30 lines the step is
            // 12 degrees.
            val degree = (360f / lineCount) * i
            canvas.rotate(degree, (mWidth / 2).toFloat(), (mHeight / 2).toFloat())

            // Example: progress 50 with 30 lines gives a threshold of 15, so ticks 0 to 15 (16
            // ticks) are filled. The progress > 0 guard keeps tick 0 unfilled at zero.
            val filled = progress > 0 && i <= progress / 100f * lineCount
            val color = if (filled) lineProgressColor else lineColor

            progressPaint.color = color

            // The tick is drawn vertically above the center, from innerR + lineLength down to
            // innerR, and the rotation moves it into place.
            canvas.drawLine((mWidth / 2).toFloat(),(mHeight / 2) - innerR - lineLength, (mWidth / 2).toFloat(),(mHeight / 2) - innerR, progressPaint)

            canvas.restore()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val wm = MeasureSpec.getMode(widthMeasureSpec)

        // When width is not exact, the side is computed as twice innerR + lineLength plus 9, for
        // example 169 with the defaults; the height mode is not checked.
        if (wm != MeasureSpec.EXACTLY){
            val allLength = ((innerR + lineLength) * 2 + 9).toInt()
            val measureSpec = MeasureSpec.makeMeasureSpec(allLength, MeasureSpec.EXACTLY)
            setMeasuredDimension(measureSpec, measureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // These values are stored for onDraw, which uses them to find the center.
        mWidth = w
        mHeight = h
    }
}
