/*
 * Builds a vertical form field of a title and a text input whose input type follows integer flags.
 * With the 0x10000 flag the constructor also adds a hidden second input. setInputFlags then
 * switches between the masked main input and that second input, copying the text across. getText
 * reads whichever input is visible.
 */
package de.talnolor.android.ui;

import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;

/**
 * Form field with a title and a text input; when created with the password flag
 * it keeps a second input that is shown while the text is displayed in plain form.
 */
public class PasswordField extends FormField
{
    private EditText editText = null;
    private EditText confirmEditText = null;
    private LinearLayout container = null;
    private TextView titleView = null;
    /**
     * Fixed in the constructor; setInputFlags cannot add the second input later.
     */
    private boolean hasConfirmField;

    public PasswordField(String title, String text, int maxLength, int flags)
    {
        container = new LinearLayout(TalnolorActivity.activity);
        container.setOrientation(LinearLayout.VERTICAL);
        titleView = ViewFactory.createTextView(title, "B", true);
        container.addView(titleView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        editText = ViewFactory.createEditText(text, null, flags);
        container.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if((flags & 0x10000) == 0x10000)
        {
            hasConfirmField = true;
            // Created with flags 0 and kept hidden until setInputFlags shows it.
            confirmEditText = ViewFactory.createEditText(text, null, 0);
            confirmEditText.setVisibility(View.GONE);
            container.addView(confirmEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        int type = editText.getInputType();
        // Flag 4 sets bit 8192 of the input type; otherwise the bit is cleared. For example, flags
        // 4 on type 1 give 8193.
        editText.setInputType((flags & 4) == 4 ? type | 8192 : type & -8193);
    }

    public String getText()
    {
        // The visible input holds the current text, because switching copies the text only to the
        // input being shown.
        if(confirmEditText != null && confirmEditText.getVisibility() == View.VISIBLE)
        {
            return confirmEditText.getText().toString();
        }
        return editText.getText().toString();
    }

    public void setInputFlags(int flags)
    {
        if(!hasConfirmField && (flags & 0x10000) == 0x10000)
        {
            // Flag 0x10000 needs the second input, so without it the call changes nothing.
            System.err.println("Please set PASSWORD constraints in constructor!");
        } else
        {
            int inputType = editText.getInputType();
            inputType = ((flags & 0) == 0 ? inputType | 0x10001 : inputType & 0xfffefffe);
            // Flags 2 and 4 each set or clear their own input-type bit (2 and 8192), and both
            // inputs get the same type.
            inputType = ((flags & 2) == 2 ? inputType | 2 : inputType & -3);
            inputType = ((flags & 4) == 4 ? inputType | 8192 : inputType & -8193);
            editText.setInputType(inputType);
            if(confirmEditText != null)
            {
                confirmEditText.setInputType(inputType);
            }
            if((flags & 0x10000) == 0x10000)
            {
                // The text is moved back only when the second input was the one in use.
                if(confirmEditText.getVisibility() == View.VISIBLE)
                {
                    editText.setText(confirmEditText.getText());
                }
                confirmEditText.setVisibility(View.GONE);
                editText.setVisibility(View.VISIBLE);
                if(editText.getTransformationMethod() != PasswordTransformationMethod.getInstance())
                {
                    // Masking is applied to the main input, which is the one left visible.
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            } else
            if(hasConfirmField)
            {
                // Without flag 0x10000, the text is copied into the second input and that input is
                // shown; no masking is set on it here.
                if(editText.getVisibility() == View.VISIBLE)
                {
                    confirmEditText.setText(editText.getText());
                }
                editText.setVisibility(View.GONE);
                confirmEditText.setVisibility(View.VISIBLE);
            }
        }
       
    }

    @Override
    protected View getView()
    {
        return container;
    }

    protected void removeEditText()
    {
        // Index 1 is the main input, just after the title; a second call would remove the next
        // child.
        container.removeViewAt(1);
    }
}
