// Stand-in for the common base of the maker's com.cyratia.share.chart views: holds the series,
// grid labels, bounds and margins, and draws grid, labels and title; subclasses draw the series.
package com.cyratia.share.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartView extends View {

    protected static class Series {
        int lineColor, fillColor, width, barWidth;
        boolean showPoints;
        final List<double[]> points = new ArrayList<>();
    }

    protected final List<Series> series = new ArrayList<>();
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<String> verticalLabels = new ArrayList<>();
    private final List<String> horizontalLabels = new ArrayList<>();
    private String title;
    private int titleColor, gridColor, labelColor;
    private float horizontalFontFactor, verticalFontFactor;
    private float marginLeft, marginRight;
    private int marginBottomPixels;
    private double xMin, xMax, yMin, yMax;
    private boolean dynamicX, dynamicY;

    // Plot area and value range of the current onDraw, used by toX and toY.
    protected float plotLeft, plotTop, plotRight, plotBottom;
    private double[] xRange, yRange;

    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        clear();
    }

    public void clear() {
        series.clear();
        verticalLabels.clear();
        horizontalLabels.clear();
        title = "";
        titleColor = Color.BLACK;
        gridColor = Color.GRAY;
        labelColor = Color.DKGRAY;
        horizontalFontFactor = verticalFontFactor = 1;
        marginLeft = marginRight = marginBottomPixels = 0;
        xMin = yMin = 0;
        xMax = yMax = 1;
        dynamicX = dynamicY = true;
    }

    public void addChart(String name, int lineColor, int fillColor, int width) {
        Series added = new Series();
        added.lineColor = lineColor;
        added.fillColor = fillColor;
        added.width = width;
        added.barWidth = width;
        series.add(added);
    }

    public void clearChart(int index) {
        series.get(index).points.clear();
    }

    public void addChartPoint(int index, double x, double y) {
        series.get(index).points.add(new double[] {x, y});
    }

    public void setLineColor(int index, int color) {
        series.get(index).lineColor = color;
    }

    public void setFillColor(int index, int color) {
        series.get(index).fillColor = color;
    }

    public void setShowPoints(int index, boolean show) {
        series.get(index).showPoints = show;
    }

    public void setBarWidth(int index, int width) {
        series.get(index).barWidth = width;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    public void setLabelFontFactors(float horizontal, float vertical) {
        horizontalFontFactor = horizontal;
        verticalFontFactor = vertical;
    }

    public void setMarginLeft(float fraction) {
        marginLeft = fraction;
    }

    public void setMarginRight(float fraction) {
        marginRight = fraction;
    }

    public void setMarginBotPix(int pixels) {
        marginBottomPixels = pixels;
    }

    // Fixed bounds switch off the dynamic range of that axis.
    public void setXBounds(double min, double max) {
        xMin = min;
        xMax = max;
        dynamicX = false;
    }

    public void setYBounds(double min, double max) {
        yMin = min;
        yMax = max;
        dynamicY = false;
    }

    public void setDynamicXBounds(boolean dynamic) {
        dynamicX = dynamic;
    }

    public void setDynamicYBounds(boolean dynamic) {
        dynamicY = dynamic;
    }

    // Vertical labels are grid rows, added from the top down.
    public void addVerticalLabel(String text) {
        verticalLabels.add(text);
    }

    public void delVerticalLabel(int index) {
        verticalLabels.remove(index);
    }

    public void clearVerticalLabels() {
        verticalLabels.clear();
    }

    // Horizontal labels are grid columns, from the left; each label marks its column's right edge.
    public void addHorizontalLabel(String text) {
        horizontalLabels.add(text);
    }

    public void setHorizontalLabel(int index, String text) {
        horizontalLabels.set(index, text);
    }

    public void clearHorizontalLabels() {
        horizontalLabels.clear();
    }

    protected float toX(double x) {
        return (float) (plotLeft + (x - xRange[0]) / (xRange[1] - xRange[0]) * (plotRight - plotLeft));
    }

    protected float toY(double y) {
        return (float) (plotBottom - (y - yRange[0]) / (yRange[1] - yRange[0]) * (plotBottom - plotTop));
    }

    protected abstract void drawSeries(Canvas canvas, Series drawn);

    @Override
    protected void onDraw(Canvas canvas) {
        float textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        plotLeft = getWidth() * marginLeft;
        plotRight = getWidth() * (1 - marginRight);
        plotTop = textSize / 2;
        plotBottom = getHeight() - marginBottomPixels;
        xRange = range(dynamicX, xMin, xMax, 0);
        yRange = range(dynamicY, yMin, yMax, 1);

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1);
        int rows = verticalLabels.size();
        paint.setTextSize(textSize * verticalFontFactor);
        paint.setTextAlign(Paint.Align.LEFT);
        for (int row = 0; row < rows; row++) {
            float y = plotTop + row * (plotBottom - plotTop) / rows;
            paint.setColor(gridColor);
            canvas.drawLine(plotLeft, y, plotRight, y, paint);
            paint.setColor(labelColor);
            canvas.drawText(verticalLabels.get(row), plotLeft + 2, y + paint.getTextSize(), paint);
        }
        int columns = horizontalLabels.size();
        paint.setTextSize(textSize * horizontalFontFactor);
        paint.setTextAlign(Paint.Align.RIGHT);
        for (int column = 0; column < columns; column++) {
            float x = plotLeft + (column + 1) * (plotRight - plotLeft) / columns;
            paint.setColor(gridColor);
            canvas.drawLine(x, plotTop, x, plotBottom, paint);
            paint.setColor(labelColor);
            canvas.drawText(horizontalLabels.get(column), x, plotBottom + paint.getTextSize(), paint);
        }
        paint.setColor(titleColor);
        paint.setTextSize(textSize * 1.2f);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(title, plotLeft + textSize, plotTop + textSize * 1.5f, paint);

        canvas.save();
        canvas.clipRect(plotLeft, plotTop, plotRight, plotBottom);
        for (Series drawn : series) {
            drawSeries(canvas, drawn);
        }
        canvas.restore();
    }

    // With dynamic bounds an axis spans the points of all series; no points give 0..1, a single
    // value a unit range around it.
    private double[] range(boolean dynamic, double min, double max, int axis) {
        if (!dynamic) {
            return new double[] {min, max};
        }
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        for (Series each : series) {
            for (double[] point : each.points) {
                min = Math.min(min, point[axis]);
                max = Math.max(max, point[axis]);
            }
        }
        if (min > max) {
            return new double[] {0, 1};
        }
        return min < max ? new double[] {min, max} : new double[] {min - 0.5, max + 0.5};
    }
}
