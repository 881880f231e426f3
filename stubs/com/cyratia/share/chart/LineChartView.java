// Stand-in for the maker's com.cyratia.share.chart.LineChartView: a chart drawing a line through
// each series' points, the area under it in the fill color, and optionally a mark on each point.
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

public class LineChartView extends ChartView {

    public LineChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas, Series drawn) {
        if (drawn.points.isEmpty()) {
            return;
        }
        double[] first = drawn.points.get(0), last = drawn.points.get(drawn.points.size() - 1);
        Path line = new Path();
        line.moveTo(toX(first[0]), toY(first[1]));
        for (double[] point : drawn.points) {
            line.lineTo(toX(point[0]), toY(point[1]));
        }
        Path area = new Path(line);
        area.lineTo(toX(last[0]), plotBottom);
        area.lineTo(toX(first[0]), plotBottom);
        area.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(drawn.fillColor);
        canvas.drawPath(area, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(drawn.width);
        paint.setColor(drawn.lineColor);
        canvas.drawPath(line, paint);
        if (drawn.showPoints) {
            paint.setStyle(Paint.Style.FILL);
            for (double[] point : drawn.points) {
                canvas.drawCircle(toX(point[0]), toY(point[1]), drawn.width, paint);
            }
        }
    }
}
