package de.talnolor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.RefreshListener;
import de.talnolor.main.ScreenProvider;

/**
 * A popup Screen which shows a message and 2 buttons.
 */
public final class AlertDialogView extends BasePanel implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, SelectionListener, ScreenProvider {

    /**
     * Both buttons are also added as menu choices, so dialog clicks and menu selections both end
     * in onSelected.
     */
    private Choice positiveButton = null;
    private Choice negativeButton = null;
    private RefreshListener resultListener = null;
    /**
     * Set on the UI thread by DialogBuilderTask and null until that task has run.
     */
    AlertDialog dialog = null;
    /**
     * Passed back unchanged to the listener with every answer.
     */
    private int requestCode;

    /**
     * Constructor.
     *
     * @param listener
     *            the listener for the results.
     * @param title
     *            the title of the dialog box.
     * @param msg
     *            the message in the dialog box.
     * @param requestCode
     *            the request code passed back to the listener.
     * @param positiveText
     *            the text for the positive button.
     * @param negativeText
     *            the text for the negative button.
     * @param outsideTouchDismiss
     *            not used.
     */
    public AlertDialogView(RefreshListener listener, String title, String msg, int requestCode, String positiveText,
                           String negativeText, boolean outsideTouchDismiss) {
        super();
        this.positiveButton = new Choice(positiveText, Choice.OK, 1);
        this.addItem(this.positiveButton);
        this.negativeButton = new Choice(negativeText, Choice.CANCEL, 2);
        this.addItem(this.negativeButton);
        this.setListener(this);
        this.resultListener = listener;
        this.requestCode = requestCode;
        // The dialog is built on the UI thread. runOnUiThread runs the task at once when already
        // on that thread and posts it otherwise.
        TalnolorActivity.activity.runOnUiThread(new DialogBuilderTask(this, title, msg, positiveText, this, negativeText,
                this));
    }

    /**
     * The same as {@link #AlertDialogView(RefreshListener, String, String, int, String, String)} with
     * &quot;Warning&quot; as title, &quot;Yes&quot; as positive button and &quot;Abort&quot; as negative button.
     *
     * @param listener
     *            the listener for the results.
     * @param msg
     *            the message in the dialog box.
     * @param requestCode
     *            the request code passed back to the listener.
     */
    public AlertDialogView(RefreshListener listener, String msg, int requestCode) {
        this(listener, Localizer.getText("CAP_WARN"), msg, requestCode, Localizer.getText("CMD_YES"),
                Localizer.getText("CMD_ABORT"));
    }

    /**
     * The same as {@link #AlertDialogView(RefreshListener, String, String, int, String, String)} with
     * &quot;Yes&quot; as positive button and &quot;Abort&quot; as negative button.
     *
     * @param listener
     *            the listener for the results.
     * @param title
     *            the title of the dialog box.
     * @param msg
     *            the message in the dialog box.
     * @param requestCode
     *            the request code passed back to the listener.
     */
    public AlertDialogView(RefreshListener listener, String title, String msg, int requestCode) {
        this(listener, title, msg, requestCode, Localizer.getText("CMD_YES"), Localizer.getText("CMD_ABORT"));
    }

    /**
     * The same as {@link #AlertDialogView(RefreshListener, String, String, int, String, String)} with &quot;Hint&quot;
     * as title
     *
     * @param listener
     *            the listener for the results.
     * @param msg
     *            the message in the dialog box.
     * @param requestCode
     *            the request code passed back to the listener.
     * @param positiveText
     *            the text for the positive button.
     * @param negativeText
     *            the text for the negative button.
     */
    public AlertDialogView(RefreshListener listener, String msg, int requestCode, String positiveText,
                           String negativeText) {
        this(listener, Localizer.getText("CAP_HINT"), msg, requestCode, positiveText, negativeText);
    }

    /**
     * Constructor.
     *
     * @param listener
     *            the listener for the results.
     * @param title
     *            the title of the dialog box.
     * @param msg
     *            the message in the dialog box.
     * @param requestCode
     *            the request code passed back to the listener.
     * @param positiveText
     *            the text for the positive button.
     * @param negativeText
     *            the text for the negative button.
     */
    public AlertDialogView(RefreshListener listener, String title, String msg, int requestCode, String positiveText,
                           String negativeText) {
        this(listener, title, msg, requestCode, positiveText, negativeText, false);
    }

    @Override
    final public void onSelected(Choice choice, BasePanel src) {
        // OK reports true and CANCEL reports false, each with the request code; other choices are
        // ignored. resultListener must not be null.
        if (choice.getType() == Choice.OK) {
            resultListener.onRefresh(true, this.requestCode);
        } else if (choice.getType() == Choice.CANCEL) {
            resultListener.onRefresh(false, this.requestCode);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // One listener serves both buttons, which are told apart by the button id. Other ids, such
        // as a neutral button, are ignored.
        if (i == DialogInterface.BUTTON_POSITIVE) {
            this.onSelected(this.positiveButton, this);
        } else if (i == DialogInterface.BUTTON_NEGATIVE) {
            this.onSelected(this.negativeButton, this);
        }
    }

    /**
     * Returns null if called before the build task has run.
     */
    @Override
    public Dialog createDialog() {
        return this.dialog;
    }

    /**
     * The panel is shown only as a dialog, so it has no view of its own.
     */
    @Override
    public View getView() {
        return null;
    }

    /**
     * Cancelling counts as the negative answer, so the listener still gets a result.
     */
    public void onCancel(DialogInterface dialogInterface) {
        this.onSelected(this.negativeButton, this);
    }

    /**
     * Tells whether this panel can be cancelled; it cannot.
     *
     * @return false
     */
    public boolean isCancelable() {
        return false;
    }

    /**
     * Lets this panel serve as its own ScreenProvider screen.
     */
    public BasePanel getScreen() {
        return this;
    }
}
