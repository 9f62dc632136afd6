/*
 * Collects a date and a time through a TimeInputDialog and reports the outcome as a Choice.
 * setParams loads a TalnolorDateTime into the dialog. The dialog's callbacks write the chosen
 * values back into that same object, then pass okAction or cancelAction to the SelectionListener.
 * The panel has no view of its own: getView returns null and createDialog delegates to the dialog.
 */
package de.talnolor.ui;

import android.app.Dialog;
import android.view.View;

import de.talnolor.android.DateTimeListener;
import de.talnolor.android.TimeInputDialog;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.ScreenProvider;

public final class OptionPanel extends BasePanel implements DateTimeListener, ScreenProvider
{
   /* Memberfelder */
   private TalnolorDateTime   params=null;

   private SelectionListener resultListener=null;
   private Choice okAction=null;
   private Choice cancelAction = null;
   private int kind;
   private TimeInputDialog dialog;


   public OptionPanel(int kind, String caption, SelectionListener listener, Choice SelectionAction, Choice cancelAction)
   {
     super();
     this.kind = kind;
     this.resultListener = listener;
     okAction=SelectionAction;
     this.cancelAction = cancelAction;
     TalnolorDateTime hdt = new TalnolorDateTime();
     // The dialog is created once per panel with the panel as its callback target, so every later
     // call on the panel drives this same dialog.
     dialog = new TimeInputDialog(this, kind);
     // params starts as a fresh TalnolorDateTime until setParams replaces it.
     params = hdt;
   }

   public OptionPanel(String caption, SelectionListener listener, Choice SelectionAction, Choice cancelAction)
   {
     // Uses kind 3 when no kind is given; caption is passed through but never stored by the main
     // constructor.
     this(3, caption, listener, SelectionAction, cancelAction);
   }

   public void setParams(TalnolorDateTime dat)
   {
      // Keeps the reference rather than a copy, so the date and time callbacks later change the
      // caller's own object in place.
      params = dat;
      // Fields 11 and 12 are the ones onStateChanged fills with hour and minute, and 1, 2 and 5
      // the ones onDateChanged fills with year, month and day, so the dialog opens on the stored
      // values.
      this.dialog.setTime(dat.getField(11),dat.getField(12), true);
      this.dialog.setDate(dat.getField(1),dat.getField(2),dat.getField(5), true);
   }



   public TalnolorDateTime getParams()
   {
      return params;
   }

   public void setIndex(int index)
   {
      // Forwards the index as the dialog's minute step.
      dialog.setMinuteStep(index);
   }

   @Override
   public View getView()
   {
      return null;
   }

  @Override
  public Dialog createDialog()
  {
    return this.dialog.createDialog();
  }

  @Override
  public void onDateChanged(boolean ok, int day, int month, int year)
  {
    // On cancel, params stays unchanged; nothing is reported unless both a listener and a cancel
    // action were given.
    if (!ok)
    {
      if ((this.resultListener != null) && (this.cancelAction != null))
      {
        this.resultListener.onSelected(this.cancelAction, this);
      }
    }
    else {
      // Writes day, month and year into params before notifying, so a listener reading getParams
      // in onSelected sees the new date.
      this.params.setField(5, day);
      this.params.setField(2, month);
      this.params.setField(1, year);
      if ((this.resultListener != null) && (this.okAction != null))
        this.resultListener.onSelected(this.okAction, this);
    }
  }

  @Override
  public void onStateChanged(boolean ok, int hour, int minute)
  {
    if (!ok)
    {
      if ((this.resultListener != null) && (this.cancelAction != null))
      {
        this.resultListener.onSelected(this.cancelAction, this);
      }
    }
    else {
      // Only hour and minute change here; the date fields keep their earlier values.
      this.params.setField(11, hour);
      this.params.setField(12, minute);
      if ((this.resultListener != null) && (this.okAction != null))
        this.resultListener.onSelected(this.okAction, this);
    }
  }

  @Override
  public BasePanel getScreen() {
    return this;
  }
}
