/*
 * Builds a non-cancelable AlertDialog from a caller-supplied content view and one or two buttons,
 * then routes button clicks, dismissal and the back key back through itself. Callers set the
 * pieces with setContent, setPositive and optionally setNegative, then call build. startCountdown
 * only acts when the timeout is above zero; it drives a Timer with CountdownTask. A click on the
 * negative button or a dismissal cancels that timer. Every click disables the buttons before the
 * matching listener runs.
 */
package de.talnolor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Timer;

public class ConfirmDialog implements DialogInterface.OnDismissListener, DialogInterface.OnKeyListener, OnClickListener {
    private Context context;
    private View content;
    private String positiveLabel;
    private OnClickListener positiveListener;
    String negativeLabel;
    OnClickListener negativeListener;
    /**
     * A value above zero enables startCountdown and changes the button weights in build; zero or
     * less leaves both off.
     */
    private long timeoutMillis;
    String timeoutLabel;

    /**
     * Stays null until startCountdown runs with a positive timeout; every cancel site checks for
     * null first.
     */
    Timer countdownTimer;
    Button negativeButton;
    private Button positiveButton;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void setPositive(String label, OnClickListener listener) {
        positiveLabel = label;
        positiveListener = listener;
    }

    public void setNegative(String label, OnClickListener listener, long timeout, String labelpart) {
        negativeLabel = label;
        negativeListener = listener;
        timeoutMillis = timeout;
        timeoutLabel = labelpart;
    }

    public void setContent(View content) {
        this.content = content;
    }

    /**
     * setContent must be called before build, because build calls setPadding on the content view.
     * The positive button is always created from positiveLabel.
     */
    public AlertDialog build() {
        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);

        content.setPadding(5, 5, 5, 0);
        mainContainer.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout buttonContainer = new LinearLayout(context);
        buttonContainer.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        buttonContainer.setPadding(2, 8, 2, 0);
        buttonContainer.setBaselineAligned(false);

        positiveButton = ViewFactory.createButton(positiveLabel);
        positiveButton.setOnClickListener(this);

        // Without a negative label, the positive button sits between two empty spacers weighted
        // 0.25 each, against its own weight of 1. It therefore gets two thirds of the row's spare
        // width (1 of 1.5).
        if (negativeLabel == null) {
            buttonContainer.addView(new LinearLayout(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));       // border
            buttonContainer.addView(positiveButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            buttonContainer.addView(new LinearLayout(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.25f));      // border

        } else {
            negativeButton = ViewFactory.createButton(negativeLabel);
            negativeButton.setOnClickListener(this);

            // With a timeout the weights are 2 for the positive button and 3 for the negative one,
            // so the negative button gets 3/5 of the spare width. Without a timeout both weights
            // are 1.
            int pweight = 2;
            int nweight = 1;
            if (timeoutMillis > 0) {
                nweight = 3;
            } else {
                pweight = 1;
            }

            buttonContainer.addView(positiveButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, pweight));
            buttonContainer.addView(negativeButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, nweight));
        }

        mainContainer.addView(buttonContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(mainContainer);
        // With setCancelable(false) neither an outside touch nor the back key closes the dialog on
        // its own; onKey below gives back its behavior instead.
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setOnDismissListener(this);
        dialog.setOnKeyListener(this);

        return dialog;
    }

    @Override
    public void onClick(View source) {
        // Both buttons are disabled first, so a second tap on either one cannot reach a listener
        // while this one runs.
        positiveButton.setEnabled(false);

        if (negativeButton != null) {
            negativeButton.setEnabled(false);
        }

        if (source == positiveButton) {
            positiveListener.onClick(positiveButton);

        } else if (source == negativeButton) {
            // Only the negative path stops the countdown here. After a positive click the timer
            // keeps running until onDismiss cancels it.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }

            negativeListener.onClick(negativeButton);
        }
    }

    /**
     * Any earlier timer is cancelled first, so calling this twice never leaves two timers running.
     * The deadline is fixed once, as now plus timeoutMillis, and handed to CountdownTask together
     * with the dialog. The task runs at once and then every 1000 ms; e.g. a 10000 ms timeout ends
     * ten seconds after the call.
     */
    public void startCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }

        if (timeoutMillis > 0) {
            long now = System.currentTimeMillis();
            long end = now + timeoutMillis;

            countdownTimer = new Timer();
            countdownTimer.schedule(new CountdownTask(this, end), 0, 1000);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) { // stop a running countdown when the dialog goes away
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) { // the back key acts like the positive button
        boolean consumed = false;

        // Back is consumed on both key-down and key-up, so the platform never handles it. The
        // positive action runs only on key-up, once per press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onClick(positiveButton);
            }
            consumed = true;
        }

        return consumed;
    }
}
