// Stand-in for the maker's com.cyratia.share.chart.PointChartView: a chart drawing a dot per point
// and, as a Poincare plot, an ellipse centred on the points' mean along the line of identity.
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class PointChartView extends ChartView {

    // Half-axes of the ellipse in chart units: r1 along the line of identity (SD2), r2 across it (SD1).
    public float r1, r2;

    public PointChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas, Series drawn) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(drawn.lineColor);
        for (double[] point : drawn.points) {
            canvas.drawCircle(toX(point[0]), toY(point[1]), drawn.width / 2f, paint);
        }
        if (drawn.points.isEmpty()) {
            return;
        }
        double meanX = 0, meanY = 0;
        for (double[] point : drawn.points) {
            meanX += point[0] / drawn.points.size();
            meanY += point[1] / drawn.points.size();
        }
        // The ellipse is traced in chart units, its axes turned 45 degrees, then mapped to pixels.
        Path ellipse = new Path();
        double diagonal = Math.sqrt(0.5);
        for (int step = 0; step <= 72; step++) {
            double angle = step * Math.PI / 36;
            double along = r1 * Math.cos(angle), across = r2 * Math.sin(angle);
            float x = toX(meanX + (along - across) * diagonal);
            float y = toY(meanY + (along + across) * diagonal);
            if (step == 0) {
                ellipse.moveTo(x, y);
            } else {
                ellipse.lineTo(x, y);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        canvas.drawPath(ellipse, paint);
    }
}
