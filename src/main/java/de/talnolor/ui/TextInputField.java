/*
 * Implements a labelled text input row whose editor depends on mode. Mode 3 builds an
 * auto-complete editor with station suggestions, mode 6 a text view with a more button, and other
 * modes a plain edit text. onBuildViews must run before attach, which registers this object as the
 * editor's text, key and focus listener. Text and hint are kept in fields and copied into the
 * editor on the UI thread by the small runnables; getText falls back to the hint when the text is
 * empty. Location picks from suggestions or the location finder end in setValue and a notice to
 * the host.
 */
package de.talnolor.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.lang.reflect.Method;
import de.talnolor.android.ViewFactory;
import de.talnolor.android.DelayedAutoCompleteTextView;
import de.talnolor.android.LocationAdapter;
import de.talnolor.android.StationSuggestAdapter;
import de.talnolor.android.SuggestionAdapter;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.StationStore;

public class TextInputField extends ItemRow implements TextWatcher, View.OnFocusChangeListener, View.OnKeyListener,
		SelectionListener, de.talnolor.android.SelectionListener, LocationPickListener
{
		/**
		 * editor stays null until onBuildViews. Code that writes to it checks for null, but attach
		 * and onKey assume it exists.
		 */
		TextView editor = null;
	private ImageView moreButton = null;
	
	private LinearLayout container = null;
	
	/**
	 * text holds the typed value and hint the placeholder; for an inactive location the name lives
	 * in hint, and getText returns it while text is empty.
	 */
	String hint = "", text = "";

	private final String emptyText = "";
	
	private ColorStateList hintColors;
	
	private boolean selectable;

	private int mode = 0;
	private int maxLength = -1;
	
	/**
	 * products is handed to every station lookup and adapter this class creates.
	 */
	private int [] products = null;

	BasePanel host;

	protected Choice cancelCommand = new Choice(Localizer.getText("CMD_BACK"), Choice.TYPE_BACK, 1);
    protected Choice okCommand = new Choice(Localizer.getText("CMD_OK"), Choice.TYPE_OK, 0);

	private String filter = null;
	private String lastValue = null;
	private String inputId = null;
	
	/**
	 * setText runs before mode is assigned, while mode is still 0, so the initial text always goes
	 * through setDisplayText.
	 */
	public TextInputField (String label, String key, String text, int mode, int maxLength, BasePanel host) 
	{
		super (label);
		setTag(key);
		setText(text);
		this.mode = mode;
		this.maxLength = maxLength;
		this.host = host;

		setStyle("TA_INPUT");
		tag = "default";

		String icon = "TEXT";

		// Modes 4 and 5 pick other icons; every other mode, mode 3 included, keeps the text icon.
		if(mode == 3) {
			icon = "TEXT";
		} else if(mode == 4) {
			icon = "CALENDAR";
		} else if(mode == 5) {
			icon = "TIME";
		}

		MultiImage normal = null, selected = null;

		// If either image fails to load, selected is null; normal also stays null when the first
		// image fails, and setImages then gets null arrays.
		try {
			normal = new MultiImage("buttons", icon);
			selected = new MultiImage("buttons_s", icon);
		} catch(Exception ex) {
			selected = null;
		}

		this.setImages(normal != null ? new MultiImage[] { normal } : null,
				selected != null ? new MultiImage[] { selected } : null, new int[] { 0 });
	}
	
	public void setText (String hint)
	{
		// The parameter holds the new text. Modes 3 and 6 keep it in text and copy it into the
		// editor on the UI thread once the editor exists; other modes show it as display text.
		if (mode == 3 || mode == 6) 
		{
			this.text = hint;
			
			if (editor != null)
			{
				TalnolorActivity.activity.runOnUiThread(new SetTextRunnable(this, hint));
			}
		}
		else 
		{
			this.text = hint;
			setDisplayText(this.text);
		}
	}
	
	public String getText () 
	{
		// Reading refreshes text from the editor, and when that is empty it refreshes hint too.
		// Example: an empty editor with hint "Central" returns "Central".
		if (editor != null)
		{
			text = editor.getText().toString();
			if (text.equals(""))
			{
				hint = editor.getHint().toString();
			}
		}
		return text.equals("") ? hint : text;
	}

	@Override
	public void open (boolean openMenu) 
	{
		// Only modes 3 and 6 open the location finder; other modes do nothing here.
		if (mode == 3 || mode == 6) 
		{
			int max = 0;
			try 
			{
				max = Integer.parseInt (getLimit());
			}
			catch (Exception e)
			{
				
			}

			LocationFinderView lf = new LocationFinderView (getValues()[0], host, this, max,
					StationStore.findStation((String) getValue()), products, true, selectable);
			lf.setSearchText(filter);

			// The finder is prefilled only with typed text that differs from the hint, so the
			// placeholder name is not searched for.
			if (editor != null && editor.getText().toString().length() > 0 &&
					!editor.getText().toString().equals(editor.getHint().toString())){
				lf.setText(editor.getText().toString());
			}

			AppHelper.pushPageDefault(lf, null, 7);


		}
	}

	@Override
	public void onLocationSelected(Location2 loc, int index)
	{
		// A host that handles picks itself gets the location and index; otherwise the field stores
		// the location and returns to the host page.
		if (host instanceof LocationPickListener) 
		{
			LocationPickListener lsl = (LocationPickListener) host;
			lsl.onLocationSelected(loc, index);
		}
		else
		{
			setValue (loc);
			AppHelper.pushPageDefault(host, null, 9);
		}
	}

	@Override
	public void setValue(Object value)
	{
		// In modes 3 and 6, null clears text and hint, an active Location2 becomes the text, and
		// an inactive one becomes the hint with empty text, with that name stored as the value.
		// Other modes store the location's name or the value itself.
		if (!((mode == 3 || mode == 6) && value == null)) {
			if (!((mode == 3 || mode == 6) && value instanceof Location2)) {
				super.setValue(value instanceof Location2 ? ((Location2) value).getName() : value);
			} else {
				if (((Location2) value).isActive()) {
					setText(((Location2) value).getName());
				} else {
					hint = ((Location2) value).getName();

					if (editor != null) {
						final String currentHint = hint;
						TalnolorActivity.activity.runOnUiThread(new SetHintRunnable(this, currentHint));
					}

					setText("");
					super.setValue(hint);
				}
			}
		} else {
			setText("");
			clearValue();
		}
	}
	
	@Override
	public Object getValue()
	{
		// The value is whatever getText returns, so an empty field with a hint reports the hint.
		return getText();
	}
	
	public void setProducts (int [] products) 
	{
		this.products = products;
	}
	
	/**
	 * Product filter handed to the suggestions and the location finder as search text.
	 */
	public void setProductFilter (String filter)
	{
		this.filter = filter;
	}
	
	/**
	 * Key of the field ("3" start, "4" target, "8" via, ...), passed on as the index of
	 * onLocationSelected.
	 */
	public void setInputId (String inputId)
	{
		this.inputId = inputId;
	}
	
	/**
	 * Offers the current trip (type 97) in the location finder, which the finder matches (mode 3).
	 */
	public void setTripSelectable (boolean selectable)
	{
		this.selectable = selectable;
	}
	
	public String getLimit ()
	{
		return inputId;
	}
	
	public boolean hasValue ()
	{
		// Goes through getText, so a field that shows only a hint still counts as having a value.
		return getText().length() > 0;
	}
	
	public void clearValue()
	{
		// Only the hint is cleared here; setValue empties the text separately before calling this.
		hint = "";
		
		if (editor != null) 
		{
			TalnolorActivity.activity.runOnUiThread(new ResetHintRunnable(this));
		}
	}
	
	@Override
	protected void onBuildViews() 
	{
		container = new LinearLayout (TalnolorActivity.activity);
		container.setGravity (Gravity.CENTER_VERTICAL);
		container.setLayoutParams(new LinearLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
		
		// Mode 3 builds its editor on the UI thread and waits for it, so editor is set before
		// hintColors reads it below.
		if(mode == 3) { 
			TalnolorActivity.runOnUiThreadBlocking(new InitViewRunnable(this));
		}
		else if (mode == 6) {
			editor = ViewFactory.createTextView(hint, null, true);
			editor.setHint(hint);
		}
		else
		{
			// Modes 2 and 65536 pass their own number as input type; all other modes use 0.
			int inputType = 0;
			if (mode == 2) 
			{
				inputType = 2;
			}
			else if (mode == 65536)
			{
				inputType = 65536;
			}
			
			editor = ViewFactory.createEditText (text, hint, inputType, maxLength);
		}

		hintColors = editor.getHintTextColors();
		
		container.addView(editor, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.FILL_PARENT,    
				ViewGroup.LayoutParams.FILL_PARENT, 1));
		
		if (mode == 3 || mode == 6) 
		{
			// The more button takes the row's itemId, so the screen listener set in attach can
			// tell its clicks from others.
			moreButton = new ImageView(TalnolorActivity.activity);
			moreButton.setId(itemId);
			moreButton.setBackgroundResource (R.drawable.TA_MORE);

			if (mode == 3)
			{
				editor.setBackgroundResource (R.drawable.TA_EDIT_MORE);
			}
			else if (mode == 6)
			{
				editor.setBackgroundResource (R.drawable.TA_EMPTY);
			}
			
			container.addView(moreButton, new LinearLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT,    
					ViewGroup.LayoutParams.FILL_PARENT, 0));
		}

		attachView(container);
	}
	
	/**
	 * Picks one suggestion source: online suggestions when the config has the key, otherwise
	 * offline locations, otherwise the stored station names. It runs when the mode 3 editor is
	 * built and again from onFocusChange.
	 */
	final void setupAutoComplete(){
		if(Talnolor.config.containsKey("ONLINE_STATIONS_FOR_STATION_TEXTAREA")) {

			//create adapter and set listener which is used to get the location that was selected
			SuggestionAdapter adapter = new SuggestionAdapter(TalnolorActivity.activity, products);
			adapter.setText(filter);
			adapter.setSelectionListener(this);

			adapter.setInfoClickListener(LocationFinderView.infoClickListener);

			//the editor here is always an autocompletetextview, so we can just cast it
			AutoCompleteTextView textfield = ((AutoCompleteTextView) editor);

			//now add the adapter to the editText
			textfield.setAdapter(adapter);

			// The call goes through reflection, so a missing method ends in the ignored exception
			// instead of stopping setup.
			try {
				// getMethod also finds the public method inherited from the auto-complete view.
				Method method = textfield.getClass().getMethod(
						"setDropDownVerticalOffset", new Class[]{Integer.TYPE});
				method.invoke(textfield, 0);
			} catch (Exception e) {
				//ignore
			}
			// Only when the SDK version is exactly 7 is the drop-down stretched to the parent's
			// height.
			if (AppHelper.getSdkVersion() == 7) {
				try {
					Method method = textfield.getClass().getMethod(
							"setDropDownHeight", new Class[]{Integer.TYPE});
					method.invoke(textfield, ViewGroup.LayoutParams.MATCH_PARENT);
				} catch (Exception e) {
					//ignore
				}
			}
		} else if(Talnolor.useOfflineData()) {

			// The offline adapter mode follows the tag: "abItem" gives 1, "anItem" gives 2, and
			// any other tag gives 7.
			int mode = 7;
			if(getTag().equals("abItem")) {
				mode = 1;
			} else if(getTag().equals("anItem")) {
				mode = 2;
			}

			((AutoCompleteTextView) editor).setAdapter(new LocationAdapter(mode));
		}
		else{
			String [] stationNames = StationStore.getStationNames(products);
			// A null name list becomes an empty array, so the adapter is built with no items.
			if (stationNames == null)
			{
				stationNames = new String [] {};
			}
			((AutoCompleteTextView) editor).setAdapter(new StationSuggestAdapter(StationSuggestAdapter.createItems(stationNames)));
		}

		// onFocusChange compares this timestamp with the station store and rebuilds the adapter
		// only when the store changed after it.
		statFilterUpdate = System.currentTimeMillis();
	}

	@Override
	public void attach(ContentScreen listener) 
	{
		super.attach(listener);
		// Requires onBuildViews to have set editor.
		editor.addTextChangedListener(this);
		// The key listener lets onKey notify the host and move focus on Enter.
		editor.setOnKeyListener(this);
		editor.setEnabled(!listener.isBusy());
		
		// Only modes 3 and 6 have a more button; its clicks and focus go straight to the screen,
		// not to this field.
		if (moreButton != null)
		{
			moreButton.setClickable(true);
	        moreButton.setOnClickListener(listener);
	        moreButton.setFocusable (true);
	        moreButton.setOnFocusChangeListener(listener);
	        moreButton.setEnabled(!listener.isBusy());
		}
	}
	
	@Override
	public void onSelected(Choice c, BasePanel source) 
	{
	}

	@Override
	public boolean onKey(View view, int i, KeyEvent event)
	{
		// Enter is consumed on key down, so only the key-up event acts on it.
		if(event.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_ENTER) {
			return true;
		}
		else if(event.getAction() == KeyEvent.ACTION_UP)
		{
			final String s = editor.getText().toString();
			// changed is true only when the field switches between empty and non-empty. Example:
			// text "" and s "B" is a change, but "Ber" to "Berl" is not.
			boolean changed = !s.equals(text) && (s.length() == 0 || text.length() == 0);
			
			if (changed && host != null && host.getListener() != null)
			{
				// text is updated only on such a change, and only when there is a listener to
				// tell.
				text = s;
				host.getListener().onSelected(InputPage.cmdInputDone, host);
			}
			
			if(mode == 3 && view == editor && i == KeyEvent.KEYCODE_ENTER) 
			{
				if (view instanceof AutoCompleteTextView) {
					((AutoCompleteTextView) view).performCompletion();
				}

				View nextTextField = editor;

				// Walks down the focus order until an EditText is found or the search runs out.
				do {
					nextTextField = nextTextField.focusSearch(View.FOCUS_DOWN);
				} while (nextTextField != null && !(nextTextField instanceof EditText));

				if (nextTextField != null) {
					nextTextField.requestFocus();
				} else {
					// When no later field exists, the keyboard is hidden and the suggestions are
					// closed instead.
					InputMethodManager in = (InputMethodManager) TalnolorActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					
					if (in != null) {
						in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					}
					
					if (view instanceof AutoCompleteTextView) {
						((AutoCompleteTextView) view).dismissDropDown();
					}
				}
				
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean isClickable () 
	{
		return mode == 6;
	}
	
	@Override
	public void afterTextChanged(Editable arg0) 
	{
		// Every text change reports cmdInputDone to the host's listener, apart from the empty or
		// non-empty check in onKey.
		if (host != null && host.getListener() != null)
		{
			host.getListener().onSelected(InputPage.cmdInputDone, host);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
	
	public void setLimits (int limitAb, int limitAn)
	{
		// Limits apply only to the delayed auto-complete editor; any other editor ignores them.
		if (editor instanceof DelayedAutoCompleteTextView) 
		{
			((DelayedAutoCompleteTextView) editor).updateFilterEnabled(limitAb, limitAn);
		}
	}

    private long statFilterUpdate;

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		//refresh the suggestions if the station data changed since the last setup
		final boolean sinceLastUpdate = StationStore.isUpdatedSince(statFilterUpdate);
        if( v == editor && hasFocus && sinceLastUpdate) {
        	setupAutoComplete();
        }
    }

	@Override
	public void onSelectionChanged(int pos) {
		// Position 2 sets the host's first-item flag, and any other position clears it.
		if(host instanceof ContentScreen) {
			((ContentScreen)host).setFirstItemFlag(pos == 2);
		}
	}
}
