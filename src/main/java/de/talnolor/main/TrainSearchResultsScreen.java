package de.talnolor.main;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.WaitPage;

import java.util.Vector;

/**
 * Lists the trips of a train search. Progress callbacks from TrainSearchRequest arrive here as
 * ResponseListener calls and are passed on to the listener given to loadSearchResults.
 */
public class TrainSearchResultsScreen extends ContentScreen implements
      SelectionListener, RequestListener, ResponseListener
{
   private MergedItemList searchResult;

   private WaitPage         trainSearchItem;

   private BasePanel parentScreen;
   private Choice                runsButton       = new Choice(
         Localizer.getText("CMD_RUNS"), Talnolor.okImage, 9);
   private BasePanel   returnScreen     = null;
    private TextInputListener progressListener;

   /**
    * Konstruktor fuer die Anzeige der Ergebnisse der Zugsuche.
    * 
    * @param searchResult
    *           Ergebnisliste, deren Anfrage und Fahrten angezeigt werden
    * @param parentScreen
    *           BasePanel, zu dem beim Zurueckgehen gewechselt wird.
    */
   public TrainSearchResultsScreen(MergedItemList searchResult,
         BasePanel parentScreen)
   {
      this.parentScreen = parentScreen;
      this.searchResult = searchResult;

      addItem(okCommand);
      addItem(backCommand);
      addItem(runsButton);

      setListener(this);

      showLogo = false;
      showButtons = false;
      showItem(new ItemRow(new MultiImage(Talnolor.logoImage), Localizer
            .getText("TRAINSEARCH")));
      showCurrentItem(new ItemRow(Localizer.getText("NO_TRAINS_FOUND")));

      // Needs a non-null searchResult whose timetable has a target location, because refreshView
      // reads its name for the heading.
      refreshView();
   }

   /**
    * Reagiert auf die gewaehlten Befehle: Zurueck, Verlauf der ausgewaehlten
    * Fahrt anzeigen oder die Details der ausgewaehlten Fahrt oeffnen.
    * 
    * @param choice
    *           gewaehlter Befehl
    * @param panel
    *           Panel, in dem der Befehl gewaehlt wurde
    */
   @Override
   public void onSelected(Choice choice, BasePanel panel)
   {
      ItemRow selected = getSelectedItem();

      // There is no return here. With backCommand neither action below matches, so only the page
      // switch happens.
      if (choice == backCommand)
      {
         AppHelper.pushPageDefault(parentScreen, this, 9);
      }

      /* Nur fuer eine ausgewaehlte Fahrt (TimedItemList) koennen Verlauf
      oder Details angezeigt werden */
      if (selected != null && selected.getValue() != null
            && selected.getValue() instanceof TimedItemList)
      {
         TimedItemList trip = (TimedItemList) selected.getValue();

         if (choice == runsButton)
         {
            // Dismissing this dialog comes back to this screen through TrainSearchRefreshListener.
            AppHelper.showScreen(new MessageDialog(Localizer
                  .getText("CAP_RUNS"), trip.getTitleText(),
                  new TrainSearchRefreshListener(this), 0));
         }
         else if (choice == okCommand)
         {
            TrainInfoScreen infoScreen = new TrainInfoScreen(trip, searchResult,
                  this);
            // The info screen is not pushed here; its own entryAction is run on it to show it.
            infoScreen.onSelected(infoScreen.entryAction, infoScreen);
         }
      }
   }

   @Override
   protected void onResume()
   {
      super.onResume();
   }

   /**
    * Zeigt die gefundenen Fahrten der Ergebnisliste auf der Oberflaeche an.
    */
   public void refreshView()
   {
      Vector vector = new Vector();
      TripRequest request = searchResult.getTimetable();
      ItemRow row = new ItemRow(Localizer.formatText(	"TRAINSEARCH_REQUEST_TEXT", 
    		  																		new String[] { request.getTargetLocation().getName() }));
      row.setStyle("TA_SEPARATOR");
      row.setTag("no select");
      vector.addElement(row);

      if (searchResult.isOffline())
      {
         row = new ItemRow("- " + Localizer.getText("OFFLINE")
               + " -");
      }
      else
      {
         // Online results still get an empty separator row, so the header is always two rows.
         row = new ItemRow("");
      }
      row.setMarked(true);
      row.setAlignments(new String[] { " L" });
      row.setTag("no select");
      row.setStyle("TA_SEPARATOR");
      vector.addElement(row);

      int count = searchResult.size();

      // The wait page appears only while there is no primary view, secondary list or cache. It is
      // created once and reused, so restartTimer keeps returning the same instance.
      if (searchResult.getPrimaryView() == null
            && !searchResult.hasSecondary() && !searchResult.hasCache())
      {
         /* Noch keine Ergebnisse: Warteseite anzeigen */
         if (trainSearchItem == null)
         {
            trainSearchItem = new WaitPage(null, null, "", "trainsearch");
         }
         trainSearchItem.setPageController(this);
         trainSearchItem.setTag("no select");
         vector.addElement(trainSearchItem);
      }
      else
      {
         // "No trains found" is shown only once a result exists; the loop below then adds nothing.
         if (count == 0)
         {
            row = new ItemRow(Localizer.getText("NO_TRAINS_FOUND"));

            row.setStyle("TA_EMPTY");
            row.setStyle("TA_SEPARATOR");
            vector.addElement(row);
         }
      }

      for (int i = 0; i < count; i++)
      {
         TimedItemList trip = searchResult.getConnection(i);
         MultiImage image = null;

         /* Produktgrafik zur gefundenen Zeile erzeugen: */
         try
         {
            // If the product lookup fails, image stays null and the row is shown without a
            // graphic.
            image = StringUtils.productSelector(trip, 0);
         }
         catch (Exception e)
         {
         }

         row = new ItemRow(image, trip.getTrimmedText(0));
         row.setSubtitles(new String[] {
               trip.getItemType(0) + " -> " + trip.getItemCode(0),
               trip.getTitleText() });
         row.setStyle("TA_BUTTON_TYPE2");
         row.setValue(trip);
         vector.addElement(row);
      }

      /* Zeilen in ein ItemRow-Array kopieren und anzeigen */
      ItemRow[] rows = new ItemRow[vector.size()];
      vector.copyInto(rows);
      showItems(rows);
   }

   /**
    * Returns the wait page, which is null until refreshView has taken the waiting branch.
    */
   public WaitPage restartTimer()
   {
      return (trainSearchItem);
   }

   /**
    * Startet die Suchanfrage fuer die Anfrage der aktuellen Ergebnisliste und
    * zeigt bei Erfolg die neuen Ergebnisse an.
    * 
    * @param listener
    *           Empfaenger der weitergereichten Fortschrittsmeldungen
    * @param hafasime
    *           Zeit, zu der der Aufruf gestartet wurde
    * @param backPage
    *           Seite, zu der beim Abbruch nach einem Fehler zurueckgegangen wird
    */
   public void loadSearchResults(TextInputListener listener, TalnolorDateTime hafasime,
         BasePanel backPage)
   {
      returnScreen = backPage;

      final TrainSearchRequest loadResults = new TrainSearchRequest(new ContextHolder(TalnolorActivity.activity),
            searchResult.getTimetable());

      // Must be set before loadResults, because the request calls reset, setMode and setSelection
      // on this screen, and those forward to progressListener.
      this.progressListener = listener;
      // Null means the search failed or was aborted. The screen is then not pushed, and errors
      // arrive through onStatus or onError.
      MergedItemList result = loadResults.loadResults(this);

      if (result != null)
      {
         searchResult = result;
         selectItem(0);
         refreshView();
         AppHelper.pushPage(this, null, "trainsearch", 9, false);
      }
   }

   @Override
   public void onStatus(int status, String message)
   {
      // Only status -1, sent by TrainSearchRequest when parsing fails, opens a dialog. Its option
      // 2 leads back to returnScreen in onSelect.
      if (status == -1)
      {
         AppHelper.showScreen(new MessageDialog(
            Localizer.getText("CAP_ERROR"), message, this,
            2));
      }
   }

   @Override
   public void onError(NetworkException exception)
   {
      AppHelper.showScreen(exception.buildErrorDialog(this, 1));
   }

   /**
    * TrainSearchRequest parses the response itself, so nothing is done with it here.
    */
   @Override
   public void onData(byte[] data)
   {
   }

   /* Die folgenden Meldungen werden an den Listener aus loadSearchResults weitergereicht */

   @Override
   public void reset()
   {
      // These forwarders need progressListener from loadSearchResults and throw NullPointerException
      // before it is set.
      progressListener.reset();
   }

   @Override
   public boolean isEnabled()
   {
      return progressListener.isEnabled();
   }

   @Override
   public void setSelection(int value)
   {
      progressListener.setSelection(value);
   }

   @Override
   public void setTitle(String title)
   {
      progressListener.setTitle(title);
   }

   @Override
   public void setMode(int mode)
   {
      progressListener.setMode(mode);
   }

   @Override
   public void setIndex(int type)
   {
      progressListener.setIndex(type);
   }

   @Override
   public void setText(String message)
   {
      progressListener.setText(message);
   }

   @Override
   public void onSelect(int option)
   {
      switch (option)
      {
         case 1:
            AppHelper.pushPageDefault(parentScreen, this, 9);
            break;
         case 2:
            // Option 2 comes from the error dialog in onStatus and returns to the page passed to
            // loadSearchResults.
            AppHelper.pushPageDefault(returnScreen, null, 9);
            break;
         default:
            break;
      }
   }

   @Override
   public boolean confirm(int option, String text)
   {
      return (false);
   }
}
