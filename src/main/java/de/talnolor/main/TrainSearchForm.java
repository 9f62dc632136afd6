/*
 * Builds the train search input page and turns its entries into a TripRequest. The constructor
 * lays out the rows in display order: train number, optional station with a reset row, optional
 * date and time checkbox rows with picker buttons, a "now" row, a country filter and a search row.
 * onSelected dispatches each command against the currently selected row. onLocationSelected takes
 * stations picked elsewhere. A search first needs a non-empty train number; restartTimer then
 * reads the fields into a request for Talnolor.openTrip, and the offline button also sets the
 * request's M flag.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.CheckBoxRow;
import de.talnolor.ui.DateSearchField;
import de.talnolor.ui.InputPage;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.TextInputField;
import de.talnolor.ui.TimePickerScreen;

import java.util.Vector;

public class TrainSearchForm extends InputPage implements SelectionListener, LocationPickListener
{
   /**
    * Matched by reference in onSelected: the offline choice starts a search like the search row,
    * and the three unlabeled choices sit beside the date, time and now rows.
    */
   private Choice offlineButton     = new Choice(
         Localizer.getText("CR_SEARCH_OFFLINE"), Choice.DEFAULT_IMAGE,
         3);
   private Choice dateButton        = new Choice("",
         Choice.DEFAULT_IMAGE, 3);
   private Choice timeButton        = new Choice("",
         Choice.DEFAULT_IMAGE, 3);
   private Choice nowButton         = new Choice("",
         Choice.DEFAULT_IMAGE, 3);

   /**
    * Page that the back command returns to.
    */
   private BasePanel parentScreen;

   private TextInputField trainNumberItem;
   /**
    * Optional station, looked up with StationStore.findStation when the request is built; it
    * drives the reset row's visibility.
    */
   private TextInputField stationItem;
   private ItemRow                resetButton;
   /** Starts the search, as the departure form's search row does. */
   private ItemRow                searchButton = new ItemRow(Localizer.getText("CR_SEARCH"));

   /**
    * Checkbox rows whose String[] value holds "1" at index 1 when checked; restartTimer copies a
    * picker into the request only in that case.
    */
   private CheckBoxRow            dateField;
   private DateSearchField                dateItem;
   private CheckBoxRow            timeField;
   private TimePickerScreen               timeItem;
   private ItemRow                nowItem;
   /**
    * Starts checked, so the UIC_FILTER config value is sent unless the user unchecks it.
    */
   private CheckBoxRow            countryFilter;

   public TrainSearchForm(BasePanel parentScreen)
   {
      this.parentScreen = parentScreen;

      offlineButton.setImage(new MultiImage("options", "OFFLINE"));

      addItem(okCommand);
      addItem(backCommand);
      setListener(this);

      // Rows are collected in display order, then copied into an array for showItems.
      Vector vector = new Vector();

      trainNumberItem = new TextInputField(Localizer
            .getText("TRAINNUMBER"), "trainsearchtrainitem", "", 0, 0, this);
      trainNumberItem.setStyle("TRAINSEARCH_NUMBER");
      vector.addElement(trainNumberItem);

      stationItem = new TextInputField(Localizer
            .getText("TRAINSEARCH_STATION")
            + " (" + Localizer.getText("OPTIONAL") + ")",
            "trainsearchstationitem", "", 3, 0, this);
      stationItem.setProducts(new int[] {1});
      stationItem.setProductFilter("1");
      stationItem.setStyle("TRAINSEARCH_STATION");
      vector.addElement(stationItem);

      resetButton = new ItemRow(new MultiImage("buttons", "DELETE"),
         Localizer.getText("RESET_STATION"));

      resetButton.setStyle("TA_BUTTON_TYPE2");
      // Starts hidden; onSelected and onLocationSelected recompute its visibility from the station
      // field's text and value.
      resetButton.setVisible(false);
      vector.addElement(resetButton);

      dateField = new CheckBoxRow(Localizer.getText("CAL_DATE")
            + " (" + Localizer.getText("OPTIONAL") + ")", "", "0");
      
      dateField.setStyle("NO_SELECT");
      dateItem = new DateSearchField(null, "trainsearchdateitem",
            "", "", "", this);
      // The picker row sits beside the checkbox with dateButton as its choice; onSelected opens
      // the picker when that choice is pressed.
      dateField.setSideRows(new ItemRow[] {dateItem}, new Choice[] {dateButton},
            true, this);
      vector.addElement(dateField);
      
      timeField = new CheckBoxRow(Localizer.getText("CAL_TIME")
            + " (" + Localizer.getText("OPTIONAL") + ")", "", "0");
            
      timeField.setStyle("NO_SELECT");
      timeItem = new TimePickerScreen(null, "trainsearchtimeitem",
            "", "", "", this);
      timeItem.setInterval(1);
      timeField.setSideRows(new ItemRow[] {timeItem}, new Choice[] {timeButton},
            true, this);
      vector.addElement(timeField);
      
      // A blank row that only carries the "now" shortcut as its side row.
      ItemRow emptyRow = new ItemRow("");
      emptyRow.setStyle("TA_EMPTY");
      nowItem = new ItemRow(Localizer.getText("TIM_NOW"));
      nowItem.setAlignments(new String[] {" C"});
      nowItem.setStyle("TA_TIME");
      
      emptyRow.setSideRows(new ItemRow[] {nowItem},
            new Choice[] {nowButton}, true, this);
      vector.addElement(emptyRow);                                                                           
      
      countryFilter = new CheckBoxRow (Localizer.formatText("TRAINSEARCH_COUNTRYFILTER",
         		new String[] {Localizer.getText("TRAINSEARCH_COUNTRYNAME")})
            		+ " (" + Localizer.getText("OPTIONAL") + ")","","0");
      countryFilter.setStyle("NO_SELECT");
      countryFilter.setChecked(true);
      vector.addElement(countryFilter);
      searchButton.setStyle("TA_SHOW");
      vector.addElement(searchButton);

      // showItems takes an array, so the Vector is copied; the logo row is then shown separately
      // with showItem.
      ItemRow[] rows = new ItemRow[vector.size()];
     vector.copyInto(rows);
     showItems(rows);
     showItem(new ItemRow(new MultiImage(Talnolor.logoImage),
           Localizer.getText("TRAINSEARCH")));
  }
  
  /**
   * Behandelt die Befehle der Eingabemaske: Zurueck, Suche starten (mit
   * {@link TripRequest#setFlagM(boolean)} und
   * {@link Talnolor#openTrip(TripRequest, de.talnolor.android.ui.BasePanel)}),
   * Station zuruecksetzen sowie Datum und Uhrzeit waehlen oder auf jetzt setzen.
   * Die Sichtbarkeit des Zuruecksetzen-Buttons wird mit
   * {@link ItemRow#setVisible(boolean)} aktualisiert.
   *     
   * @param choice
   *           gewaehlter Befehl
   * @param panel
   *           Panel, in dem der Befehl gewaehlt wurde
   */
  @Override
  public void onSelected(Choice choice, BasePanel panel)
  {
     // OK is read together with the highlighted row, so it means search, reset or nothing
     // depending on which row is selected.
     ItemRow selected = getSelectedItem();
  
     if (choice == backCommand) 
    	 {
    		 AppHelper.pushPageDefault(parentScreen, this, 9);
    	 }
     else if (choice == offlineButton || choice == okCommand && selected == searchButton)
    	 {
    		 // A null or empty train number opens an incomplete-input dialog whose listener brings
    		 // this form back instead of searching.
    		 if (trainNumberItem.getValue() == null
              || "".equals(trainNumberItem.getValue()))
           AppHelper.showScreen(new MessageDialog(Localizer.getText("CR_TITEL"),
              Localizer.getText("CR_UNVOLLST"), new TrainSearchFormListener(this),
              0));
       else
       {
         /* Das offlineButton Flag wird hier auf true gesetzt: */
         if (choice == offlineButton)
         {
            TripRequest request = restartTimer();
            // The flag is set on the request before it is handed to Talnolor.openTrip.
            request.setFlagM(true);
            Talnolor.openTrip(request, this);
         }
         else
            Talnolor.openTrip(restartTimer(), this);
       }
     }
     
     else if (choice == okCommand && selected == resetButton)
     {
        // Clears the station and hides the reset row again.
        stationItem.setValue(null);
        resetButton.setVisible(false);
     }
     else if (choice == dateButton)
     {
        dateItem.open(false);
     }
     else if (choice == timeButton)
     {
        timeItem.open(false);
     }
     else if (choice == nowButton)
     {
        // Each checkbox is cleared and checked again, leaving both checked so restartTimer sends
        // the current date and time set below.
        dateField.setChecked(false);
        dateField.setChecked(true);
        timeField.setChecked(false);
        timeField.setChecked(true);
        dateItem.setValue(new TalnolorDateTime());
        timeItem.setValue(new TalnolorDateTime());
     }
     else if (choice == cmdInputDone)
     {
        // cmdInputDone follows text entry; the reset row's visibility is recomputed from the
        // station field.
        resetButton.setVisible(((stationItem.getText() != null) && (stationItem.getText().length() > 0)) || !"".equals(stationItem.getValue()));
     }     	
  }
  
  /**
   * Erzeugt die Suchanfrage aus den Eingaben der Maske.
   */
  private TripRequest restartTimer() {

     // With no match in the store, a new active Location2 of type 1 named after the entered value
     // is used, so the request always carries a station object.
     Location2 station = StationStore.findStation( (String) stationItem.getValue()); // search or fallback-creation:

     if (station == null) {
        station = new Location2( (String) stationItem.getValue());
        station.setActive(true);
        station.setType(1);
     }

     TripRequest request3 = new TripRequest(station, trainNumberItem.getText(), null);
     request3.setType(2);

     // The date goes to setUpdateTime and the time to setRequestTime; TrainSearchRequest sends
     // each as the date or time parameter only when it is non-null.
     if  (((String[]) dateField.getValue())[1].equals("1")) {
       request3.setUpdateTime((TalnolorDateTime)dateItem.getValue());
     }
     if  (((String[]) timeField.getValue())[1].equals("1")) {
       request3.setRequestTime((TalnolorDateTime)timeItem.getValue());
     }
     // The country filter adds UIC_FILTER as extra info 1, sent by TrainSearchRequest as the UIC
     // parameter; ADMIN_FILTER is added only when configured.
     if (((String[]) countryFilter.getValue())[1].equals("1")) {
    		 request3.setExtraInfo1(Talnolor.config.get("UIC_FILTER").toString());
     }
     if (Talnolor.config.get("ADMIN_FILTER") != null) {
    		 request3.setExtraInfo2(Talnolor.config.get("ADMIN_FILTER").toString());
     }
     return request3;
  }

  /**
   * Uebernimmt die gewaehlte Station in die Eingabemaske.
   */
  @Override
  public void onLocationSelected(Location2 location, int mode)
  {
     // Mode 1 also pushes this page back under the "trainsearch" key; mode 2 only updates the
     // field, and other modes are ignored.
     if (mode == 1)
     {
        stationItem.setValue(location);
        resetButton.setVisible(((stationItem.getText() != null) && (stationItem.getText().length() > 0)) || !"".equals(stationItem.getValue()));
        AppHelper.pushPageWithKey(this, null, "trainsearch", 12);
     }
     else if (mode == 2)
     {
        stationItem.setValue(location);
        resetButton.setVisible(((stationItem.getText() != null) && (stationItem.getText().length() > 0)) || !"".equals(stationItem.getValue()));
     }
  }
    
  @Override
  protected void onResume()
  {
     super.onResume();
  }
}
