/*
 * Form field offering a titled list of labelled options inside a scroll view. The options are
 * exclusive radio buttons when mode is 1 and independent check boxes otherwise. The buttons are
 * kept in label order in a vector, so callers read their states by index through
 * fillCheckedStates. Each check change is forwarded to the field listener of the attached model
 * when both exist.
 */
package de.talnolor.android.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;

import java.util.Vector;

public final class OptionsField extends FormField implements CompoundButton.OnCheckedChangeListener
{
    private LinearLayout container = null;
    private ScrollView scrollView = null;
    private TextView titleView = null;
    private RadioGroup radioGroup = null;
    /**
     * Holds RadioButtons or CheckBoxes in the same order as the labels.
     */
    private Vector options = new Vector();
    private int mode;
   
    public OptionsField(String title, int mode, String labels[], BitmapHolder bitmaps[])
    {
        this.mode = mode;
        scrollView = new ScrollView(TalnolorActivity.activity);
        container = new LinearLayout(TalnolorActivity.activity);
        container.setOrientation(LinearLayout.VERTICAL);
        titleView = ViewFactory.createTextView(title, "B", true);
        container.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // mode 1: exclusive choice with radio buttons, otherwise check boxes
        if(this.mode == 1)
        {
            radioGroup = new RadioGroup(TalnolorActivity.activity);
            container.addView(radioGroup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if(labels != null)
        {
            for(int j = 0; j < labels.length; j++)
            {
                if(this.mode == 1)
                {
                    RadioButton radiobutton = ViewFactory.createRadioButton(labels[j]);
                    radiobutton.setOnCheckedChangeListener(this);
                    options.addElement(radiobutton);
                    radioGroup.addView(radiobutton, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
                    if(j == 0)
                    {
                        // Radio mode starts with the first option checked. The listener fires
                        // here, but no model is attached yet, so nothing is reported.
                        radiobutton.setChecked(true);
                    }
                } else
                {
                    CheckBox checkbox = ViewFactory.createCheckBox(labels[j]);
                    checkbox.setOnCheckedChangeListener(this);
                    options.addElement(checkbox);
                    container.addView(checkbox, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }

        }
        scrollView.addView(container);
    }

    public int getOptionCount()
    {
        return options.size();
    }

    public int fillCheckedStates(boolean checked[])
    {
        int count = 0;
        // Entries past the option count are set to false. Example: three options with the second
        // checked and an array of five give false, true, false, false, false and return 1.
        for(int i = 0; i < checked.length; i++)
        {
            if(i < options.size() && ((CompoundButton)options.elementAt(i)).isChecked())
            {
                checked[i] = true;
                count++;
            } else
            {
                checked[i] = false;
            }
        }

        return count;
    }

    @Override
    protected View getView()
    {
        return scrollView;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundbutton, boolean isChecked)
    {
        // In radio mode a change fires for both the unchecked and the newly checked button, so the
        // field listener is called twice.
        if(getModel() != null && getModel().getFieldListener() != null)
        {
            getModel().getFieldListener().onFieldUpdated(this);
        }
    }
}
