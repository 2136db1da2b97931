/*
 * Draws the stop marker of a timeline row: a dashed vertical line over the full row height, then a
 * ring at a fixed point 18dp from the top, with the centre filled in when isPassed is true.
 */
package it.cyronor.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

@Suppress("UNUSED_PARAMETER")
class StopRowDotDrawer(
    private val dotColor: Color,
    private val isPassed: Boolean
) : (DrawScope) -> Unit {
    /**
     * Draws the dashed timeline line and the stop dot.
     */
    override fun invoke(scope: DrawScope) {
        val x = scope.size.width / 2
        // A fixed 18dp offset keeps the dot at the same height whatever the height of the row.
        val y = with(scope) { 18.dp.toPx() }

        // Vertical line (thin, dashed)
        scope.drawLine(
            color = C.border,
            start = Offset(x, 0f),
            end = Offset(x, scope.size.height),
            strokeWidth = with(scope) { 2.dp.toPx() },
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(7f, 6f), 0f)
        )

        // Background circle (cancella la linea)
        scope.drawCircle(
            color = C.bg,
            radius = with(scope) { 6.dp.toPx() },
            center = Offset(x, y)
        )

        // Colored circle border
        scope.drawCircle(
            color = dotColor,
            radius = with(scope) { 6.dp.toPx() },
            center = Offset(x, y),
            style = Stroke(width = with(scope) { 2.dp.toPx() })
        )

        // Filled center if passed
        if (isPassed) {
            // The 2dp stroke is centred on the 6dp radius, so the ring spans 5 to 7dp, and this
            // 3dp fill leaves a 2dp gap inside it.
            scope.drawCircle(
                color = dotColor,
                radius = with(scope) { 3.dp.toPx() },
                center = Offset(x, y)
            )
        }
    }
}
