/*
 * Builds and drives the action menu shown for one location: the constructor assembles a list of
 * rows (an info box or station chooser, an optional distance radar, and route, POI, map,
 * departure, site-plan and navigation entries), depending on the location type, server
 * availability and whether a message was passed. onSelected maps the chosen row to a mode number
 * and sends it through openLocationScreen. openLocationScreen first tries to resolve a location
 * that has no reference, then calls back onLocationSelected, which opens the matching follow-up
 * screen for that mode. onResume, onPause and onLocationSelected start and stop the
 * LocationTracker while a location of type 98 is shown.
 */
package de.talnolor.main;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.InfoBox;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.LocationItem;
import de.talnolor.ui.LocationFinderView;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OfflinePlanManager;
import de.talnolor.ui.WebBugTracker;

import java.util.Hashtable;
import java.util.Vector;

public class LocationMenuScreen extends ContentScreen implements SelectionListener, RequestListener, LocationPickListener
{
   /**
    * Static and public, so any class can read or replace these values; gpsLocation is compared by
    * reference in onLocationSelected to decide whether POI lists include all entries or details.
    */
   public static BasePanel screen;
   public static Location2 gpsLocation;
   private ItemRow mapButton = new ItemRow(new MultiImage("menu", "MAP"), Localizer.getText("LINFO_MAP"), Localizer.getText("LINFO_MAP_HELP"));
   private ItemRow analysisButton = new ItemRow(Localizer.getText("ANAB_TITLE"), Localizer.getText("ANAB_LOC_HELP"));
   private ItemRow planButton = new ItemRow(new MultiImage("menu", "LAG"), Localizer.getText("LINFO_PLAN"), Localizer.getText("LINFO_PLAN_HELP"));
   /**
    * Cache of the "lageplan" text table, loaded lazily by refreshView on first use and kept for
    * later calls.
    */
   private Hashtable lageplanTable = null;
   private ItemRow nearPoiButton = new ItemRow(new MultiImage("menu", "POI"), Localizer.getText("GPS_NEAR"), Localizer.getText("GPS_NEAR_HELP"));
   private ItemRow startButton = new ItemRow(Localizer.getText("LINFO_START"), Localizer.getText("LINFO_SE_HELP"));
   private ItemRow destButton = new ItemRow(Localizer.getText("LINFO_END"), Localizer.getText("LINFO_SE_HELP"));
   private ItemRow gpsMapButton = new ItemRow(Localizer.getText("GPS_MAP_NEAR"), Localizer.getText("GPS_MAP_NEAR_HELP"));
   /**
    * Stays null unless the constructor receives a message, connections and a location of type 1;
    * onSelected compares the selected row against it by reference.
    */
   private ItemRow extraButton = null;
   private ItemRow directConButton = null;
   private LocationItem radarButton;
   private ItemRow talnolorButton;
   private final int kindStation = 1;
   private final int kindAddress = 2;
   /**
    * Mode values with the same numbers that onSelected passes to openLocationScreen and that
    * onLocationSelected branches on.
    */
   private final int modePoi = 1;
   private final int modeGpsMap = 2;
   private final int modeMap = 3;
   private final int modeDeparture = 4;
   private final int modeLocationMenu = 7;
   private final int modeDestination = 8;
   private final int modeStart = 9;
   private final int modeDirectConnections = 100;
   private final int modeConnectionLinks = 101;
   private final int modeNavigation = 201;
   private boolean localMode = false;
   private Choice emptyCommand = new Choice(Localizer.getText(""), Choice.TYPE_DEFAULT, 4);
   private ItemRow stationChooser = null;
   /**
    * Set together with connectionIndex and contextId by the seven-argument constructor; the
    * direct-connection and connection-link modes (100 and 101) read the selected entry from them.
    */
   private TimedItemList connections = null;
   private BasePanel parentScreen;
   /**
    * contextId is -1 from the shorter constructors, which keeps the connection-links row from
    * being built.
    */
   private int connectionIndex;
   private int contextId;
   private Location2 location;
   private LocationTracker refreshTimer2;
   /**
    * Starts as the location's numeric id and is replaced by a non-zero _station_id;
    * openLocationScreen uses it to preselect an entry in the location list.
    */
   private int stationId;
   private ItemRow navButton;

   public LocationMenuScreen(Location2 _location, String _message, int _station_id, BasePanel _parent_screen, TimedItemList _connections, int _connection_index, int _context_id)
   {
      // Built disabled and tagged "no select", so it shows the distance to the location but is not
      // treated as a menu action.
      this.radarButton = new LocationItem(null, Localizer.getText("GPS_RADAR"), true, 255);
      this.talnolorButton = Talnolor.createBackCommand();
      this.parentScreen = _parent_screen;
      this.connections = _connections;
      this.connectionIndex = _connection_index;
      this.contextId = _context_id;
      this.addItem(this.okCommand);
      this.addItem(this.backCommand);
      this.setListener(this);
      this.location = _location;
      this.refreshTimer2 = LocationTracker.getInstance();
      // A non-zero station id from the caller wins over the id stored in the location; 0 means
      // "use the location's own id".
      this.stationId = this.location.getNumericId();
      if (_station_id != 0)
      {
         this.stationId = _station_id;
      }

      Vector mCommands = new Vector();
      // Location type 98 gets a generic start label instead of the location name.
      if (this.location.getType() == 98)
      {
         this.startButton = new ItemRow(new MultiImage("menu", "START"), Localizer.getText("TO_CR"), Localizer.getText("GPS_VONPOS"));
      }
      else
      {
         this.startButton = new ItemRow(new MultiImage("menu", "START"), Localizer.getText("TO_CR"), Localizer.getText("FROM") + " " + this.location.getName());
      }

      // These labels use the location passed in; the offline lookup below may replace
      // this.location afterwards, but the texts keep the original name.
      this.destButton = new ItemRow(new MultiImage("menu", "ZIEL"), Localizer.getText("TO_CR"), Localizer.getText("TO") + " " + this.location.getName());
      this.analysisButton = new ItemRow(new MultiImage("menu", "ANAB"), Localizer.getText("ANAB_TITLE1"), this.location.getType() == 1 ? Localizer.getText("FOR") + " " + this.location.getName() : Localizer.getText("ANAB_HELP"));
      this.navButton = new ItemRow(new MultiImage("buttons", "EXT_NAV"), Localizer.getText("LINFO_NAVIGATION"), Localizer.formatText("LINFO_NAVIGATION_HELP", new String[]
      {
         this.location.getName()
      }));
      // When offline data is used, an offline entry matching the station id and name replaces the
      // location, is marked selected and stored; every later check in this constructor uses the
      // replacement.
      if (Talnolor.useOfflineData())
      {
         Location2 offlineLocation = OfflinePlanManager.findLocation(_station_id, this.location.getName());
         if (offlineLocation != null)
         {
            this.location = offlineLocation;
            this.location.setSelected(true);
            StationStore.saveStation(this.location);
         }
      }

      // A radar needs coordinates: it is shown for any type except 98 when x or y is non-zero.
      boolean hasRadar = this.location.getType() != 98 && (this.location.getX() != 0 || this.location.getY() != 0);
      if (hasRadar)
      {
         this.radarButton.setTarget(this.location);
         this.radarButton.setShowDistance(true);
         this.radarButton.setTag("no select");
         this.radarButton.setEnabled(false);
         this.radarButton.setStyle("TA_RADAR");
      }

      ItemRow[] buttonScreenCmo;
      // With a message the screen shows an info box; without one it shows a station chooser that
      // leads to a LocationFinderView.
      if (_message != null)
      {
         this.localMode = true;
         buttonScreenCmo = new ItemRow[]
         {
            new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("REQ_LOCAL"))
         };
         buttonScreenCmo[0].setMarked(true);
         buttonScreenCmo[0].setAlignments(new String[]
         {
            "B"
         });
         // Phone numbers in the message become rows; one extra slot is allocated for a trailing
         // placeholder row.
         Vector cmCommands = MessageDialog.linkPhoneNumbers(_message);
         ItemRow[] buttonScreenCm = new ItemRow[cmCommands.size() + 1];

         for(int i = 0; i < cmCommands.size(); ++i)
         {
            buttonScreenCm[i] = (ItemRow)cmCommands.elementAt(i);
         }

         buttonScreenCm[buttonScreenCm.length - 1] = new ItemRow(new MultiImage("buttons", "UNKNOWN"), "");
         InfoBox infoBox1 = new InfoBox(new ItemRow[]
         {
            new ItemRow(null, new String[]
            {
               this.location.getName()
            }, new String[]
            {
               "BL"
            }), new ItemRow(new MultiImage("buttons", "UNKNOWN"), "")
         }, buttonScreenCm, this.backCommand, this);
         infoBox1.setStyle("TA_INFOBOX");
         // The "info" tag makes OK on this box act like back in onSelected.
         infoBox1.setTag("info");
         mCommands.addElement(infoBox1);
         ItemRow sep = new ItemRow("");
         sep.setTag("no select");
         sep.setStyle("TA_SEPARATOR");
         mCommands.addElement(sep);
         if (hasRadar)
         {
            mCommands.addElement(this.radarButton);
         }

         // Same test as in onSelected: if the connection's item type equals the location name the
         // row offers direct connections (mode 100), otherwise connection links (mode 101), but
         // only with a context id and a configured URL_TID_SERVER.
         if (_connections != null && this.location.getType() == 1)
         {
            String conDir = _connections.getItemType(_connection_index);
            String newtext = _connections.getItemCode(_connection_index);
            if (this.location.getName().equals(conDir))
            {
               this.directConButton = new ItemRow(new MultiImage("menu", "DIRECT_CON"), Localizer.getText("DIRECT_CONNECTIONS"), Localizer.getText("TO") + " " + newtext);
            }
            else if (this.contextId != -1 && Talnolor.config.containsKey("URL_TID_SERVER"))
            {
               this.directConButton = new ItemRow(new MultiImage("menu", "ANAB"), Localizer.getText("CON_LINKS"), Localizer.getText("FOR") + " " + _connections.getTrimmedText(_connection_index));
            }

            if (this.directConButton != null)
            {
               mCommands.addElement(this.directConButton);
            }
         }
      }
      else
      {
         buttonScreenCmo = new ItemRow[]
         {
            new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("REQ_LOCAL"))
         };
         buttonScreenCmo[0].setMarked(true);
         buttonScreenCmo[0].setAlignments(new String[]
         {
            "B"
         });
         // The chooser is wired to emptyCommand; onSelected answers that command, or OK on this
         // row, by opening a LocationFinderView.
         this.stationChooser = new InfoBox(new ItemRow[]
         {
            new ItemRow(null, new String[]
            {
               Localizer.getText("SL_CHOOSESTATION")
            }, new String[]
            {
               "BL"
            }), new ItemRow(new MultiImage("buttons", "LISTE"), "")
         }, new ItemRow[]
         {
            new ItemRow(null, new String[]
            {
               _location.getName()
            }, new String[]
            {
               " L"
            }), new ItemRow(new MultiImage("buttons", "UNKNOWN"), "")
         }, this.emptyCommand, this);
         this.stationChooser.setStyle("TA_INFOBOX");
         mCommands.addElement(this.stationChooser);
         if (hasRadar)
         {
            mCommands.addElement(this.radarButton);
         }
      }

      // The destination row comes before the start row without a message and after the map row
      // with one; type 98 gets no destination row.
      if (this.location.getType() != 98 && _message == null)
      {
         mCommands.addElement(this.destButton);
      }

      mCommands.addElement(this.startButton);
      if (Talnolor.hasPoiServer())
      {
         mCommands.addElement(this.nearPoiButton);
      }

      mCommands.addElement(this.mapButton);
      if (this.location.getType() == 98)
      {
      }
      else if (this.location.getType() != 98 && _message != null)
      {
         mCommands.addElement(this.destButton);
      }

      if (this.location.getType() == 1 && (Talnolor.hasAbfahrtstafelServer() || Talnolor.hasEzServer()))
      {
         mCommands.addElement(this.analysisButton);
      }

      // Checks the location passed to the constructor, not a possible offline replacement.
      if (MapViewHolder.hasLageplan(_location))
      {
         mCommands.addElement(this.planButton);
      }

      MapViewHolder.hasLageplan((Location2) null);

      if (this.location.getType() != 98)
      {
         mCommands.addElement(this.navButton);
      }

      // first plain entry gets the top style, the last one the closing style
      boolean hasFirst = false;
      int lastNotZero = 0;

      ItemRow cs;
      // Only rows still styled "default" take part; rows with their own style (info box, radar,
      // separator) keep it. Example: [chooser, radar, dest, start, map, nav] gives dest
      // TA_LIST_TOP, start and map TA_LIST_MEMBER, and nav (index 5, recorded in lastNotZero)
      // TA_LIST_LAST below.
      for(int i = 0; i < mCommands.size(); ++i)
      {
         cs = (ItemRow)mCommands.elementAt(i);
         if (cs.getStyle().equals("default") && !hasFirst)
         {
            cs.setStyle("TA_LIST_TOP");
            hasFirst = true;
         }
         else if (cs.getStyle().equals("default"))
         {
            cs.setStyle("TA_LIST_MEMBER");
            lastNotZero = i;
         }
      }

      // A list with a single row gets the stand-alone button style instead of the closing style.
      if (mCommands.size() == 1)
      {
         cs = (ItemRow)mCommands.elementAt(lastNotZero);
         cs.setStyle("TA_LIST_BUTTON");
      }
      else
      {
         cs = (ItemRow)mCommands.elementAt(lastNotZero);
         cs.setStyle("TA_LIST_LAST");
      }

      ItemRow[] commands = new ItemRow[mCommands.size()];
      mCommands.copyInto(commands);
      this.showItems(commands);
      this.setItems2(buttonScreenCmo);
   }

   /**
    * Shortcut without message, station id 0, no connections and context -1.
    */
   public LocationMenuScreen(Location2 _location, BasePanel _parent_screen)
   {
      this(_location, (String)null, 0, _parent_screen);
   }

   public LocationMenuScreen(Location2 _location, String _message, int _station_id, BasePanel _parent_screen)
   {
      this(_location, _message, _station_id, _parent_screen, (TimedItemList)null, 0, -1);
   }

   /**
    * Back, or OK on the "info" box, leaves the screen; OK on the station chooser or the empty
    * command opens the location finder; any other OK on a row that MessageDialog.isSelectable does
    * not accept is dispatched by comparing row references.
    */
   @Override
   public void onSelected(Choice cmd, BasePanel screen)
   {
      ItemRow lb = this.getSelectedItem();
      if (cmd == this.backCommand || cmd == this.okCommand && lb.getTag() != null && lb.getTag().equals("info"))
      {
         // Without a parent, a location other than type 98 falls back to a new menu for a fresh
         // type-98 location instead of returning to nothing.
         if (this.parentScreen == null && this.location.getType() != 98)
         {
            Location2 homeLocation = new Location2();
            homeLocation.setType(98);
            AppHelper.pushPageDefault(new LocationMenuScreen(homeLocation, (BasePanel) null), (BasePanel) null, 9);
         }
         else
         {
            AppHelper.pushPageDefault(this.parentScreen, this.parentScreen, 9);
         }
      }
      else if ((cmd != this.okCommand || lb != this.stationChooser) && cmd != this.emptyCommand)
      {
         if (cmd == this.okCommand && !MessageDialog.isSelectable(lb))
         {
            if (lb == this.startButton)
            {
               WebBugTracker.sendWebBug(7);
               // The connection screen gets the location as mode 3 directly, except for type 98
               // when GIS_AVAIL is configured as "0"; that case goes through openLocationScreen
               // with mode 9, which ends in a location list feeding a new ConnectionRequestScreen.
               if (this.location == null || this.location.getType() != 98 || !Talnolor.config.containsKey("GIS_AVAIL") || !((String)Talnolor.config.get("GIS_AVAIL")).equals("0"))
               {
                  // The location is stored only when it has a reference and both coordinates are
                  // non-zero.
                  if (this.location.getRef() != null && this.location.getX() != 0 && this.location.getY() != 0)
                  {
                     StationStore.saveStation(this.location);
                  }

                  ConnectionRequestScreen connectionScreen = new ConnectionRequestScreen();
                  connectionScreen.onLocationSelected(this.location, 3);
               }
               else
               {
                  openLocationScreen(this.location, 9, this, this.stationId, this);
               }
            }
            else if (lb == this.destButton)
            {
               WebBugTracker.sendWebBug(7);
               if (this.location.getRef() != null && this.location.getX() != 0 && this.location.getY() != 0)
               {
                  StationStore.saveStation(this.location);
               }

               ConnectionRequestScreen connectionScreen = new ConnectionRequestScreen();
               // Unless GIS_AVAIL is "0", a new type-98 location is set as mode 1 before this
               // location is set as mode 4.
               if (!Talnolor.config.containsKey("GIS_AVAIL") || !((String)Talnolor.config.get("GIS_AVAIL")).equals("0"))
               {
                  Location2 homeLoc = new Location2();
                  homeLoc.setType(98);
                  connectionScreen.onLocationSelected(homeLoc, 1);
               }

               connectionScreen.onLocationSelected(this.location, 4);
            }
            else if (lb == this.nearPoiButton)
            {
               WebBugTracker.sendWebBug(7);
               openLocationScreen(this.location, 1, this, this.stationId, this);
            }
            else if (lb == this.gpsMapButton)
            {
               WebBugTracker.sendWebBug(7);
               openLocationScreen(this.location, 2, this, this.stationId, this);
            }
            else if (lb == this.mapButton)
            {
               WebBugTracker.sendWebBug(7);
               openLocationScreen(this.location, 3, this, this.stationId, this);
            }
            else if (lb == this.analysisButton)
            {
               WebBugTracker.sendWebBug(7);
               // A type-1 location may still need resolving, so it goes through
               // openLocationScreen; other types skip straight to the departure handling of
               // onLocationSelected.
               if (this.location.getType() == 1)
               {
                  openLocationScreen(this.location, 4, this, this.stationId, this);
               }
               else
               {
                  this.onLocationSelected(this.location, 4);
               }
            }
            else if (lb == this.planButton)
            {
               WebBugTracker.sendWebBug(7);
               // refreshView reports whether plan texts exist for this location in the current
               // language; then a language chooser is shown, otherwise the map view is asked for a
               // plan and a hint dialog appears when it has none.
               if (!this.refreshView())
               {
                  MapViewHolder mapView = new MapViewHolder(this.location, this);
                  if (mapView.showLageplan())
                  {
                     AppHelper.pushPageDefault(mapView, this, 7);
                  }
                  else
                  {
                     AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_HINT"), Localizer.getText("LAGEPLAN_NOT_AVAIL"), this, 0));
                  }
               }
               else
               {
                  AppHelper.pushPageDefault(new LanguageChooserForm(this.location, this.lageplanTable, this), this, 7);
               }
            }
            else if (lb == this.directConButton)
            {
               WebBugTracker.sendWebBug(7);
               if (this.connections.getItemType(this.connectionIndex).equals(this.location.getName()))
               {
                  openLocationScreen(this.location, 100, this, this.stationId, this);
               }
               else
               {
                  openLocationScreen(this.location, 101, this, this.stationId, this);
               }
            }
            else if (lb == this.navButton)
            {
               openLocationScreen(this.location, 201, this, this.stationId, this);
            }
            else if (lb != this.radarButton)
            {
               AppHelper.pushPageDefault(this.parentScreen, this, 9);
            }
         }
      }
      else
      {
         LocationFinderView screen2 = new LocationFinderView(this, this, 7, this.location);
         AppHelper.pushPageDefault(screen2, this, 7);
      }

   }

   /**
    * Resolves the location if it has no reference yet and hands it to the listener with the given mode.
    */
   public static void openLocationScreen(Location2 _item, int _default_action, LocationPickListener _parent_screen, int _station_id, BasePanel _screen)
   {
      // Resolution order: offline data by numeric id and name, then
      // AppHelper.resolveLocationDefault, then a LocationListScreen when a location server exists.
      // A null result from the resolver ends the call without any callback; when the list screen
      // is pushed, the callback is not made here either.
      if (_item.getRef() == null)
      {
         if (Talnolor.useOfflineData())
         {
            Location2 offlineLocation = OfflinePlanManager.findLocation(_item.getNumericId(), _item.getName());
            if (offlineLocation != null)
            {
               _item = offlineLocation;
            }
         }

         if (_item.getRef() == null)
         {
            _item = AppHelper.resolveLocationDefault(_item, _screen, _parent_screen, _default_action);
            if (_item == null)
            {
               return;
            }

            if (_item.getRef() == null && Talnolor.hasLocationServer())
            {
               LocationListScreen lls = new LocationListScreen(_item, _parent_screen, _default_action, _screen);
               if (_station_id != 0)
               {
                  lls.setSelectedId(_station_id);
               }

               AppHelper.pushPageDefault(lls, _screen, 7);
               return;
            }
         }
      }

      // Reached when the location already had a reference or could not be resolved further without
      // a location server.
      _parent_screen.onLocationSelected(_item, _default_action);
   }

   @Override
   public void onLocationSelected(Location2 _location, int _mode)
   {
      // Tracking is started for type-98 locations here as in onResume; onPause stops it.
      if (_location.getType() == 98)
      {
         this.refreshTimer2.startTracking(90000L, 60000L);
      }

      // Mode 7 comes back from the location finder and opens a new menu for the chosen location,
      // keeping this screen's parent.
      if (_mode == 7)
      {
         AppHelper.pushPageDefault(new LocationMenuScreen(_location, this.parentScreen), this, 9);
      }
      else if (_mode == 4)
      {
         DepartureRequestForm drForm = new DepartureRequestForm(null);
         if (_location.getType() == 1)
         {
            drForm.onLocationSelected(_location, 1);
         }
         else
         {
            AppHelper.pushPageWithKey(drForm, null, "departure", 12);
         }
      }
      else
      {
         // A menu shown for type 98 keeps its own location; other menus adopt the selected
         // location before handling the remaining modes.
         if (this.location.getType() != 98)
         {
            this.location = _location;
         }

         if (_mode == 1)
         {
            if (Talnolor.config.containsKey("POI1"))
            {
               PoiMenu pm = new PoiMenu(this, this, 7, _location);
               pm.setIncludeAll(_location == gpsLocation);
               AppHelper.pushPageDefault(pm, this, 7);
            }
            else
            {
               LocationListScreen lls = new LocationListScreen(_location, this, 7, this, 2, "");
               lls.setWithDetails(_location == gpsLocation);
               AppHelper.pushPageDefault(lls, this, 7);
            }
         }
         else if (_mode == 2)
         {
            if (Talnolor.config.containsKey("POI1"))
            {
               PoiMenu pm = new PoiMenu(this, this, 7, _location);
               pm.refreshView();
               AppHelper.pushPageDefault(pm, this, 7);
            }
            else
            {
               LocationListScreen lls = new LocationListScreen(_location, this, 7, this, 2, "");
               lls.refreshView();
               AppHelper.pushPageDefault(lls, this, 7);
            }
         }
         else if (_mode == 3)
         {
            AppHelper.pushPageDefault(new MapViewHolder(_location, this), this, 7);
         }
         else if (_mode == 100)
         {
            String headline = Localizer.getText("AN_AB_ABFAHRTEN") + ": " + Localizer.getText("AN_AB_DIRECTION") + " " + this.connections.getItemCode(this.connectionIndex);
            TripRequest request = new TripRequest(_location, headline, new TalnolorDateTime());
            int[] rangeTo = this.connections.getRange(this.connectionIndex);
            // The range is used only when it has at least two values; for a null or shorter array
            // both bounds become 0, e.g. {3, 7} gives 3 and 7.
            request.setPossibleDestinations(new Location2[]
            {
               new Location2(this.connections.getItemCode(this.connectionIndex), this.connections.getPenalty(this.connectionIndex), rangeTo != null && rangeTo.length >= 2 ? rangeTo[0] : 0, rangeTo != null && rangeTo.length >= 2 ? rangeTo[1] : 0)
            });
            DepartureRequestForm drForm = new DepartureRequestForm(null);
            // The form receives the request before it replaces the current "departure" page, and
            // the server type is set before the trip is opened with the form as receiver.
            drForm.applyRequest(request);
            AppHelper.replacePage(drForm, null, "departure", 12);
            request.setServerType(0);
            Talnolor.openTrip(request, drForm);
         }
         else if (_mode == 101)
         {
            String headline = Localizer.getText("AN_AB_ABFAHRTEN") + ": " + Localizer.getText("FOR") + " " + this.connections.getItemText(this.connectionIndex);
            // The request time is built from the list's day and contextId, the connection time
            // from the same day and the item's time.
            TalnolorDateTime now = Localizer.toDateTime(this.connections.getDay(), this.contextId);
            TripRequest request = new TripRequest(_location, headline, now);
            TalnolorDateTime connectionTime = Localizer.toDateTime(this.connections.getDay(), this.connections.getItemTime(this.connectionIndex));
            request.setTrainSearch(this.connections.getItemText(this.connectionIndex), connectionTime, this.connections.getWeight(this.connectionIndex), this.connections.getPenalty(this.connectionIndex));
            request.setServerType(0);
            Talnolor.openTrip(request, this);
         }

         // Modes 8 and 9 open a location list that passes the choice on with mode 4 to this screen
         // or with mode 3 to a new ConnectionRequestScreen.
         if (_mode == 8)
         {
            AppHelper.pushPageDefault(new LocationListScreen(_location, this, 4, this, 2, ""), this, 7);
         }

         if (_mode == 9)
         {
            AppHelper.pushPageDefault(new LocationListScreen(_location, new ConnectionRequestScreen(), 3, this, 2, ""), this, 7);
         }
         else if (_mode == 201)
         {
            // Shows this menu again before handing the location to the external directions call.
            AppHelper.pushPageDefault(this, this, 9);
            TalnolorActivity.openDirections(null, _location, Boolean.valueOf(false));
         }
      }

   }

   @Override
   public void onResume()
   {
      super.onResume();
      if (this.location.getType() == 98)
      {
         this.refreshTimer2.startTracking(90000L, 60000L);
      }

   }

   @Override
   public void onPause()
   {
      super.onPause();
      // Every pause stops the tracker, including when it was never started for this location.
      this.refreshTimer2.stop();
   }

   /**
    * Looks up the key "<location name>_0_<text of CNF_LANG_KEY2>" in the cached "lageplan" table;
    * false when the table could not be loaded or has no such entry.
    */
   public boolean refreshView()
   {
      if (this.lageplanTable == null)
      {
         this.lageplanTable = Localizer.loadTexts("lageplan");
      }

      return this.lageplanTable != null && this.lageplanTable.get(this.location.getName() + "_" + 0 + "_" + Localizer.getText("CNF_LANG_KEY2")) != null;
   }

   @Override
   public void onSelect(int index)
   {
      // Index 0 shows this menu again; other indices do nothing.
      if (index == 0)
      {
         AppHelper.pushPageDefault(this, this, 9);
      }

   }

   @Override
   public boolean confirm(int requestCode, String confirmString)
   {
      return false;
   }
}
