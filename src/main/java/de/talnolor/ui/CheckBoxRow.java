package de.talnolor.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.jerusalem.R;

/**
* Displays an option that can be switched on or off with a check box.<br/>
* Depending on the alignment mode read from the resources, the text is shown
* either in a separate label before the check box or as the check box text.
*/
public class CheckBoxRow extends ItemRow implements View.OnClickListener {

	/**
	* The check box of the row.
	*/
	private CheckBox checkBox 	= null;
	
	/**
	* The separate label with the text; only created in alignment mode 1.
	*/
	private TextView label 			= null;
	
	/**
	* The screen that contains the row.
	*/
	private ContentScreen listener		= null;
	
	/**
	* Whether the row is checked.
	*/
	private boolean checked				= false;
	
	/**
	* Whether the check box and label may be enabled.
	*/
	private boolean enabled				= true;

	/**
	* Alignment mode of the check box, read from the resources;
	* 1 places a separate label before the check box.
	*/
	private int checkboxMode							 = TalnolorActivity.activity.getResources().getInteger(R.alignCheckbox.DEFAULT);
	
	/**
	 * String representing the label
	 */
	private String text;
	/**
	* Creates a check box row.
	* @param info text to be displayed in the row
	* @param label label of the row
	* @param checked first field of the row's value
	*/
	public CheckBoxRow( String info, String label, String checked ) {
		// The checked argument only becomes the first value field. The checked flag starts false,
		// and the second field ("0") holds the check state as "1" or "0".
		super( info );
		
		text = info;
		setLabel( label );
		// The label is the row's key too: ProductFilterScreen names the checked modes by getTag().
		setTag( label );
		setValue( new String[] { checked, "0" } );
	}
	
	/**
	* Sets the check state programmatically.
	*/
	@Override
	public void setChecked( boolean checked ) {
		// Acts only on a change. The value array is updated in place and set again, and the box is
		// updated only if its view exists.
		if( this.checked != checked ) {
			this.checked = checked;
			String[] values = ( String[] )getValue();
			values[ 1 ] = checked ? "1" : "0";
			setValue( values );
			if( checkBox != null ) {
				checkBox.setChecked( this.checked );
			}
		}
	}
	
	/**
	* converts the row into a view
	* @return The converted view of the row (a panel)
	*/
	@Override
	public LinearLayout createView( int id ) {
		return createView( id , false );
	}
	
	/**
	* converts the row into a view
	* @param id id of the created views
	* @param footerForm Forms the row like a footer line (no label)
	* @return The converted view of the row (a panel)
	*/
	@Override
	public LinearLayout createView( int id , boolean footerForm ) {
		rowLayout = null;

		this.itemId = id;

		rowContainer = new LinearLayout( TalnolorActivity.activity );
		rowContainer.setGravity( Gravity.CENTER_VERTICAL );
		rowContainer.setId( id );
		if( getBackgroundResource() != 0 ) {
			rowContainer.setBackgroundResource( getBackgroundResource() );
		}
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
			rowLayout.removeAllViews();
			if( wrapper != null ) {
				wrapper.removeAllViews();
			}
			itemContainer.removeAllViews();
			rowContainer.removeAllViews();
	
			LinearLayout contentRow = new LinearLayout( TalnolorActivity.activity );
			contentRow.setGravity( Gravity.CENTER_VERTICAL );
			contentRow.setId( itemId );
	
			// mode 1: separate label followed by a check box without text
			if( checkboxMode == 1 ) {
				// The label and box are recreated on every rebuild, so attach must follow a
				// rebuild for their listeners and enabled state to apply.
				label = ViewFactory.createTextView( text , null , true , getTextColor() , 10);  /* app specific helper              */
				contentRow.addView( label , new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT , 1 ) );
				checkBox 	= ViewFactory.createCheckBox( null );  /* app specific helper              */
			} else {
				checkBox 	= ViewFactory.createCheckBox( text );  /* app specific helper              */
			}
			// Restored from the field, so a rebuild keeps the check state.
			checkBox.setChecked( checked );
			// In mode 1 the box only wraps its content, because the label takes the remaining
			// width.
			contentRow.addView( checkBox , new LayoutParams(
					( checkboxMode == 1 ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT ),
					LayoutParams.WRAP_CONTENT, 0 ) );
			// Disabling a layout does not disable its children; attach sets the box and label
			// separately.
			contentRow.setEnabled(false);
			rowContainer.addView(contentRow, new LinearLayout.LayoutParams( 0, LayoutParams.MATCH_PARENT, 1 ));
	
			wrapper = itemContainer;
			if( sideRows != null ) {
				wrapper = new LinearLayout( TalnolorActivity.activity );
				wrapper.setOrientation( LinearLayout.HORIZONTAL );
				wrapper.setBaselineAligned( false );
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
			rowLayout.addView( highlightBar, 0, new LinearLayout.LayoutParams(  isFullWidth() ? LayoutParams.MATCH_PARENT: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
			rowLayout.addView( wrapper, new LinearLayout.LayoutParams(  isFullWidth() ? LayoutParams.MATCH_PARENT: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
			rowLayout.addView( indicatorView, new LinearLayout.LayoutParams(  isFullWidth() ? LayoutParams.MATCH_PARENT: LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT ) );
		}
	}

	@Override
	public void attach( ContentScreen listener ) {
		this.listener = listener;
		super.attach( listener );
		// Dereferences checkBox, so createView must have run first. The views are enabled only if
		// the row is enabled and the screen is not busy.
		checkBox.setOnClickListener( this );
		if(enabled){
			checkBox.setEnabled(!listener.isBusy());
		}else{
			checkBox.setEnabled(false);
		}
		if( label != null ) {
			label.setOnClickListener( this );
			if(enabled){
				label.setEnabled(!listener.isBusy());
			}else{
				label.setEnabled(false);
			}
		}
	}

	@Override
	public void onClick( View v ) {
		// A label click toggles the box and then takes the same path as a box click. Clicks on
		// other views go to the superclass.
		if( v == label ) {
			checkBox.setChecked( !checkBox.isChecked() );
		} else if( v != checkBox ){
			super.onClick( v );
			return;
		}
		// The value, the field and the screen selection are updated before the OK selection is
		// reported.
		String[] values = ( String[] )getValue();
		values[ 1 ] = checkBox.isChecked() ? "1" : "0";
		setValue( values );
		checked = checkBox.isChecked();
		listener.selectItem( itemId );
		listener.getListener()
                .onSelected( ContentScreen.okCommand,listener );
	}

	@Override
	public boolean isSelectable() {
		return true;
	}
	
	/**
	 * Sets a list with values in this row
	 * @param values String list with values, mapped to the associated graphic components
	 */
	@Override
	public void setValues( String[] values ) {
		super.setValues( values );
		// The view must already exist: the label exists only in mode 1, and the box only after
		// createView.
		text = values[0];
		if( checkboxMode == 1 ) {
			label.setText( text );
		} else {
			checkBox.setText( text );
		}
	}
    
    /**
     *  Returns a list with values of this rows
     *  @return   String list of values of this rows, arranged depending on the associated graphic components
     */
    @Override
    public String[] getValues() {
        // Only the text is returned. The check state is held in the second field of getValue.
        return new String[] { text };
    }
	
	/**
	 * Sets whether the row is active or not.
	 * @param enabled TRUE if active, otherwise false.
	 */
	@Override
	public void setEnabled (boolean enabled) {
		// Only stored here. It takes effect at the next attach and does not change views that
		// already exist.
		this.enabled = enabled;
		return;
	}
}
