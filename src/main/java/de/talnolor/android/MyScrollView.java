/*
 * A ScrollView that turns off the platform overscroll effect through reflection and handles
 * overscroll itself. While the view is dragged past the content, vertical movement is halved, and
 * it may travel up to half its height beyond either end. onTouchEvent records in volatile flags
 * whether the current touch is a move or an up, and overScrollBy reads those flags. The clamped
 * position is passed to View.onOverScrolled through the method looked up at construction.
 */
package de.talnolor.android;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MyScrollView extends ScrollView {

	private volatile boolean dragging;
	private volatile boolean overscrolling;
	private volatile boolean scrollEnded;
	private Method overScrollMethod;


	public MyScrollView( Context context ) {
		super( context );

		overscrolling = false;
		scrollEnded = false;
		dragging = false;

		initOverScroll();
	}


	@SuppressWarnings( value = {"unchecked"} )
	private void initOverScroll() {
		// set overscroll mode to never
		try {
			// If onOverScrolled cannot be found, overScrollMethod stays null and overScrollBy
			// skips that call.
			Class clsView = View.class;
			overScrollMethod = clsView.getDeclaredMethod( "onOverScrolled",
					new Class[]{Integer.TYPE, Integer.TYPE, Boolean.TYPE, Boolean.TYPE} );

			Method mon = clsView.getDeclaredMethod( "setOverScrollMode", new Class[]{Integer.TYPE} );
			Field fng = clsView.getField( "OVER_SCROLL_NEVER" );

			mon.invoke( this, new Object[]{( (Integer) fng.get( this ) ).intValue()} );
		}
		catch ( Exception ignore ) { }
	}


	@Override
	public void onLayout( boolean changed, int l, int t, int r, int b ) {
		// The offset is read before super.onLayout and restored after it, so a relayout keeps the
		// current vertical position.
		int posY = computeVerticalScrollOffset();
		super.onLayout( changed, l, t, r, b );
		scrollTo( 0, posY );
	}

	@Override
	protected boolean overScrollBy( int deltaX, int deltaY, int scrollX,
			int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
			int maxOverScrollY, boolean touchEvent ) {

		// value to force a vertical scroll back after scrolling ended
		int topBorder = 0;
		int bottomBorder = scrollRangeY;

		int height = getHeight();
		if ( dragging && ( scrollY > bottomBorder || scrollY < topBorder ) ) {
			overscrolling = true;
			// simulates some kind of friction (slows the scrolling)
			deltaY /= 2;
		}
		else {
			overscrolling = false;
		}

		int newScrollX = scrollX + deltaX;
		int dx = 0;

		boolean xChanged;

		int leftBorder = -maxOverScrollX;
		int rightBorder = maxOverScrollX + scrollRangeX;

		xChanged = true;

		if ( newScrollX > rightBorder ) {
			dx = rightBorder;
		}
		else if ( newScrollX < leftBorder ) {
			dx = leftBorder;
		}
		else {
			dx = newScrollX;
			xChanged = false;
		}

		int newScrollY = scrollY + deltaY;
		int dy = 0;

		boolean yChanged;

		// For example, a height of 800 and a scrollRangeY of 1000 allow dy from -400 to 1400. A
		// newScrollY of 1500 becomes 1400, with yChanged set to true.
		int viewTopOverscrolled = -height / 2;
		int viewBottomOverscrolled = height / 2 + scrollRangeY;

		yChanged = true;

		if ( newScrollY > viewBottomOverscrolled ) {
			dy = viewBottomOverscrolled;
		}
		else if ( newScrollY < viewTopOverscrolled ) {
			dy = viewTopOverscrolled;
		}
		else {
			dy = newScrollY;
			yChanged = false;
		}

		try {
			if ( overScrollMethod != null ) {
				overScrollMethod.invoke( this, new Object[]{dx, dy, xChanged, yChanged} );
			}
		}
		catch ( Exception ignored ) {
		}

		// The snap-back target is 0 when scrollY is negative and scrollRangeY otherwise. Both
		// flags are cleared so the snap-back starts only once.
		if ( overscrolling && scrollEnded ) {
			// scrolls back to the nearest regular border
			int y = scrollY < 0 ? 0 : bottomBorder;
			smoothScrollTo( 0, y );

			scrollEnded = false;
			overscrolling = false;
		}

		// True means the position was clamped in at least one direction.
		return xChanged || yChanged;
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		scrollEnded = ev.getAction() == MotionEvent.ACTION_UP;
		dragging = ev.getAction() == MotionEvent.ACTION_MOVE;

		return super.onTouchEvent( ev );
	}

}
