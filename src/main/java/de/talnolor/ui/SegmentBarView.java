package de.talnolor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import de.talnolor.android.launcher.TalnolorActivity;

/**
 * Draws the product bar of its ProductSegmentRow. At least one bitmap is required, since the first
 * bitmap's size is read unconditionally.
 */
class SegmentBarView extends View {

	final ProductSegmentRow owner;

	SegmentBarView(ProductSegmentRow owner, Context context) {
		super(context);

		this.owner = owner;
	}

	/**
	 * called to draw itself
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint render = new Paint();
		// 4 density-independent pixels.
		render.setStrokeWidth(TalnolorActivity.activity.getResources().getDisplayMetrics().density * 4.0F);

		// width available for the bar without the space of one bitmap
		int totalWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight()
                -(( (Bitmap) owner.bitmaps.elementAt(0)).getWidth() + 4);

		// rightmost position the bar may reach
		int realWidth = totalWidth*((Integer)owner.end.elementAt(owner.end.size()-1)).intValue()/owner.totalSpan;

		// positions of the sections in the product bar
		int[] fix = new int[owner.bitmaps.size()+1];  // start positions of the sections plus the end of the last one
		// The right edge reached so far. It keeps the section starts from moving left.
		int last = 0;
		for (int k=0; k < owner.bitmaps.size(); k++) {
			
			// start position of the section, not before the end of the previous one
			fix[k] = ((Integer)owner.start.elementAt(k)).intValue()*totalWidth/owner.totalSpan;
			if (last > fix[k]) {
				fix[k] = last;
			}
					
			fix[k+1] = ((Integer)owner.end.elementAt(k)).intValue()*totalWidth/owner.totalSpan;
			// the section ends where the next one starts
			if (k+1 < owner.bitmaps.size()) {
				fix[k+1] = ((Integer)owner.start.elementAt(k+1)).intValue()*totalWidth/owner.totalSpan;
			}
			
			// each section is at least as wide as its bitmap
			if (fix[k+1]-fix[k] < ((Bitmap) owner.bitmaps.elementAt(k)).getWidth()) { 
				fix[k+1] = fix[k] + ((Bitmap) owner.bitmaps.elementAt(k)).getWidth();
			}
			last = fix[k+1];
		}		
		
		// From right to left, each boundary is clamped to the current limit. The limit for the
		// next boundary to the left is then one first-bitmap width before it. fix[0] is never
		// clamped. Example: width 300, no padding, bitmaps 20 wide and 16 high give totalWidth
		// 276, and a last end of 60 with totalSpan 120 gives realWidth 138.
		for (int k=owner.bitmaps.size(); k > 0; k--) {
			// shift positions back from the right so the bar fits
			if (fix[k] > realWidth) { 
				fix[k] = realWidth;
			}
			realWidth = fix[k] - ((Bitmap)owner.bitmaps.elementAt(0)).getWidth();	
		}
		
			
		// draw the connection lines in the color of each section
		int Xstand = this.getPaddingLeft();
		int Ystand = this.getPaddingTop();
		
		for( int k = 0; k < owner.bitmaps.size(); k++ ) {
			render.setColor(((Integer)owner.colors.elementAt(k)).intValue());
			// Lines join the centers of the bitmap slots, using the first bitmap's size plus the
			// 4-pixel margin for every section.
			canvas.drawLine(Xstand + fix[k] + ( (((Bitmap)owner.bitmaps.elementAt(0)).getWidth()+4) )/2,
					Ystand + (((Bitmap)owner.bitmaps.elementAt(0)).getHeight()+4 )/2,
					Xstand + fix[k+1] + ( (((Bitmap)owner.bitmaps.elementAt(0)).getWidth()+4) )/2,
					Ystand + (((Bitmap)owner.bitmaps.elementAt(0)).getHeight()+4 )/2,
					render);
		}

		// draw the product bitmaps on top of the lines
		for( int k=0; k < owner.bitmaps.size(); k++) {
			// Bitmaps are drawn after the lines so they cover them. They are inset 2 pixels into
			// the margin.
			canvas.drawBitmap((Bitmap) owner.bitmaps.elementAt(k), Xstand+fix[k]+2,
					Ystand+2, render);
		}

	}

	/**
	 * called to determine the size of the component
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The width is kept as measured. The height is always the padding plus barHeight.
		setMeasuredDimension( getMeasuredWidth(), getPaddingBottom() + getPaddingTop() + owner.barHeight );
	}

}
