/*
 * Draws a speech-bubble label for a Location2, showing its name split at line breaks, with the
 * bubble's tip on the location's map position. The bubble's rectangle is stored in bounds so
 * hitTest can check whether a screen point falls on it. Nothing is drawn in the shadow pass or for
 * a null or empty name. bounds changes only in draw, so hitTest reflects the last drawn frame.
 */
package de.talnolor.android.livemap;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Location2;
import de.talnolor.ui.AppHelper;

public class StopBubbleOverlay extends Overlay {
    private Paint fillPaint;
    private Paint strokePaint;
    private Paint textPaint;
    private int textSize;
    private Location2 station;
    private Rect bounds;

    public StopBubbleOverlay() {
        this(TalnolorActivity
                .activity);
    }

    public StopBubbleOverlay(Context ctx) {
        // The text size is 16 scaled pixels: scaledDensity * 160 / 10, e.g. 32 px at scaledDensity
        // 2.
        this.textSize = (int) (ctx.getResources().getDisplayMetrics().scaledDensity * 160f / 10f);
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setARGB(255, 255, 255, 255);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setPathEffect(new CornerPathEffect(5));
        this.strokePaint = new Paint(fillPaint);
        // The outline copies the fill paint's antialiasing and rounded corners but uses a
        // translucent colour and a 2 px stroke.
        this.strokePaint.setARGB(64, 64, 64, 128);
        this.strokePaint.setStrokeWidth(2);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.textPaint = new Paint();
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTextSize(textSize);
        this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        this.textPaint.setARGB(255, 0, 0, 0);
    }

    public StopBubbleOverlay(Location2 station) {
        this();
        this.station = station;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (!shadow && station != null && station.getName() != null
                && !station.getName().equals("")) {
            Point p = new Point();
            p = mapView.getProjection().toPixels(AppHelper.toGeoPoint(station),
                    null);
            Rect r = new Rect();
            String lines[] = station.getName().split("\n");
            int maxWidth = 0;
            for (String line : lines) {
                this.textPaint.getTextBounds(line, 0, line.length(), r);
                maxWidth = Math.max(maxWidth,
                        (int) this.textPaint.measureText(line));
            }
            // Each line is allowed exactly one text size of height.
            int textHeight = lines.length * (int) this.textPaint.getTextSize();
            int maxHeight = textHeight;
            // Half sizes are used because the box is built outward from its centre, with 10 px
            // padding on each half-height. E.g. two lines of 32 px text at most 200 px wide give
            // maxWidth 100 and maxHeight 42, so the box is 84 px tall.
            maxWidth /= 2;
            maxHeight /= 2;
            maxHeight += 10;
            bounds = new Rect();
            // The box sits 40 px above the point and spans 2 * maxWidth + 20 horizontally. bounds
            // covers the box but not the tail below it.
            bounds.left = p.x - 20 - maxWidth;
            bounds.right = p.x + maxWidth;
            bounds.top = p.y - 40 - 2 * maxHeight;
            bounds.bottom = p.y - 40;
            Path bubble = new Path();
            // The tail starts at the point, rises 20 px left and 40 px up to the box's bottom
            // edge, traces the box, and closes back down to the point.
            bubble.moveTo(p.x, p.y);
            bubble.rLineTo(-20, -40);
            bubble.rLineTo(-maxWidth, 0);
            bubble.rLineTo(0, -2 * maxHeight);
            bubble.rLineTo(2 * maxWidth + 20, 0);
            bubble.rLineTo(0, 2 * maxHeight);
            bubble.rLineTo(-maxWidth, 0);
            bubble.close();
            canvas.drawPath(bubble, fillPaint);
            canvas.drawPath(bubble, strokePaint);
            for (int i = 0; i < lines.length; i++) {
                // Lines are centred at p.x - 10, the box's horizontal centre, one text size apart,
                // starting textHeight + 35 px above the point.
                canvas.drawText(lines[i], p.x - 10, p.y - textHeight
                        + i
                        * textHeight / lines.length - 35, textPaint);
            }
        }
    }

    public Location2 getStation() {
        return station;
    }

    public void setStation(Location2 station) {
        this.station = station;
    }

    /**
     * Kontrolliert, ob der in pixels angegebene punkt dieses Overlay trifft.
     *
     * @param position Position in pixels
     * @param mapView  die Karte selbst
     * @return Treffer?
     */
    public boolean hitTest(Point position, MapView mapView) {
        // No hit is reported before the first draw or while no station is set.
        return station != null && bounds != null ? bounds.contains(position.x,
                position.y) : false;
    }

}
