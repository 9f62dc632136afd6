package de.talnolor.ui;

import android.util.Log;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.ListDialog;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.ScreenProvider;

/**
 * Erzeugt eine Options-Liste, die z.B. bei der Suche benutzt wird 
 *
 */
public class ChoiceBoxArea extends ItemRow implements SelectionListener
{
    //kommando-menue einer Liste
    private Choice backCommand = new Choice(Localizer.getText("CMD_BACK"), Choice.BACK, 1);
    //hilfsvariable
    private ListDialog list;
    //label der Optionsliste
    private String label;
    //panel, das die Optionsliste aufgerufen hat
    private BasePanel listener;
    //Inhalt der Liste
    private String [] values;
    private String [] names;

    //ausrichtung des listen-buttons (0: rechts, sonst links)
    private int displayMode = TalnolorActivity.activity.getResources().getInteger(R.alignCheckbox.DEFAULT);
    
    
    
    /**
     * Erzeugt ein Optionslistenfeld für den Suchdialog 
            * @param title   titel des feldes: "Wann anreisen"
     * @param key    öffentlicher parameter: "arriveTime"
     * @param names   Optionsnamen: new String[] {"vorher", "direkt"}
     * @param values   Optionswerte: new String[] {"0", "1"}
     * @param preselected   vorausgewählter wert
     * @param listener    panel, welches das feld anwählen kann
     */
    public ChoiceBoxArea(String title, String key, String[] names, String[] values, String preselected, BasePanel listener)
    {
        super(title);
        //style der Checkbox-Zeile
        setStyle("TA_CHOICEBOX");
        setAlignments(new String[]{"BL",  " R"});
        
        Log.w("ChoiceBoxArea", "Optionsliste, label: " + title + " Optionen (Namen): " + names + " Optionen (Werte): " + values + " Vorauswahl: " + preselected);
        setTag(key);
        this.label = title;
        this.listener = listener;
        this.values = values;
        this.names = names;

        // preselected must not be null. An empty string, or a value that is in no entry, selects
        // the first option. So names and values need at least one entry each.
        if (!preselected.equals("")) {
        	int i=0;
        	// i reaches values.length only when no entry matched, and the check below relies on
        	// this.
        	for (i=0; i<values.length; i++)
                if (values[i].equals(preselected))
                {
                    setDisplayText(names[i]);
                    selectValue(preselected);
                    break;
                }
        	if (i==(values.length)) {
        	    setDisplayText(names[0]);
        	    selectValue(values[0]);            
        	}
        }
        else {
            setDisplayText(names[0]);
            selectValue(values[0]);            
        }
        
        // The list icon is shown only when there is more than one option to choose.
        if (names.length > 1) {
            MultiImage iconset = null;
            // If the icon cannot be loaded, iconset stays null and null is passed on.
            try {
                iconset = new MultiImage("buttons", "LISTE");
            } catch (Exception e) {}
            
        	if (displayMode == 0) {
        		setRightImage(iconset); // Rechter Button
        	} 
        	else {
    			setIcon(iconset); // Linker Button
        	}
        }
    }

    /** 
     * oeffnet ein listendialog, wenn das feld angefuehrt wird 
            * @see de.talnolor.ui.ItemRow#setSelected(boolean)
    */
    public void setSelected(boolean selected)
    {
        Log.w("ChoiceBoxArea.setSelected", "neue Optionsliste: " + label);
        // A new dialog is built each time, whatever the argument is. The entry whose value matches
        // the current value is highlighted. If none matches, nothing is highlighted.
        list = new ListDialog(label, 3, names, null);
        list.setListener(this);
        for (int i=0; i<values.length; i++) {
        	if (values[i].equals((String) data)) {
        		list.selectIndex(i, true);
        		break;
        	}
        }
        list.addItem(backCommand);
        AppHelper.showScreen((ScreenProvider) list);
    }

    /**
     * reagiert auf den gewaehlten menueeintrag im listendialog
     * wird ueber das SelectionListener-Interface aufgerufen
            * @see de.talnolor.android.ui.SelectionListener#onSelected(de.talnolor.android.ui.Choice, de.talnolor.android.ui.BasePanel)
     */
    public void onSelected(Choice item, BasePanel panel)
    {
    	// Both branches accept only the current dialog, so events from a dialog opened earlier are
    	// ignored.
    	if (item == backCommand && panel == list)
        {
    		AppHelper.pushPageDefault(listener, listener, 9);
        }
    	else if (item == ListDialog.NO_SELECTION && panel == list)
        {
    		// The dialog index is used for both arrays, so names and values must be parallel and
    		// of equal length.
    		selectValue(values[list.getSelectedIndex()]); // Der selektierte Wert
    		setDisplayText(names[list.getSelectedIndex()]); // Der selektierte Name
    		AppHelper.pushPageDefault(listener, listener, 9);
        }
    }

    /**
     * übergebenen wert anzeigen 
            * @param value  wert, der im Text angezeigt werden soll
     */
    public void selectValue(Object value)
    {
    	// The value is stored first. The text changes only if the value is in values, and a null
    	// value throws here.
    	super.setValue(value);
    	for (int i=0; i<values.length; i++) {
    		if (value.equals(values[i])) {
    			setDisplayText(names[i]);
    			break;
    		}
    	}
    }

}
