/*
 * Builds one input row that edits a single date-time value from a date field and a time picker.
 * Departure, arrival and now toggles are added when requested, and a row of quick buttons offers
 * now, in 15 minutes and in one hour. createView lays out the subviews under fixed view ids;
 * attach then wires their clicks and focus back to this panel, and onClick and onFocusChange
 * dispatch on those ids. A chosen value is stored through setValue and the host page is pushed
 * back; some paths also notify the host with blankCommand. Visibility flags may be set before
 * createView, which applies them once the views exist.
 */
package de.talnolor.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.StringUtils;

public class DateTimePanel extends ItemRow implements View.OnClickListener, View.OnFocusChangeListener, SelectionListener
{
    /**
     * Sent to the host after a value was chosen through the now toggle or the calendar dialog; it
     * is static, so every instance sends the same object.
     */
    public static Choice blankCommand = new Choice("", Choice.TYPE_DEFAULT, 99);
	/**
	 * View ids used to route clicks and focus. They, and the quick-button ids 68 to 70, must
	 * differ from each other and from itemId. buttonIds needs at least as many entries as
	 * quickButtons, or createView runs past its end.
	 */
	private static final int ID_NOW = 67; 
	private static final int ID_AB = 65;
	private static final int ID_AN = 66;
	private static final int ID_TIME = 61;
	private static final int ID_DATE = 62;
	//button ids
	private static final int [] buttonIds = new int []{ 68, 69, 70 };

	/**
	 * backCommand and okCommand belong to this instance, and onSelected compares choices against
	 * them by identity, so only this panel's own dialog commands are acted on.
	 */
	private Choice backCommand = new Choice(Localizer.getText("CMD_BACK"), Choice.TYPE_BACK, 1);
    private Choice okCommand = new Choice(Localizer.getText("CMD_OK"), Choice.TYPE_OK, 0);

	private TimePickerScreen timeField = null;
	private DateSearchField dateField = null;
	private ItemRow arrivalField = null, departureField = null;
	private ItemRow nowField = null;
		
	private LinearLayout quickButtonRow;
	
	private BasePanel host = null;
	
	private int mode = 0;
    private OptionPanel calendarDialog;
	/**
	 * arrowsVisible and fieldsVisible are read by createView on each build; departureSelected is
	 * only reported by isDeparture.
	 */
	private boolean departureSelected = true, arrowsVisible = true, fieldsVisible = true;
	private boolean quickButtonsVisible = false;
	/**
	 * While nowSelected is true, open does not show the calendar dialog; the flag also drives the
	 * now indicator in setNowVisible.
	 */
	private boolean nowSelected = false;
	private ItemRow[] quickButtons;
	
	/**
	 * Both picker fields are always created, but the three toggles only when abAnSelection is
	 * true; the rest of the class checks departureField and arrivalField for null before touching
	 * a toggle.
	 */
	public DateTimePanel (String lbl, String time, String date,
			boolean abAnSelection, String maxTime, String maxDate, BasePanel parent)
	{
		super ("");
		
		setStyle("TA_DATE_TIME");
				
		//Init
		timeField = new TimePickerScreen (Localizer.getText("CAL_TIME"), time, date, maxTime, maxDate, parent);
		timeField.setStyle("TA_DT_TIME");
		timeField.setImages(null, null, null);
        timeField.setAlignments(new int[]{Constants.PICKER_OPTION_MAIN, Constants.PICKER_OPTION_ALT});
				
		dateField = new DateSearchField (Localizer.getText("CAL_DATE"), time, date, maxTime, maxDate, parent);
        dateField.setStyle("TA_DT_DATE");
        dateField.setAlignments(new int[]{Constants.PICKER_OPTION_MAIN, Constants.PICKER_OPTION_ALT});
		dateField.setImages(null, null, null);

		// setLabels pads both fields' label alignment to the longer of the two labels, so it must
		// run after both fields exist.
		setLabels(new String[]{Localizer.getText("CAL_DATE"), Localizer.getText("CAL_TIME")});
		
		if (abAnSelection)
		{
			departureField = new ItemRow (Localizer.getText("DEPARTURE"), null, "P");
			departureField.setVertical (true);
			departureField.setStyle ("TA_DT_AB_ACT");
			
			arrivalField = new ItemRow (Localizer.getText("ARRIVAL"), null, "P");
			arrivalField.setVertical (true);
			arrivalField.setStyle ("TA_DT_AN");
			
			nowField = new ItemRow (Localizer.getText("TIM_NOW"), null, "P");
			nowField.setVertical (true);
			nowField.setStyle("TA_DT_NOW");
		}
		
		// Three labels for three buttons; createView gives button i the id buttonIds[i], so this
		// array must not grow past buttonIds.
		String [] quickLabels = {
				Localizer.getText("TIM_NOW"),
				Localizer.getText("TIME_IN_15M"),
				Localizer.getText("TIME_IN_1h")
		};
		quickButtons = new ItemRow[quickLabels.length];
		for(int i = 0; i < quickButtons.length; ++i) {
			quickButtons[i] = new ItemRow (quickLabels[i], null, "P");
			quickButtons[i].setVertical (true);
			quickButtons[i].setStyle("TA_DT_NOW");
		}
		
		// host is both the page pushed back after a value is chosen and the receiver of the
		// blankCommand and cmdInputAlt notices.
		host = parent;
	}

	@Override
	public void open (boolean openMenu)
	{
        // The dialog is rebuilt on every open from the current combined value, and its ok and back
        // choices come back through onSelected.
        if(!nowSelected) {
            calendarDialog = new OptionPanel(Localizer.getText("CAL_DATE"), DateTimePanel.this, okCommand, backCommand);
            // getValue also writes the merged value back into both fields before the dialog gets
            // it.
            calendarDialog.setParams(((TalnolorDateTime) getValue()));
            calendarDialog.setListener(this);
            calendarDialog.addItem(backCommand);
            calendarDialog.addItem(okCommand);
            AppHelper.showScreen(calendarDialog);
        }
	}

	@Override
	public LinearLayout createView(int id) 
	{
		// itemId is kept so that onClick and onFocusChange can recognise events on the row itself.
		itemId = id;
		LinearLayout line = new LinearLayout (TalnolorActivity.activity);
		line.setGravity (Gravity.CENTER_VERTICAL);
		line.setOrientation(isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		line.setId(id);
        if(getBackgroundResource() != 0) {
            line.setBackgroundResource(getBackgroundResource());
        }
		
		LinearLayout dateLayout = new LinearLayout(TalnolorActivity.activity);
		dateLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		// The date field takes the spare width of the date half through weight 1, and the now
		// toggle follows at its natural size.
		if (dateField != null)
		{
			dateLayout.addView(dateField.createView(ID_DATE), new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		
		if (nowField != null) {
			dateLayout.addView(nowField.createView(ID_NOW));
		}
		
		line.addView (dateLayout, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT,    
				ViewGroup.LayoutParams.WRAP_CONTENT, 1)); 
		
		LinearLayout timeLayout = new LinearLayout(TalnolorActivity.activity);
		timeLayout.setGravity(Gravity.CENTER_VERTICAL);
		
		if (timeField != null)
		{
			timeLayout.addView (timeField.createView(ID_TIME), new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		
		// Departure and arrival sit side by side; a separator image is placed between them only
		// when the style supplies a non-zero resource.
		if (departureField != null && arrivalField != null)
		{
			LinearLayout llHeur = new LinearLayout(TalnolorActivity.activity);
	        llHeur.setGravity(Gravity.CENTER_VERTICAL);
			
			llHeur.addView (departureField.createView(ID_AB));
			
			int image = departureField.getSeparatorResource();
			if (image != 0)
			{
				ImageView separator = new ImageView (TalnolorActivity.activity);
				separator.setBackgroundResource(image);
				llHeur.addView (separator, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			}
	
			llHeur.addView (arrivalField.createView (ID_AN));
			// The toggles' indicator views exist from here on, so the stored arrow and now flags
			// can now be applied to them.
			setArrowsVisible(arrowsVisible);
			setNowVisible(nowSelected);
            timeLayout.addView(llHeur);
			
		}
        // With fieldsVisible false, the time half is built but never added, so the time picker and
        // the toggles are not shown.
        if(fieldsVisible) {
            line.addView(timeLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }

		quickButtonRow = new LinearLayout(TalnolorActivity.activity);
		quickButtonRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		
		// i walks buttonIds in step with quickButtons.
		int i = 0;
		for (ItemRow quickButton : quickButtons) {
			quickButtonRow.addView(quickButton.createView(buttonIds[i ++]));
		}
		
		line.addView(quickButtonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT,1));
		// quickButtonRow was just replaced, so the stored flag is applied again to the new row.
		setQuickButtonsVisible(quickButtonsVisible);
		
		ImageView bottomLine = new ImageView (TalnolorActivity.activity);
		bottomLine.setBackgroundResource(getArrowResource());

		// GONE removes the indicator from the layout entirely, so a hidden indicator takes no
		// space.
		if (isArrowVisible())
		{
			bottomLine.setVisibility(ImageView.VISIBLE);
		}
		else
		{
			bottomLine.setVisibility(ImageView.GONE);
		}
		
		setIndicatorView(bottomLine);
		setItemContainer(line);
		setRowLayout(line);
		
		return line;
	}

	@Override
	public Object getValue()
	{
		// dateField supplies the result object; only fields 11 and 12 are copied into it from the
		// time picker's value.
		if (dateField != null && timeField != null)
		{
			TalnolorDateTime dt = (TalnolorDateTime) dateField.getValue();
			TalnolorDateTime time = (TalnolorDateTime) timeField.getValue();
		
			// copy the time fields from the time picker
			dt.setField(11, time.getField(11));
			dt.setField(12, time.getField(12));
			// Storing the merged value keeps both fields in agreement, which means a call to
			// getValue also changes state.
			setValue (dt);
			return dt;
		}
		return null;
	}

	@Override
	public void setValue(Object value)
	{
		if (dateField != null && timeField != null)
		{
			// dateField takes the value first, and timeField is set from what dateField then
			// returns, so both start from one value.
			dateField.setValue(value);
			timeField.setValue(dateField.getValue());
		}
	}

	@Override
	public void attach(ContentScreen listener) 
	{
		super.attach(listener);
        // Each clickable view follows the screen's busy state and is disabled while the listener
        // reports busy.
        itemContainer.setEnabled(!listener.isBusy());
		
		// The row as a whole reacts only when isClickable allows it; a click on it then reaches
		// open through onClick.
		if (isClickable())
        {
        	itemContainer.setFocusable (true);
        	itemContainer.setOnClickListener(this);
        	itemContainer.setOnFocusChangeListener(this);
        }
		
		// nowField is created together with the two toggles, so it is non-null here as well.
		if (departureField != null && arrivalField != null)
		{
	        LinearLayout layout = departureField.getLayout();
	        layout.setClickable(true);
	        layout.setFocusable (true);
	        layout.setOnClickListener(this);
	        layout.setOnFocusChangeListener(this);
	        layout.setEnabled(!listener.isBusy());
	        
	        layout = arrivalField.getLayout();
	        layout.setClickable(true);
	        layout.setFocusable (true);
	        layout.setOnClickListener(this);
	        layout.setOnFocusChangeListener(this);
	        layout.setEnabled(!listener.isBusy());
	        
	        layout = nowField.getLayout();
	        layout.setClickable(true);
	        layout.setFocusable (true);
	        layout.setOnClickListener(this);
	        layout.setOnFocusChangeListener(this);
	        layout.setEnabled(!listener.isBusy());
		}
		
		// The quick buttons are wired whether or not the toggles exist.
		for (ItemRow button : quickButtons) {
			LinearLayout layout = button.getLayout();
			layout.setClickable(true);
			layout.setFocusable(true);
			layout.setOnClickListener(this);
			layout.setOnFocusChangeListener(this);
			layout.setEnabled(!listener.isBusy());
		}
	}

	@Override
	public void onClick(View v)
	{
		// Each known id maps to one action; a click on any other id does nothing.
		int id = v.getId();
		
		if (id == ID_TIME) 
		{
			timeField.open(true);
		}
		else if (id == ID_DATE) 
		{
			dateField.open(true);
		}
		else if (id == ID_AB) 
		{
			setDeparture(true);
		}
		else if (id == ID_AN) 
		{
			setDeparture(false);
		}
		else if( id == ID_NOW )
		{
			// Submitting already pushes the host page; the now toggle then also tells the host
			// through blankCommand.
			submit(new TalnolorDateTime());
			if(host instanceof SelectionListener) {
				((SelectionListener) host).onSelected(blankCommand, host);
			}
		}
        else if (id == itemId)
        {
        	 // Checked after the fixed ids, so a itemId equal to one of them would never reach
        	 // here.
        	 open (true);
        }

		else if( id == buttonIds[0] ) {
			// Unlike the now toggle, the first quick button submits the current time without
			// notifying the host.
			submit(new TalnolorDateTime());
		}
		else if( id == buttonIds[1] ) {
			TalnolorDateTime dt = new TalnolorDateTime();
			// 15 * 60 * 1000 gives 900000 ms, added to the current time.
			dt.setMillis(dt.getMillis() + 15 * 60 * 1000); // 15 minutes
			submit(dt);
		}
		else if( id == buttonIds[2] ) {
			TalnolorDateTime dt = new TalnolorDateTime();
			// 60 * 60 * 1000 gives 3600000 ms.
			dt.setMillis(dt.getMillis() + 60 * 60 * 1000); // 60 minutes
			submit(dt);
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		// Focus is forwarded to the matching sub-field, so each one keeps its own focus state.
		int id = v.getId();
		
		if (id == ID_TIME) {
			timeField.setFocused(hasFocus);

		} else if (id == ID_DATE) {
			dateField.setFocused(hasFocus);

		} else if (id == ID_AB) {
			departureField.setFocused(hasFocus);

		} else if (id == ID_AN) {
			arrivalField.setFocused(hasFocus);
		} else if( id == ID_NOW ) {
			nowField.setFocused(hasFocus);
		} else if (id == itemId) {
			setFocused(hasFocus);
		}
	}
	
	/**
	 * Stores the value in both fields and returns to the host page; it does not notify the host.
	 */
	public void submit(TalnolorDateTime dt)
	{
		setValue(dt);
		AppHelper.pushPageDefault(host, null, 9);
	}
	
	public boolean isDeparture()
	{
		return departureSelected;
	}
	
	/**
	 * Shows the text as the value of the date field.
	 */
	public void setDisplayValue(String text)
	{
		dateField.setDisplayText(text);
	}
	
	/**
	 * Swaps the active style between departure and arrival, then notifies the host's listener with
	 * cmdInputAlt in every case, so host and its listener must be non-null even when there are no
	 * toggles.
	 */
	public void setDeparture (boolean departure) {
		departureSelected = departure;
		
		if (departureField != null && arrivalField != null && departure) {
			departureField.setStyle ("TA_DT_AB_ACT");
			arrivalField.setStyle("TA_DT_AN");
		}
		else if (departureField != null && arrivalField != null) {
			arrivalField.setStyle ("TA_DT_AN_ACT");
			departureField.setStyle ("TA_DT_AB");
		}
		host.getListener().onSelected(InputPage.cmdInputAlt, host);
	}

	@Override
	public void onSelected(Choice c, BasePanel source) {
		// Only choices whose source is the calendar dialog count, and ok is ignored while the
		// dialog holds no parameters.
		if(c == backCommand && source == calendarDialog){
			AppHelper.pushPageDefault(host, null, 9);
        }else if(c == okCommand && source == calendarDialog && calendarDialog.getParams() != null){
            // The host page is pushed before the value is stored, and the blankCommand notice
            // comes after both.
            AppHelper.pushPageDefault(host, null, 9);
            setValue(calendarDialog.getParams());
            if(host instanceof SelectionListener) {
                ((SelectionListener) host).onSelected(blankCommand, host);
            }
        }
	}
	
	public void setArrowsVisible(boolean visible)
	{
		arrowsVisible = visible;
		
		// Before createView the indicator views are null, so only the flag is kept; createView
		// applies it later.
		if (departureField != null && departureField.getIndicatorView() != null && arrivalField != null && arrivalField.getIndicatorView() != null)
		{
			// INVISIBLE keeps the arrows' space, so hiding them does not shift the layout.
			if (arrowsVisible)
			{
				departureField.getIndicatorView().setVisibility(ImageView.VISIBLE);
				arrivalField.getIndicatorView().setVisibility(ImageView.VISIBLE);
			}
			else
			{
				departureField.getIndicatorView().setVisibility(ImageView.INVISIBLE);
				arrivalField.getIndicatorView().setVisibility(ImageView.INVISIBLE);
			}
		}
	}
	
	/**
	 * For example, labels of 4 and 7 characters give both fields the alignment "BL" plus the
	 * 7-character label plus two spaces, so their values start in the same column.
	 */
	public void setLabels(String [] labels)
	{
		String longestString = StringUtils.longestString(labels);
		timeField.setAlignments(new String [] {"BL" + longestString + "  ", " L"});
		dateField.setAlignments(new String [] {"BL" + longestString + "  ", " L"});
	}

    public void setQuickButtonsVisible(boolean visible) {
    	quickButtonsVisible = visible;
    	
    	// Null before the first createView; the flag is applied there.
    	if (quickButtonRow != null) {
    		// GONE takes the whole quick-button row out of the layout.
    		quickButtonRow.setVisibility(quickButtonsVisible ? ImageView.VISIBLE : ImageView.GONE);
    	}
    }

	public void setNowVisible(boolean visible) {
		nowSelected = visible;
		// The indicator exists from the first createView on, which applies the flag itself.
		if (nowField != null && nowField.getIndicatorView() != null) {
			// The now indicator is hidden while nowSelected is true and shown otherwise.
			if (nowSelected) {
				nowField.getIndicatorView().setVisibility(ImageView.INVISIBLE);
			} else {
				nowField.getIndicatorView().setVisibility(ImageView.VISIBLE);
			}
		}
	}
}
