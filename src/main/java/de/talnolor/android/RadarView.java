/*
 * Draws a direction arrow: an optional fixed icon and, while spinning, one of 40 prerotated arrow
 * frames chosen by the current angle and faded by the stored alpha. The frames are built once and
 * shared by all instances. setAngle and setSpinning redraw through postInvalidate, which may be
 * called off the UI thread.
 */
package de.talnolor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.ui.MultiImage;

public class RadarView extends View
{
	private static Bitmap[] arrowFrames = null;	//all rotation frames
	private Paint paint = new Paint();		//paint used for drawing
	private int frameSize = 0;			//width/height of the view
	private int alpha;				//general alpha value of the widget
	private float rotation = 0;			//pointed angle [0..360]
	private Bitmap arrowImage = null;		//not spinning
	private volatile boolean spinning = false;	//currently spinning?
	
	//setters
	
	public void setImage(MultiImage icon)
	{
		try
		{
			// A failing icon creation just leaves no fixed image.
			arrowImage = icon.createIcon();
		}
		catch (Exception e)
		{
			arrowImage = null;
		}
	}
	
	public void setSpinning(boolean s)
	{
		spinning = s;
		postInvalidate();
	}
	
	public void setAngle(float r)
	{
		rotation = r;
		postInvalidate();
	}
	
	public void setAlpha(int a)
	{
		alpha = a;
	}
	
	//constructor, initialize static image data:
	
	public RadarView(Context context)
	{
		super(context);
		
		if(arrowFrames==null)
		{
			try
			{
				//create arrow rotation frames
				
				Bitmap arrow = BitmapHolder.load("/arrow_radar.png").getBitmap2();
		
				int frames = 40;
				Bitmap.Config config = arrow.getConfig();
				if(config==null) config = Bitmap.Config.ARGB_8888;
		
				arrowFrames = new Bitmap[frames];        
				// Frame i is turned by 360*i/40 = 9*i degrees about the arrow centre, so slot 0
				// holds 9 degrees and slot 39 a full turn.
				for(int i=1; i<=frames; i++)
				{
					Bitmap out = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), config);
					Canvas canvas = new Canvas(out);
					Paint paint = new Paint();
					paint.setFilterBitmap(true);
					Matrix matrix = new Matrix();
					float gradF = (float)(360*i)/(float)frames;
					matrix.postRotate(gradF, arrow.getWidth()/2, arrow.getHeight()/2);
					canvas.drawBitmap(arrow, matrix, paint);
				
					arrowFrames[i-1] = Bitmap.createBitmap(out);
				}
			}
			catch (Throwable e)
			{
				// Any Throwable, including an OutOfMemoryError, leaves the array null. Spinning
				// then draws nothing, and the next constructed view tries again.
				arrowFrames=null; //disable image
			}
		}
		
		if(arrowFrames!=null && arrowFrames.length>0)
			frameSize = arrowFrames[0].getHeight();
		
		paint.setFilterBitmap(true);
	}
		
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		// The view is always square at the frame height, whatever specs are given; without frames
		// it measures 0 by 0.
		this.setMeasuredDimension(frameSize, frameSize);
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		if(arrowImage!=null)		//has own image: draw it
		{
			paint.setAlpha(255);
			canvas.drawBitmap(arrowImage, 0, 0, paint);
		}

		if(spinning && arrowFrames!=null)		//spin-effect: draw the frame for the angle
		{
			// Alpha applies only to spin frames; the fixed image is always drawn fully opaque.
			paint.setAlpha(alpha);
			int intangl = (int)rotation;
			for(int i=1; i<=40; i++)
			{
				// Takes the first frame whose angle reaches the truncated rotation: 100 degrees
				// gives i = 12, frame 11 at 108 degrees. Angles up to 9, including negatives, give
				// frame 0, and angles above 360 draw no frame.
				if(intangl<=i*9)
				{
					canvas.drawBitmap(arrowFrames[i-1], 0, 0, paint);
					break;
				}
			}
		}
	}
}
