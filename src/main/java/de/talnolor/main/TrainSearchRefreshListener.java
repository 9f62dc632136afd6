/*
 * Answers the runs dialog opened from TrainSearchResultsScreen: selecting any option pushes the
 * results screen again, and confirm returns false for every option and text.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;

/**
 * Kehrt nach der Verlaufsmeldung zur Ergebnisliste der Zugsuche zurueck.
 */
class TrainSearchRefreshListener implements RequestListener
{
   final TrainSearchResultsScreen screen;

   TrainSearchRefreshListener(TrainSearchResultsScreen screen)
   {
      this.screen = screen;
   }

   @Override
   public void onSelect(int option)
   {
      AppHelper.pushPageDefault(screen, screen, 9);
   }

   @Override
   public boolean confirm(int option, String text)
   {
      return (false);
   }
}
