/*
 * Builds an input page with a name field and a verify row. When more than one type is allowed, it
 * adds a radio row for each allowed type and optional rows for saving the current position and for
 * places near it. onSelected reads the field and the chosen type and pushes a LocationListScreen,
 * or it branches into GPS handling. With GPS status 0, an EmptyArea page opens; otherwise a
 * GpsInputScreen or the GpsDialogStarter progress dialog runs. The static gpsDialog and locator
 * are shared with the GPS listener classes, which dismiss, cancel and stop them.
 */
package de.talnolor.ui;

import android.app.ProgressDialog;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.GpsInputScreen;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.PoiMenu;
import de.talnolor.main.RequestCallback;
import de.talnolor.main.ScreenProvider;

import java.util.Vector;

/**
 * Page for typing a location name and, when more than one type is allowed, choosing its type.
 * Verifying pushes a LocationListScreen that reports picks to pickListener with requestId.
 */
public class LocationInputDialog extends InputPage implements SelectionListener, LocationPickListener {

    private LocationPickListener pickListener;
    private int requestId;
    private Vector typeItems;
    BasePanel context;
    /**
     * Set by GpsDialogStarter, and read by the position, cancel and abort listeners after a null
     * check.
     */
    static ProgressDialog gpsDialog;
    /**
     * A single tracker from getInstance, shared by every instance and stopped by the cancel and
     * abort listeners.
     */
    static LocationTracker locator = LocationTracker.getInstance();
    private Choice verifyCommand = new Choice(Localizer.getText("CMD_VERIFY"), Choice.STYLE_PRIMARY, 2);
    private int[] allowedTypes = null;
    /**
     * Row tags. onSelected compares the selected row's tag with these to decide what ok means.
     */
    private final String okKey = "ok";
    private final String nameKey = "name";
    private final String typeKey = "type";
    private final String gpsKey = "gps";
    private final String nearKey = "near";

    /**
     * Creates a new instance of LocationInputDialog
     */
    public LocationInputDialog(String typeHint, String stationHint,
            LocationPickListener listener, int requestId,
            BasePanel context, int[] allowedTypes, boolean share) {
        this.pickListener = listener;
        this.requestId = requestId;
        this.context = context;
        this.allowedTypes = allowedTypes;

        setBackEnabled(true);
        // add menu entries
        this.addItem(okCommand);
        this.addItem(backCommand);
        this.addItem(verifyCommand); // verify
        this.setListener(this);

        ItemRow hdrItem, keyItem, valueItems[], navItem;
        Vector elements = new Vector();

        String logo_title = Localizer.getText("SE_TITLE");
        String inputHint = "";
        // A non-empty typeHint becomes the title suffix. Otherwise, when the only allowed type is
        // 1, the title gets the SE_TITLE_H suffix and the station hint is used. For example,
        // allowedTypes {1} with typeHint null gives "<SE_TITLE> - <SE_TITLE_H>".
        if (typeHint != null && !typeHint.equals("")) {
            inputHint = Localizer.getText("SE_INPUT_LOCATION");
            logo_title = logo_title + " - " + typeHint;
        }
        else {
            if (allowedTypes != null && allowedTypes.length == 1
                      && allowedTypes[0] == 1) {
                logo_title += " - " + Localizer.getText("SE_TITLE_H");
                inputHint = Localizer.getText("SE_INPUT_STATION");
            }
            else {
                inputHint = Localizer.getText("SE_INPUT_LOCATION");
            }
        }

        // The field is prefilled with stationHint. onSelected reads the typed text back through
        // getItem(0).
        keyItem = new TextInputField(
            inputHint, nameKey, stationHint, 0, 50, this);
        elements.addElement(keyItem);

        navItem = new ItemRow(Localizer.getText("CMD_VERIFY"));
        navItem.setTag(okKey);
        navItem.setStyle("TA_NEXT");
        elements.addElement(navItem);

        // Type rows appear only when the type is open to choice. Null allows all types. With a
        // single allowed type, that type is applied in onSelected and typeItems stays null.
        if (allowedTypes == null || allowedTypes.length > 1) {
            typeItems = new Vector();

            // Each TYPE_NAMES index is taken as the type number, so {0, 2} offers rows for
            // TYPE_NAMES[0] and TYPE_NAMES[2] only. Every row receives typeItems, which onSelected
            // scans for the chosen value.
            for (int i = 0; i < Location2.TYPE_NAMES.length; i++) {
                // only offer allowed types
                if (allowedTypes != null) {
                    boolean found = false;

                    for (int j = 0; j < allowedTypes.length; j++) {
                        if (allowedTypes[j] == i) {
                            found = true;
                        }
                    }

                    if (!found) {
                        continue;
                    }
                }

                keyItem = new RadioSelectItem(
                    Localizer.getText(Location2.TYPE_NAMES[i]),
                    this.typeKey,
                    Location2.TYPE_NAMES[i],
                    "",
                    typeItems
                );
                elements.addElement(keyItem);
            }

            navItem = new ItemRow(" ");
            navItem.setTag("no select");
            navItem.setStyle("TA_SEPARATOR");
            elements.addElement(navItem);

            // share adds the save-current-position row, and a POI server adds the
            // near-current-position row.
            if (share) {
                navItem = new ItemRow(
                    new MultiImage("buttons", "OTHERS"),
                    Localizer.getText("CURPOS_SAVE")
                );
                navItem.setTag(gpsKey);
                navItem.setStyle("TA_BUTTON_TYPE2");
                elements.addElement(navItem);
            }

            if (Talnolor.hasPoiServer()) {
                navItem = new ItemRow(new MultiImage("buttons", "OTHERS"),
                    Localizer.getText("SL_NEARCURRENT"));
                navItem.setTag(nearKey);
                navItem.setStyle("TA_BUTTON_TYPE2");
                elements.addElement(navItem);
            }
        }

        valueItems = new ItemRow[elements.size()];
        elements.copyInto(valueItems);
        this.showItems(valueItems);

        hdrItem = new ItemRow(new MultiImage(Talnolor.logoImage), logo_title);
        this.showItem(hdrItem);
    }

    public LocationInputDialog(String typeHint, String stationHint,
            LocationPickListener listener, int requestId,
            BasePanel context) {
        this(typeHint, stationHint, listener, requestId, context, null, true);
    }

    @Override
    public void onSelected(Choice choice, BasePanel caller) {
        ItemRow param = this.getSelectedItem();

        // user selected back
        if (choice == backCommand) {
            AppHelper.pushPageDefault(context, this, 9);
        }
        // user selected to verify an entry
        else if (choice == verifyCommand || (choice == okCommand && param.getTag().equals(okKey))) {
            // Line breaks become spaces and the ends are trimmed, so "  Main\nSt " becomes "Main
            // St".
            String input = ((String) getItem(0).getValue()).replace('\n', ' ').trim();

            if (input.length() > 0) {
                Location2 inputLoc = new Location2(input);

                if (typeItems == null) {
                    // Without type rows, the first allowed type is the type.
                    inputLoc.setType(allowedTypes[0]);
                }
                else {
                    // Each row with a value sets the type by name, so the last one wins. With none
                    // set, the location keeps the type the Location2(String) constructor gave it.
                    for (int i = 0; i < typeItems.size(); i++) {
                        RadioSelectItem selCol = (RadioSelectItem) typeItems.elementAt(i);

                        if (selCol.getValue() != null) {
                            // set the type of this location
                            inputLoc.setTypeByName((String) selCol.getValue());
                        }
                    }
                }

                // show a screen with possible locations
                AppHelper.pushPageDefault(
                    new LocationListScreen(
                        inputLoc, this.pickListener, this.requestId, this),
                    this , 7
                );
            }
            else {
                // no input
                ScreenProvider pop = new MessageDialog(Localizer.getText("CAP_ERROR"),
                          Localizer.getText("SE_ERR_INPUTEMPTY"),
                          new RequestCallback(this, this, 9),
                          0);
                AppHelper.showScreen(pop);
            }
        }
        else if (choice == okCommand && param.getTag().equals(gpsKey)) {
            // check for gps usage
            if (EmptyArea.getGpsStatus() == 0) {
                AppHelper.pushPageDefault(
                    new EmptyArea(
                        context, pickListener, requestId, true),
                    this , 7
                );
            }
            else {
                AppHelper.pushPageDefault(
                    new GpsInputScreen(
                        context, pickListener, requestId,
                        EmptyArea.getGpsStatus(), true),
                    this , 7
                );
            }
        }
        else if (choice == okCommand && param.getTag().equals(nearKey)) {
            // check for gps usage
            if (EmptyArea.getGpsStatus() == 0) {
                AppHelper.pushPageDefault(
                    new EmptyArea(
                        context, this, 0, false),
                    this , 7
                );
            }
            else {
                GpsDialogStarter starter = new GpsDialogStarter(this);
                TalnolorActivity.activity.runOnUiThread(starter);
            }
        }
    }

    @Override
    public void onLocationSelected(Location2 loc, int mode) {
        // With POI1 in the config, a PoiMenu for loc opens; otherwise a LocationListScreen opens.
        // Both pass picks on to pickListener with requestId.
        if (Talnolor.config.containsKey("POI1")) {
            AppHelper.pushPageDefault(
                new PoiMenu(this, pickListener, requestId, loc),
                this , 7
            );
        }
        else {
            AppHelper.pushPageDefault(
                new LocationListScreen(
                    loc, pickListener, requestId, this, 2, ""),
                this , 7
            );
        }
    }
}
