package de.talnolor.android.ui;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.ui.Localizer;

import java.util.Vector;

/**
 * Diese Klasse erzeugt ein ListPanel, welches dafür genutzt werden kann, um
 * verscheidene Felder und alle Selektionskommandos in einem Panel darzustellen.
 */
public class ListPanel extends BasePanel implements
        android.view.View.OnClickListener {
    /**
     * Eine Liste aller Eintarge dieses Panels.
     */
    private Vector entries = new Vector();

    /**
     * Layout tree: rootLayout holds scrollView, which holds a vertical layout containing
     * contentLayout (weight 1) above buttonBar.
     */
    private LinearLayout contentLayout = null;
    private LinearLayout rootLayout = null;
    private LinearLayout titleLayout = null;
    private LinearLayout buttonBar = null;
    private ScrollView scrollView = null;

    private Button okButton = null;
    private Button backButton = null;

    private Choice okCommand = null;
    private Choice backCommand = null;

    /**
     * setFieldListener(FieldListener) sits beside BasePanel.setListener(SelectionListener) and does not
     * replace it. The buttons still report to the selection listener.
     */
    private FieldListener fieldListener;

    /**
     * Erzeugt ein neues, leeres ListPanel.
     *
     * @param title String, der als Titel verwendet wird
     */
    public ListPanel(String title) {
        this(title, null);
    }

    /**
     * Erzeugt ein neuen, leeres ListPanel.
     *
     * @param title   Der Titel des Panels.
     * @param entries Eine Liste von Feldern.
     */
    public ListPanel(String title, FormField[] entries) {
        rootLayout = new LinearLayout(TalnolorActivity.activity);
        rootLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        buttonBar = new LinearLayout(TalnolorActivity.activity);
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout tmpLayout = new LinearLayout(TalnolorActivity.activity);
        tmpLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(TalnolorActivity.activity);
        scrollView.addView(tmpLayout, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        {
            contentLayout = new LinearLayout(TalnolorActivity.activity);
            contentLayout.setPadding(5, 10, 5, 10);
            contentLayout.setOrientation(LinearLayout.VERTICAL);

            // A title label is added only for a non-null, non-empty title, and it comes before all
            // fields.
            if (title != null && title.length() > 0) {
                TextView label = ViewFactory.createTextView(title, "B", true);
                label.setBackgroundResource(R.drawable.TITLE);
                contentLayout.addView(label);
            }
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    // Each field gets this panel as its model before its view is added.
                    entries[i].setModel(this);
                    this.entries.add(entries[i]);
                    contentLayout.addView(entries[i].getView(), new LayoutParams(
                                           LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }
            tmpLayout.addView(contentLayout, new LayoutParams(
                                   LayoutParams.MATCH_PARENT, 0, 1.0f));
            tmpLayout.addView(buttonBar, new LayoutParams(
                                   LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        rootLayout.addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundResource(R.color.background_color);

        // Both buttons are created once here. They are attached to the bar only when a matching
        // command is added.
        okButton = new Button(TalnolorActivity.activity);
        okButton.setTextColor(TalnolorActivity.activity.getResources().getColor(R.color.TA_EDIT));
        okButton.setBackgroundResource(R.drawable.button_inset);

        backButton = new Button(TalnolorActivity.activity);
        backButton.setTextColor(TalnolorActivity.activity.getResources().getColor(R.color.TA_EDIT));
        backButton.setBackgroundResource(R.drawable.button_inset);
    }

    /**
     * Fügt dem ListPanel ein neues Feld hinzu.
     *
     * @param entry Das neue Feld.
     *
     * @return Der ListIndex, zu dem das Feld geadded wurde.
     */
    public int addEntry(FormField entry) {
        entry.setModel(this);
        entries.add(entry);
        contentLayout.addView(entry.getView(), new LayoutParams(LayoutParams.MATCH_PARENT,
                                                                     LayoutParams.WRAP_CONTENT));
        // The index counts fields only; the title label is not included. It is valid for getEntry.
        return (entries.size() - 1);
    }

    public int addTextEntry(String title) {

        // A password field with its edit text removed serves as a plain text line.
        PasswordField field = new PasswordField(title, null, 0, 0);
        field.removeEditText();

        return (addEntry(field));

    }

    /**
     * Fügt ein neues Kommando hinzu; für OK, BACK und ABORT wird ein Button
     * angezeigt.
     *
     * @param cmd Das Kommando.
     */
    @Override
    public void addItem(Choice cmd) {

        if (cmd.getType() == Choice.OK) {

            okCommand = cmd;
            okButton.setText(Localizer.getText("CMD_OK"));
            okButton.setOnClickListener(this);
            // OK always goes into the first slot. The parent check keeps the button from being
            // added twice when another OK command replaces the stored one.
            if (okButton.getParent() == null)
                buttonBar.addView(okButton, 0, new LayoutParams(0, LayoutParams.WRAP_CONTENT,
                                                                         1.0f));
        } else if (cmd.getType() == Choice.BACK ||
                   cmd.getType() == Choice.ABORT) {

            backCommand = cmd;
            // The button label follows the command type: BACK gets "CMD_BACK" and ABORT gets
            // "CMD_ABORT".
            backButton.setText(Localizer.getText(cmd.getType() == Choice.BACK ?
                                                       "CMD_BACK" :
                                                       "CMD_ABORT"));
            backButton.setOnClickListener(this);
            if (backButton.getParent() == null)
                buttonBar.addView(backButton,
                                          new LayoutParams(0, LayoutParams.WRAP_CONTENT,
                                                                1.0f));
        }

        // The base class is still told about the command. There, OK stays unlisted and BACK or
        // ABORT becomes the selected command.
        super.addItem(cmd);

    }

    @Override
    public void removeItem(Choice cmd) {

        // Removal goes by type: any OK command clears the stored OK command and detaches its
        // button, and likewise for BACK and ABORT.
        if (cmd.getType() == Choice.OK) {
            okCommand = null;
            buttonBar.removeView(okButton);
        } else if (cmd.getType() == Choice.BACK ||
                   cmd.getType() == Choice.ABORT) {
            backCommand = null;
            buttonBar.removeView(backButton);
        }

        super.removeItem(cmd);
    }

    /**
     * Liefert das Feld am gegebenen Index.
     *
     * @param index Der Index des zugehörigen Feldes.
     *
     * @return Das Feld.
     */
    public FormField getEntry(int index) {
        return ((FormField) entries.get(index));
    }

    /**
     * Setzt das Field Listener dieses Panels.
     *
     * @param l Der zu setzende Listener.
     */
    public void setFieldListener(FieldListener l) {
        fieldListener = l;
    }

    /**
     * Liefert den Listener zu diesem Panel
     *
     * @return Listener des Panels.
     */
    public FieldListener getFieldListener() {
        return (fieldListener);
    }

    @Override
    public View getView() {
        return rootLayout;
    }

    @Override
    public void onClick(View view) {
        // Clicks are ignored while there is no selection listener or no stored command for that
        // button.
        if (getListener() != null && okCommand != null &&
            view == okButton)
            getListener().onSelected(okCommand, this);
        else if (getListener() != null && backCommand != null &&
                 view == backButton)
            getListener().onSelected(backCommand, this);
    }

}
