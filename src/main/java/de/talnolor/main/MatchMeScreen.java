/*
 * Collects what the user knows about the trip they are on and asks a server for matching trains.
 * The position checkbox controls the singleton LocationTracker, and its value becomes the send
 * flag of startMatch. startMatch stores tracking, callbackWindow and progress, which run() reads,
 * so startMatch must come before run. run() builds the request through restartTimer and
 * buildTracePoints, fetches it, unzips it, parses it into a MatchResultScreen and pushes that
 * screen. Each failure on the way shows a MessageDialog that returns to callbackWindow.
 */
package de.talnolor.main;

import com.util.zip.decode.ZipDecoder;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.CheckBoxRow;
import de.talnolor.ui.ExpandableArea;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.InputPage;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.TextInputField;

import java.util.Vector;

public class MatchMeScreen extends InputPage implements SelectionListener, LocationPickListener, Runnable {
    private BasePanel parentWindow = null; //Window displayed before this screen
    /**
     * Screen that error dialogs and the result screen return to; set by startMatch and read only
     * in run().
     */
    private BasePanel callbackWindow;
    private ItemRow searchTripItem = null;
    private CheckBoxRow sendPositionItem = null;
    private TextInputField passedStationField = null;
    private TextInputField trainNameField = null;
    /**
     * Key of the position CheckBoxRow; its checked state is read back as index 1 of the row's
     * String[] value.
     */
    private String checkboxKey = "checkbox";
    private String passedStationKey = "passedstation";
    private String trainNameKey = "trainname";
    /**
     * Copy of the send flag given to startMatch; restartTimer asks for trace points only while it
     * is true.
     */
    private boolean tracking = false;
    private ExpandableArea trainNameGroup = null;
    /**
     * Created anew by each startMatch call; run() advances its mode and resets it after a
     * successful parse.
     */
    private ProgressRequestDialog progress;
    private LocationTracker tracker;

    public MatchMeScreen(BasePanel parentWindow) {
        this.parentWindow = parentWindow;
        addItem(okCommand);
        addItem(backCommand);
        setListener(this);

        ItemRow[] items = {new ItemRow(Localizer.getText("ON_THE_WAY"))};
        items[0].setMarked(true);
        items[0].setAlignments(new String[]{"B"});
        setItems2(items);

        searchTripItem = new ItemRow(Localizer.getText("SEARCH_CURRENT_TRIP"));
        searchTripItem.setStyle("TA_NEXT");
        sendPositionItem = new CheckBoxRow(Localizer.getText("SEND_POSITION"), checkboxKey, "0");
        // Created with value 0 but checked at once, so position sending starts switched on.
        sendPositionItem.setChecked(true);
        sendPositionItem.setStyle("TA_ONTHEWAY");
        passedStationField = new TextInputField(Localizer.getText("PASSED_STATION"), passedStationKey, "", 0, 50, this);
        trainNameField = new TextInputField(Localizer.getText("TRAIN_NAME"), trainNameKey, "", 0, 50, this);
        Vector subItems = new Vector();
        subItems.addElement(trainNameField);
        trainNameGroup = new ExpandableArea(false, subItems);
        showItems(new ItemRow[]{sendPositionItem, trainNameGroup, trainNameField, searchTripItem});
        tracker = LocationTracker.getInstance();
        return;
    }

    @Override
    public void onSelected(Choice command, BasePanel source) {
        ItemRow sel = getSelectedItem();
        if (command == backCommand) {
            AppHelper.pushPageDefault(parentWindow, parentWindow, 9);
        } else if (command == cmdInputDone) {
            invalidateOnUiThread();
        } else if ((command == okCommand) && (sel == sendPositionItem)) {
            // A checked box yields 1 at index 1. The first tracking argument evaluates to 90000,
            // one and a half minutes in milliseconds, the same value onResume and startMatch use.
            if (((String[]) sendPositionItem.getValue())[1].equals("1")) {
                tracker.startTracking(1 * 60 * 1000 + 30 * 1000, 10000);
                tracker.startRecording();
            } else {
                // Unchecking stops the tracker and expands the group that holds the train-name
                // field.
                tracker.stop();
                trainNameGroup.setExpanded(true);
            }
        } else if ((command == okCommand) && (sel == trainNameGroup)) {
            // Finding the group collapsed switches the position checkbox back on; it is the
            // counterpart of the unchecking branch above, which expands the group.
            if (!trainNameGroup.isExpanded()) {
                sendPositionItem.setChecked(true);
            }
        } else if ((command == okCommand) && (sel == searchTripItem)) {
            // The checkbox state becomes the send flag and this screen becomes the callback, so
            // MatchResultScreen later sees a MatchMeScreen parent and opens train details.
            if (((String[]) sendPositionItem.getValue())[1].equals("1")) {
                startMatch(true, this);
            } else {
                startMatch(false, this);
            }
        }
        return;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this screen with the box checked restarts tracking and recording.
        if (((String[]) sendPositionItem.getValue())[1].equals("1")) {
            tracker.startTracking(1 * 60 * 1000 + 30 * 1000, 10000);
            tracker.startRecording();
        }
    }

    @Override
    public void onLocationSelected(Location2 l, int t) {
        return;
    }

    /**
     * Triggers matching process
     */
    public void startMatch(boolean send, BasePanel callback) {
        // Stored before the dialog is shown because restartTimer, called later from run(), reads
        // it to decide whether trace points are required.
        tracking = send;
        callbackWindow = callback;
        if (tracking) {
            tracker.startTracking(1 * 60 * 1000 + 30 * 1000, 10000);
        }
        // The dialog's callback returns to callback with request code 9, the same target every
        // error dialog in run() uses.
        progress = new ProgressRequestDialog(Localizer.getText("MATCHME_REQ"), this,
                new RequestCallback(callback, callback, 9), 0);
        AppHelper.showScreen(progress);
        return;
    }

    @Override
    public void run() {
        // The mode goes 0, 1, 2, 3 as run() moves from building the URL to fetching, to unzipping
        // and parsing, to finishing.
        progress.setSelection(4);
        progress.setMode(0);
        String requestString = restartTimer();
        // restartTimer returns null only when tracking is on and buildTracePoints finds no usable
        // history or fix, hence the no-coordinates message.
        if (requestString == null) {
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("NO_COOR") + " "
                    + Localizer.getText("TRY_LATER"),
                    new RequestCallback(callbackWindow, callbackWindow, 9), 0));
            return;
        }
        byte[] result;
        progress.setMode(1);
        try {
            result = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(requestString), progress);
        } catch (NetworkException e) {
            // The error dialog appears only when the progress dialog reports itself not enabled;
            // otherwise run() ends without one.
            if (!progress.isEnabled()) {
                AppHelper.showScreen(e.buildErrorDialog(new RequestCallback(callbackWindow, callbackWindow, 9), 0));
            }
            return;
        }
        progress.setMode(2);
        try {
            // If unzipping throws, result keeps the fetched bytes, so a response that was not
            // compressed still reaches the parser.
            result = ZipDecoder.decode(result);
        } catch (Exception e) {
            e.printStackTrace();
        }
        MatchResultScreen results = new MatchResultScreen(callbackWindow);
        // Any parse exception drops this result screen and shows MATCH_ERR instead.
        XmlStreamParser parser = new XmlStreamParser(results);
        try {
            parser.parse(result);
        } catch (Exception e) {
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("MATCH_ERR"),
                    new RequestCallback(callbackWindow, callbackWindow, 9), 0));
            return;
        }
        progress.setMode(3);
        progress.reset();
        // Reached only after a complete parse; the results are pushed with callbackWindow as their
        // parent and code 7.
        AppHelper.pushPageDefault(results, callbackWindow, 7);
        return;
    }

    /**
     * Generates URL for matching procedure
     */
    public String restartTimer() {
        // The URL is the configured server and document, a question mark and an XML document. With
        // train name ICE 5 and tracking off, the document ends in MatchReq searchString="ICE 5"
        // followed by the closing MatchReq and ReqC tags.
        String serverUrl = (String) Talnolor.config.get("URL_MATCHME_SERVER");
        String urlDoc = (String) Talnolor.config.get("URL_MATCHME_DOCUMENT");
        String location = "";
        UrlBuilder builder = new UrlBuilder(serverUrl, urlDoc);
        String query = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"
                + "<ReqC ver=\"" + Talnolor.getAppVersion() +
                "\" prod=\"androidversion\" lang=\"DE\">";
        query += "<MatchReq ";
        // The attribute is added only for a non-empty value, and it goes through escapeXml first.
        if (trainNameField.hasValue() && trainNameField.getValue() != null &&
                ((String) trainNameField.getValue()).length() != 0) {
            query += "searchString=\"" + escapeXml((String) trainNameField.getValue()) + "\"";
        }
        query += ">";
        if (tracking) {
            // A null aborts the whole request. An empty but non-null string still sends a MatchReq
            // with no trace points.
            if (buildTracePoints() == null) {
                return null;
            }
            query += buildTracePoints();
        }
        query += "</MatchReq>";
        query += "</ReqC>";
        location = builder.buildUrl() + "?" + query;
        return (location);
    }

    /**
     * Escapes characters with a special meaning in XML attribute values
     */
    private static String escapeXml(String s) {
        // Escapes a user-typed name for a double-quoted XML attribute, e.g. A&B becomes A&amp;B.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns null when the history is null or empty or the fix state is 0 or 3; otherwise one
     * TracePoint element per usable history entry.
     */
    public String buildTracePoints() {
        String jobs = "";
        Vector speedProfile = tracker.getHistory();
        if ((speedProfile == null) || speedProfile.size() == 0 || tracker.getFixState() == 0 ||
                tracker.getFixState() == 3) {
            return null;
        }
        for (int i = 0; i < speedProfile.size(); i++) {
            String tracePoint = (String) speedProfile.elementAt(i);
            // Only entries that split on # into exactly 7 parts are used, read as x, y, deviation,
            // timeStart, dateStart, timeStop, dateStop. a#b#c#d#e#f#g gives x='a', y='b',
            // deviation='c' and so on. Other entries are dropped without notice, so a history with
            // no valid entry yields an empty string.
            String[] parts = StringUtils.split(tracePoint, "#");
            if (parts.length == 7) {
                jobs = jobs + "<TracePoint x='" + parts[0] + "' y='" + parts[1] + "' z='0' type='WGS84' "
                        + "deviation='" + parts[2] + "' "
                        + "timeStart='" + parts[3] + "' dateStart='" + parts[4] + "' "
                        + "timeStop='" + parts[5] + "' dateStop='" + parts[6] + "'/>\n";
            }
        }
        return (jobs);
    }
}
