/*
 * Fetches the stop chain of one train on a thread started by the constructor, and draws it on a
 * map canvas as an outline with an inner line on top. run publishes the stops through a volatile
 * array only after all are parsed; draw may be called earlier and draws nothing until then. The
 * outline uses the train's stroke color and the inner line its fill color, dashed when the train
 * is highlighted.
 */
package de.talnolor.android.livemap;

import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.talnolor.main.Talnolor;
import de.talnolor.main.UrlBuilder;
import de.talnolor.main.NetworkException;
import de.talnolor.ui.HttpLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class TrainRouteOverlay implements Runnable
{

    Paint outlinePaint = new Paint();
    Paint dashPaint = new Paint();
    private TrainMarker train;
    private volatile GeoPoint[] stops;

    public TrainRouteOverlay(TrainMarker train)
    {
        super();
        this.train = train;
        this.outlinePaint.setAntiAlias(true);
        this.outlinePaint.setColor(this.train.getColorStroke());
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStrokeWidth(10F);
        this.outlinePaint.setPathEffect(new CornerPathEffect(10F));
        this.dashPaint.setAntiAlias(true);
        this.dashPaint.setColor(this.train.getColorFill());
        this.dashPaint.setStyle(Paint.Style.STROKE);
        this.dashPaint.setStrokeWidth(7F);
        if (this.train.isHighlighted())
        {
            // Highlighted trains get a dash of 20 px on and 20 px off with rounded corners.
            // Otherwise dashPaint has no path effect, so the inner line is solid with sharp
            // corners while the outline rounds them.
            this.dashPaint.setPathEffect(new ComposePathEffect(new DashPathEffect(new float[] { 20, 20 }, 1),
                    new CornerPathEffect(10F)));
        }
        else
        {
            this.outlinePaint.setPathEffect(new CornerPathEffect(10F));
        }
        // The paints are set up before the thread starts because draw can be called while the
        // fetch is still running.
        new Thread(this).start();

    }

    @Override
    public void run()
    {

        byte[] result;
        try
        {
            // Requests the chain for this train's id over plain http. A network failure gives an
            // empty body, which then fails to parse; the JSONException is dropped and stops keeps
            // its earlier value, null on first load.
            result = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(new StringBuffer().append("http://")
                    .append(Talnolor.config.get("URL_LOCATION_SERVER")).append(Talnolor.config.get("URL_LOCATION_DOCUMENT"))
                    .append("y?look_trainid=" + this.train.getLineId())
                    .append("&tpl=chain2json&performLocating=16").toString()), LiveMapManager.getInstance());
        }
        catch (NetworkException ne)
        {
            result = new byte[0];
        }

        try
        {
            // The bytes are decoded with the platform default charset.
            String jsonString = new String(result);
            JSONTokener tokener = new JSONTokener(jsonString);
            JSONObject rootObj = (JSONObject) tokener.nextValue();
            JSONArray jsonStopArray = rootObj.getJSONArray("stops");
            int stopsCnt = jsonStopArray.length();
            // The array is filled before it is assigned, so draw never sees a partly filled array.
            GeoPoint[] loaded = new GeoPoint[stopsCnt];
            for (int c = 0; c < stopsCnt; c++)
            {
                JSONObject jsonStopObj = jsonStopArray.getJSONObject(c);
                int lat = jsonStopObj.getInt("x");
                int lng = jsonStopObj.getInt("y");
                // The GeoPoint gets latitude from JSON "y" and longitude from "x", the same
                // y-before-x order as LiveMapManager's track points.
                loaded[c] = new GeoPoint(lng, lat);
            }
            this.stops = loaded;
        } catch (JSONException e) { }
    }

    public void draw(Canvas canvas, MapView mapV)
    {
        if (this.stops == null || this.stops.length == 0)
        {
            return;
        }
        // Only the first and last entries are checked for null.
        if (this.stops[this.stops.length - 1] == null)
        {
            return;
        }
        if (this.stops[0] == null)
        {
            return;
        }

        Path path = new Path();
        Projection proj = mapV.getProjection();
        // A single Point is reused for every projected stop.
        Point pnt = proj.toPixels(this.stops[0], null);
        path.moveTo(pnt.x, pnt.y);
        for (int c = 1; c < this.stops.length; c++)
        {
            proj.toPixels(this.stops[c], pnt);
            path.lineTo(pnt.x, pnt.y);
        }
        // The outline is drawn first and the inner line on top, so the 10 px outline shows 1.5 px
        // on each side of the 7 px line.
        canvas.drawPath(path, this.outlinePaint);
        canvas.drawPath(path, this.dashPaint);

    }
}
