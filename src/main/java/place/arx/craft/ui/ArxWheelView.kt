/*
 * Draws a prize wheel and spins it so a chosen sector stops under a fixed pointer at the top.
 * setPrizes supplies the sectors, onDraw paints them rotated by rotationDeg, and spinTo animates
 * rotationDeg toward a computed angle. rotationDeg is the only state that the animator and drawing
 * share. Cancelling a spin, whether from spinTo or on detach, still fires the earlier end
 * callback.
 */
package place.arx.craft.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.animation.PathInterpolator
import place.arx.craft.ArxHub

/**
 * Лаки-вил: диск разбит на секторы за каждый приз своего цвета. При спине мы
 * анимируем rotationDeg так, чтобы нужный сектор оказался под фиксированной
 * стрелкой вверху (начало угла canvas'ного arc() — правая сторона, поэтому
 * -90° = "12 часов").
 */
class ArxWheelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    /**
     * Index order matters: sector i and spinTo(i) refer to the same element.
     */
    private var prizes: List<ArxHub.Prize> = emptyList()

    fun setPrizes(list: List<ArxHub.Prize>) {
        prizes = list
        invalidate()
    }

    private val dp = resources.displayMetrics.density
    private val sectorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFF1F2A33.toInt()
        strokeWidth = 6f * dp
    }
    private val dividerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0x33000000.toInt()
        strokeWidth = 1.5f * dp
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFFFFFFF.toInt()
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        setShadowLayer(3f * dp,
            0f, 1f * dp, 0x99000000.toInt())
    }
    private val hubPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF131B22.toInt() }
    private val hubRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = 0xFFE7B44A.toInt()
        strokeWidth = 3f * dp
    }
    private val pointerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFE7B44A.toInt()
        setShadowLayer(4f * dp,
            0f, 2f * dp, 0x88000000.toInt())
    }

    private val oval = RectF()
    private val arrow = Path()

    /**
     * Accumulated clockwise rotation in degrees. It can exceed 360 during a spin and is reduced
     * modulo 360 when a spin ends.
     */
    private var rotationDeg = 0f
    private var animator: ValueAnimator? = null

    /**
     * True only while an animation is running, not while one is merely assigned.
     */
    val isSpinning: Boolean get() = animator?.isRunning == true

    /**
     * Вертушка, чтобы приз [index] (под номером in [prizes]) остановился под стрелкой.
     * Итоговая rotationDeg берётся из текущей + несколько оборотов + дельта до цели.
     */
    fun spinTo(index: Int, onEnd: () -> Unit) {
        val n = prizes.size
        // With no prizes there is nothing to align, so the callback runs at once, synchronously.
        if (n == 0) { onEnd(); return }
        val step = 360f / n
        // Сектор i рисуется от верха (-90° в arc) по часовой, его центр отстоит от верха на (index*step + step/2).
        // Под стрелкой (top) мы хотим: rotationDeg + (index*step + step/2) ≡ 0  (mod 360)
        // => rotationDeg = -index*step - step/2 - k*360, для любого целого k.
        val target = ((-(index * step + step / 2f) - rotationDeg) % 360f + 360f) % 360f
        // With the example above, finalDeg is 0 + 1800 + 225 = 2025, which is still congruent to
        // 225 modulo 360.
        val finalDeg = rotationDeg + 360f * 5f + target  // минимум 5 полных оборотов

        // Cancelling runs the previous animator's end listener, so the previous caller's onEnd
        // still fires and its rotationDeg is reduced modulo 360.
        animator?.cancel()
        val va = ValueAnimator.ofFloat(rotationDeg, finalDeg).apply {
            duration = 4800L
            interpolator = PathInterpolator(0.12f, 0.67f, 0.1f, 1f)
            addUpdateListener {
                rotationDeg = it.animatedValue as Float
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Keeps rotationDeg small between spins; 2025 becomes 225, which draws
                    // identically.
                    rotationDeg %= 360f
                    onEnd()
                }
            })
        }
        va.start()
        animator = va
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Makes the view square, using the smaller side unless the height is unconstrained, in
        // which case the width alone decides.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) w = minOf(w, h)
        setMeasuredDimension(w, w)
    }

    override fun onDraw(canvas: Canvas) {
        val size = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        // The 14 dp margin leaves room above the disc for the pointer, whose tip sits 10 dp
        // outside the rim.
        val r = size / 2f - 14f * dp
        oval.set(cx - r, cy - r, cx + r, cy + r)

        val n = prizes.size
        if (n > 0) {
            val step = 360f / n
            labelPaint.textSize = 0.13f * r

            canvas.save()
            canvas.rotate(rotationDeg, cx, cy)
            for (i in 0 until n) {
                val start = -90f + i * step
                sectorPaint.color = prizes[i].color
                canvas.drawArc(oval, start, step, true, sectorPaint)
                canvas.drawArc(oval, start, step, true, dividerPaint)
            }
            // Подписи — поворачиваем canvas к центру каждого сектора и пишем у верхнего края
            for (i in 0 until n) {
                canvas.save()
                // Text is placed at 12 o'clock and then rotated, so turning by the sector's centre
                // offset puts it mid-sector. Sectors start at -90, which matches the untransformed
                // top.
                canvas.rotate(i * step + step / 2f, cx, cy)
                canvas.drawText(prizes[i].coins.toString(), cx, cy - r * 0.7f, labelPaint)
                canvas.restore()
            }
            // Restores the outer save, so the rim, hub and pointer below are drawn unrotated and
            // stay fixed while the sectors turn.
            canvas.restore()
        }

        // Ободок + центр
        canvas.drawCircle(cx, cy, r, rimPaint)
        canvas.drawCircle(cx, cy, r * 0.16f, hubPaint)
        canvas.drawCircle(cx, cy, r * 0.16f, hubRingPaint)

        // Указатель вверху — треугольник
        val topY = cy - r - 10f * dp
        arrow.reset()
        arrow.moveTo(cx - 14f * dp, topY)
        arrow.lineTo(cx + 14f * dp, topY)
        // The tip points down into the disc, 30 dp below the base, overlapping the rim by about 20
        // dp.
        arrow.lineTo(cx, topY + 30f * dp)
        arrow.close()
        canvas.drawPath(arrow, pointerPaint)
    }

    override fun onDetachedFromWindow() {
        // Stops further invalidate calls on a detached view. This also fires the pending onEnd
        // through the end listener.
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
