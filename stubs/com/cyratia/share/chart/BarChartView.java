// Stand-in for the maker's com.cyratia.share.chart.BarChartView: a chart drawing one bar per
// point, centred on its x and rising from the bottom of the plot, as wide as the series' bar width.
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class BarChartView extends ChartView {

    public BarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawSeries(Canvas canvas, Series drawn) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(drawn.lineColor);
        for (double[] point : drawn.points) {
            float x = toX(point[0]);
            canvas.drawRect(x - drawn.barWidth / 2f, toY(point[1]), x + drawn.barWidth / 2f, plotBottom, paint);
        }
    }
}
