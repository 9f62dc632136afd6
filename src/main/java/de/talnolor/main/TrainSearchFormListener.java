/*
 * Answers the incomplete-input dialog from TrainSearchForm: any option pushes the form page back,
 * and confirm always returns false.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;

class TrainSearchFormListener   implements RequestListener
  {
    final TrainSearchForm form;

    TrainSearchFormListener(TrainSearchForm form)
    {
      this.form = form;
    }

    @Override
    public void onSelect(int option)
    {
      AppHelper.pushPageDefault(form, form, 9);
    }

    @Override
    public boolean confirm(int option, String text)
    {
      return (false);
    }
  }
