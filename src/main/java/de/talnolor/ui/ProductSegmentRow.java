package de.talnolor.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.StringUtils;
import de.talnolor.main.TimedItemList;
import de.talnolor.main.TrainRecord;

import java.util.Vector;

/**
 * Row displaying the products of a journey as a horizontal bar: the product
 * bitmaps are placed at their departure times and connected by coloured lines.
 */
public class ProductSegmentRow extends ItemRow {

	/**
	 * List of bitmaps of the products of the sections
	 */
  	Vector bitmaps;

	/**
	 * List of start times of the sections relative to the first departure
	 */
  	Vector start;

	/**
	 * List of end times of the sections relative to the first departure
	 */
  	Vector end;

	/**
	 * List of line colors of the sections
	 */
  	Vector colors;

  	/**
	 * Height of the product bar: bitmap height plus a margin of 4
  	 */
	int barHeight;
  	
  	/**
  	 * The journey whose sections are drawn. The list must not be empty, since item 0 fixes the
  	 * time origin.
  	 */
  	private TimedItemList journey;
  	
	/**
	 * Divisor for every position in SegmentBarView, so it must not be 0.
	 */
	int totalSpan;
	
	/**
	 * creates a product bar out of the sections of a journey
	 * @param timedItems journey data
	 * @param totalSpan total length of the journey in minutes;
	 * consecutive sections of state 1 with the same routing code are merged
	 */
	public ProductSegmentRow(TimedItemList timedItems, int totalSpan) {
		super("");

		// The 4 leaves 2 pixels on each side, matching the 2-pixel inset at which the bitmaps are
		// drawn.
		barHeight = new MultiImage( "products", "fuss", true ).getHeight() + 4;
		
		journey = timedItems;
		this.totalSpan = totalSpan;

		// All times are made relative to the first departure, so the first section starts at 0.
		int offset = Localizer.toDateTime( journey.getDay(),  journey.getItemTime( 0 ) ).getMinutes();

		// The four lists are parallel: index k refers to the same section in each.
		bitmaps = new Vector();
		start = new Vector();
		end = new Vector();
		colors = new Vector();

		for (int k = 0; k < journey.getItemCount(); k++) {
			int dep = Localizer.toDateTime( journey.getDay(), journey.getItemTime( k )).getMinutes()-offset;
			int arr = Localizer.toDateTime( journey.getDay(), journey.getArrivalTime( k )).getMinutes()-offset; //arrival times

			try {
				int type = 0;
				// Sections of state 1 take their type from the routing code, where 0 becomes 1.
				// Following state-1 sections are merged while their code matches. For a journey
				// other than a TrainRecord, every run of state-1 sections is merged. Example:
				// states 1,1,2 with codes 2,2 give one section from item 0's departure to item 1's
				// arrival.
				if( journey.getItemState( k ) == 1 ) {
					if( journey instanceof TrainRecord ) {
						type = ((TrainRecord)journey).getGisRoutingCode( k );
					}
					if( type == 0 ) {
						type = 1;
					}
					while( ( k+1 < journey.getItemCount() ) &&  ( journey.getItemState( k+1 ) == 1 ) &&
						   !( ( journey instanceof TrainRecord ) && ( Math.max( 1, ( (TrainRecord)journey ).getGisRoutingCode( k+1 ) ) != type ) ) ) {
						// k moves past the merged items, so the outer loop does not visit them
						// again.
						k++;
						arr = Localizer.toDateTime( journey.getDay(), journey.getArrivalTime( k )).getMinutes()-offset;
					}
				}
				// The bitmap comes from the last merged item.
				bitmaps.addElement(StringUtils.productSelector(journey, k, true).createIcon());
				start.addElement(dep);
				end.addElement(arr);

				// Types 1 to 3 get their own colors. Other codes, and sections not in state 1
				// (type 0), get the default color.
				int color = Constants.LINE_COLOR_DEFAULT;
				if( type == 1 ) {
					color = Constants.LINE_COLOR_TYPE1;
				} else if( type == 2 ) {
					color = Constants.LINE_COLOR_TYPE2;
				} else if( type == 3 ) {
					color = Constants.LINE_COLOR_TYPE3;
				}
				colors.addElement(color);				
			} catch (Exception ex) {
				// ignore now
			}
		}
	}
	
	
	/**
	* converts the row into a view
	* @return The converted view of the row (a panel)
	*/
	@Override
	public LinearLayout createView(int id) {
		return createView(id, false);
	}

	/**
	* converts the row into a view
	* @param id id of the created views
	* @param footerForm Forms the row like a footer line (no label)
	* @return The converted view of the row (a panel)
	*/
	@Override
	public LinearLayout createView(int id, boolean footerForm) {
		// rebuildLayout does nothing while rowLayout is null, so it only runs once the new
		// layouts exist.
		rowLayout = null;

		this.itemId = id;

		rowContainer = new LinearLayout( TalnolorActivity.activity );
		rowContainer.setGravity( Gravity.CENTER_VERTICAL );
		rowContainer.setId( id );
		itemContainer = rowContainer;

		rowLayout = new LinearLayout( TalnolorActivity.activity );
		rowLayout.setOrientation( LinearLayout.VERTICAL );
		rowLayout.setGravity( ( leftAligned ? Gravity.LEFT : Gravity.RIGHT ) );
		rowLayout.setId( id );

		indicatorView = new ImageView( TalnolorActivity.activity );  /* Android specific code            */
		indicatorView.setBackgroundResource( getArrowResource() );
		if( isArrowVisible() ) {
			indicatorView.setVisibility( View.VISIBLE );
		} else {
			indicatorView.setVisibility( View.GONE );
		}

		highlightBar = new ImageView( TalnolorActivity.activity );  /* Android specific code            */
		highlightBar.setBackgroundResource( R.drawable.linered );
		if( isMarkerVisible() ) {
			highlightBar.setVisibility( View.VISIBLE );
		} else {
			highlightBar.setVisibility( View.GONE );
		}

		rebuildLayout();
		return rowLayout;
	}

	@Override
	protected void rebuildLayout() {
		if( rowLayout != null ) {
			// Every container is emptied before views are re-added, because a view that still has
			// a parent cannot be added to another.
			rowLayout.removeAllViews();
			if( wrapper != null ) {
				wrapper.removeAllViews();
			}
			itemContainer.removeAllViews();
			rowContainer.removeAllViews();
	
			SegmentBarView contentRow = new SegmentBarView( this, TalnolorActivity.activity );
			contentRow.setDuplicateParentStateEnabled(true);
			contentRow.setId( itemId );
			if( getBackgroundResource() != 0 ) {
				contentRow.setBackgroundResource( getBackgroundResource() );
			}
			// Width 0 with weight 1 makes the bar take all the remaining row width.
			rowContainer.addView(contentRow, new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT, 1 ));
	
			wrapper = itemContainer;
			if( sideRows != null ) {
				wrapper = new LinearLayout( TalnolorActivity.activity );
				wrapper.setOrientation( LinearLayout.HORIZONTAL );
				wrapper.setBaselineAligned( false );
				// In mirror mode the sub-rows share the width equally with the inner layout.
				// Otherwise the sub-rows wrap their content and the inner layout takes the rest.
				// sideFirst puts the inner layout before the sub-rows.
				if( mirror ) {
					if( sideFirst ) {
						wrapper.addView( itemContainer, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1 ) );
					}
					for( int temp = 0; temp < sideRows.length; temp++ ) {
						wrapper.addView( sideRows[temp].createView(0), new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1 ) );
					}
					if( !sideFirst ) {
						wrapper.addView( itemContainer, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1 ) );
					}
				} else {
					if( sideFirst ) {
						wrapper.addView( itemContainer, new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT, 1 ) );
					}
					for( int temp = 0; temp < sideRows.length; temp++ ) {
						wrapper.addView( sideRows[temp].createView(0), new LinearLayout.LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 0 ) );
					}
					if( !sideFirst ) {
						wrapper.addView( itemContainer, new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT, 1 ) );
					}
				}
			}
			// The marker is inserted at index 0, above the body. The arrow goes below it.
			rowLayout.addView( highlightBar, 0, new LinearLayout.LayoutParams( isFullWidth() ? LayoutParams.MATCH_PARENT: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
			rowLayout.addView( wrapper, new LinearLayout.LayoutParams( isFullWidth() ? LayoutParams.MATCH_PARENT: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
			rowLayout.addView( indicatorView, new LinearLayout.LayoutParams( isFullWidth() ? LayoutParams.MATCH_PARENT: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		}
	}
}
