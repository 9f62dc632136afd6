/*
 * Edits a ticket profile of travel class and up to five travellers with types and reductions, and
 * requests a ticket link built from it. One screen switches among five views through showPage and
 * the page field: 0 is the summary, 1 and 2 are separate panels for login name and password, 3
 * picks the class and 4 edits the traveller at travellerIndex. onSelected dispatches on page,
 * writes choices into the shared fields and returns to view 0. Back on view 0 saves the profile
 * and, when a base URL is set, shows a progress dialog that run uses while fetching the built URL,
 * then opens the returned link or shows an error.
 */
package de.talnolor.main;

import de.talnolor.ui.ItemRow;
import de.talnolor.ui.AppHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

public class TicketProfileScreen extends de.talnolor.ui.InputPage implements de.talnolor.android.ui.FieldListener, de.talnolor.android.ui.SelectionListener, RequestListener, Runnable {

    /**
     * Current view id, 0 to 4; showPage reads the old value before overwriting it, so at that
     * point it tells which view is being left.
     */
    private int page;
    /**
     * Slot 0 to 4 edited in view 4, set in onSelected from the summary row that was chosen.
     */
    private int travellerIndex;
    private de.talnolor.ui.ProgressRequestDialog wapRequest;

    /**
     * Class as a digit string, "1" or "2"; view 3 stores the selected index plus one.
     */
    private String ticketClass;
    /**
     * Parallel with reductions; "0" marks an empty slot, and the defaults put type "1" in slot 0
     * only.
     */
    private String[] travellerTypes;
    private String[] reductions;
    private String username;
    private String password;

    private ItemRow usernameItem;
    private ItemRow passwordItem;
    private ItemRow classItem;
    private ItemRow[] travellerItems;

    private de.talnolor.android.ui.PasswordField usernameField;
    private de.talnolor.android.ui.OptionsField passwordChoice;
    private de.talnolor.android.ui.PasswordField passwordField;

    private Vector travellerTypeOptions;
    private Vector reductionOptions;

    private final String RESET_KEY = "RESET";
    /**
     * Used both as the record store name and as the entry key inside it.
     */
    private final String storeKey = "rmstickprof";
    private final int TYPE_NONE = 5;
    private final int TYPE_FIRST = 0;
    private final int TYPE_SECOND = 1;
    private final int TYPE_THIRD = 2;
    private final int TYPE_FOURTH = 3;
    private final int TYPE_FIFTH = 4;

    /**
     * Row selected in view 0 when it was last left; -1 only until the first showPage call, which
     * captures it because page starts at 0.
     */
    private int savedSelection = -1;
    /**
     * When null or empty, back on view 0 only saves and returns to the parent instead of
     * requesting a ticket link.
     */
    private String baseUrl;
    private de.talnolor.android.ui.BasePanel parentScreen;

    public TicketProfileScreen(String url, de.talnolor.android.ui.BasePanel parent) {
        super();
        baseUrl = url;
        parentScreen = parent;
        setListener(this);
        loadProfile(false);
        addItem(okCommand);
        addItem(backCommand);
        showPage(0, false);
    }

    /**
     * Record layout as read here: class, five type/reduction pairs, one UTF string, an int count
     * and that many longs for fromCodes. A complete read returns early; reset, a missing record or
     * any exception while reading falls through to the defaults below, which are class 2 and one
     * traveller of type 1 with reduction 0.
     */
    private void loadProfile(boolean reset) {
        DataInputStream dataIn = null;
        ByteArrayInputStream byteIn = null;
        travellerTypes = new String[5];
        reductions = new String[5];
        if (!reset) {
            try {
                byte[] data = de.talnolor.ui.RecordStoreCache.open(storeKey).getBytes(storeKey);
                if (data != null) {
                    byteIn = new ByteArrayInputStream(data);
                    dataIn = new DataInputStream(byteIn);
                    ticketClass = dataIn.readUTF();
                    for (int i = 0; i < 5; ++i) {
                        travellerTypes[i] = dataIn.readUTF();
                        reductions[i] = dataIn.readUTF();
                    }
                    username = dataIn.readUTF();
                    // The UTF string and the long codes are read so the stream advances through
                    // the record, but username and password end up empty whatever was stored.
                    username = "";
                    long[] data2 = new long[dataIn.readInt()];
                    for (int i = 0; i < data2.length; ++i) {
                        data2[i] = dataIn.readLong();
                    }
                    password = this.fromCodes(data2);
                    password = "";
                    return;
                }
            } catch (Exception ex) {
            } finally {
                // Closing is best effort; close failures are swallowed.
                if (dataIn != null) {
                    try {
                        dataIn.close();
                    } catch (Exception ex) {
                    }
                }
                if (byteIn != null) {
                    try {
                        byteIn.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        ticketClass = "2";
        travellerTypes[0] = "1";
        reductions[0] = "0";
        for (int i = 1; i < 5; ++i) {
            travellerTypes[i] = "0";
            reductions[i] = "0";
        }
        username = "";
        password = "";
    }

    /**
     * Rebuilds this screen's rows for views 0, 3 and 4, or builds a separate ListPanel for views 1
     * and 2, and push then shows the result. The constructor passes push false, so the first rows
     * are set without navigating.
     */
    private void showPage(int pageId, boolean push) {
        // page still holds the previous view here, so the selection is only remembered when
        // leaving view 0.
        if (page == 0) {
            savedSelection = this.getSelectedIndex();
        }
        page = pageId;
        if (page == 0) {
            showLogo = true;
            ItemRow screenTitle = new ItemRow(new de.talnolor.ui.MultiImage(Talnolor.logoImage), de.talnolor.ui.Localizer.getText("TICKET_ENTER_PROFILE"));
            showItem(screenTitle);
            screenTitle.setFlag(-1);
            Vector patch = new Vector();
            ItemRow help = new ItemRow(de.talnolor.ui.Localizer.getText("TICKET_PROFILE_DECSR"));
            help.setMultiLine(true);
            help.setTag("no select");
            patch.addElement(help);
            usernameItem = new ItemRow(de.talnolor.ui.Localizer.getText("TICKET_USERNAME"), this.formatValue(username));
            usernameItem.setFlag(de.talnolor.ui.Constants.TEXT_INPUT_MODE);
            // Only a mask is shown, never the password itself; an empty password becomes "< >"
            // through formatValue.
            String xpwd = (password.length() > 0) ? "********" : "";
            passwordItem = new ItemRow(de.talnolor.ui.Localizer.getText("TICKET_PASSWORD"), this.formatValue(xpwd));
            // The localization key is built from the digit, e.g. class "2" looks up
            // TICKET_CLASS_2.
            classItem = new ItemRow(de.talnolor.ui.Localizer.getText("TICKET_CLASS"), this.formatValue(de.talnolor.ui.Localizer.getText("TICKET_CLASS_" + ticketClass)));
            patch.addElement(classItem);
            travellerItems = new ItemRow[5];
            for (int i = 0; i < 5; ++i) {
                // Empty slots show "< >"; a used slot reads "1 " plus type and reduction texts,
                // e.g. type 2 with reduction 4 looks up TICKET_TRAVELLER_TYPE_2 and
                // TICKET_REDUCTION_4.
                String xtrav = travellerTypes[i].equals("0") ? "" : ("1 " + de.talnolor.ui.Localizer.getText("TICKET_TRAVELLER_TYPE_" + travellerTypes[i]) + ", " + de.talnolor.ui.Localizer.getText("TICKET_REDUCTION_" + reductions[i]));
                travellerItems[i] = new ItemRow("" + (i + 1) + ". " + de.talnolor.ui.Localizer.getText("TICKET_TRAVELLER"), this.formatValue(xtrav));
                patch.addElement(travellerItems[i]);
            }
            ItemRow ctrlItem = new ItemRow(de.talnolor.ui.Localizer.getText("RESET"));
            ctrlItem.setStyle("TA_BUTTON_TYPE1", false);
            ctrlItem.setTag("RESET");
            patch.addElement(ctrlItem);
            ItemRow[] fill = new ItemRow[patch.size()];
            patch.copyInto(fill);
            // Puts the cursor back on the row last selected in this view, such as the traveller
            // row just edited.
            if (savedSelection >= 0) {
                showItemsAt(fill, savedSelection);
            } else {
                showItems(fill);
            }
            if (push) {
                AppHelper.pushPageDefault(this, null, 7);
            }
        } else if (page == 1) {
            de.talnolor.android.ui.ListPanel patch2 = new de.talnolor.android.ui.ListPanel(de.talnolor.ui.Localizer.getText("TICKET_USERNAME"));
            patch2.addTextEntry(de.talnolor.ui.Localizer.getText("TICKET_LOGIN_HINT") + " " + de.talnolor.ui.Localizer.getText("TICKET_USERNAME_HINT"));
            // Prefilled with the current name, so OK without changes keeps it.
            usernameField = new de.talnolor.android.ui.PasswordField("", username, 40, 0);
            patch2.addEntry(usernameField);
            patch2.addItem(okCommand);
            patch2.addItem(backCommand);
            patch2.setListener(this);
            if (push) {
                AppHelper.pushPageDefault(patch2, this, 7);
            }
        } else if (page == 2) {
            de.talnolor.android.ui.ListPanel patch2 = new de.talnolor.android.ui.ListPanel(de.talnolor.ui.Localizer.getText("TICKET_PASSWORD"));
            patch2.addTextEntry(de.talnolor.ui.Localizer.getText("TICKET_LOGIN_HINT"));
            patch2.addEntry(passwordChoice = new de.talnolor.android.ui.OptionsField("", 2, new String[]{de.talnolor.ui.Localizer.getText("TICKET_PASSWD_CLEARTXT")}, null));
            // Starts empty rather than with the current password, so OK with nothing typed stores
            // an empty password; flag 65536 is the one onFieldUpdated removes while clear text is
            // checked.
            patch2.addEntry(passwordField = new de.talnolor.android.ui.PasswordField("", "", 40, 65536));
            patch2.addItem(okCommand);
            patch2.addItem(backCommand);
            patch2.setListener(this);
            patch2.setFieldListener(this);
            if (push) {
                AppHelper.pushPageDefault(patch2, this, 7);
            }
        } else if (page == 3) {
            showLogo = true;
            showItem(new ItemRow(new de.talnolor.ui.MultiImage(Talnolor.logoImage), de.talnolor.ui.Localizer.getText("TICKET_CLASS")));
            // Row order maps to class digits: index 0 is class 1 and index 1 is class 2, as
            // onSelected adds one.
            showItems(new ItemRow[]{new ItemRow(de.talnolor.ui.Localizer.getText("TICKET_CLASS_1")), new ItemRow(de.talnolor.ui.Localizer.getText("TICKET_CLASS_2"))});
            if (push) {
                AppHelper.pushPageDefault(this, null, 7);
            }
        } else if (page == 4) {
            showLogo = false;
            showItem(new ItemRow(new de.talnolor.ui.MultiImage(Talnolor.logoImage), "" + (travellerIndex + 1) + ". " + de.talnolor.ui.Localizer.getText("Reisender")));
            Vector patch = new Vector();
            travellerTypeOptions = new Vector();
            // The first traveller can only be type 1; its single radio is created with value "1"
            // and selection "1".
            if (travellerIndex == 0) {
                de.talnolor.ui.RadioSelectItem radioItem = new de.talnolor.ui.RadioSelectItem(de.talnolor.ui.Localizer.getText("TICKET_TRAVELLER_TYPE_1"), "", "1", "1", travellerTypeOptions);
                radioItem.setStyle("TA_DEF", false);
                patch.addElement(radioItem);
            } else {
                // Other slots offer types 0 to 3, where 0 empties the slot; the slot's current
                // type is passed so the matching radio can start checked.
                for (int i = 0; i < 4; ++i) {
                    de.talnolor.ui.RadioSelectItem radioItem = new de.talnolor.ui.RadioSelectItem(de.talnolor.ui.Localizer.getText("TICKET_TRAVELLER_TYPE_" + i), "", "" + i, travellerTypes[travellerIndex], travellerTypeOptions);
                    radioItem.setStyle("TA_DEF", false);
                    patch.addElement(radioItem);
                }
            }
            ItemRow separator = new ItemRow("");
            separator.setTag("no select");
            separator.setStyle("TA_SEPARATOR");
            patch.addElement(separator);
            // Each radio group shares one Vector, which onSelected scans for the chosen value when
            // the view is left.
            reductionOptions = new Vector();
            for (int i = 0; i < 5; ++i) {
                de.talnolor.ui.RadioSelectItem radioItem = new de.talnolor.ui.RadioSelectItem(de.talnolor.ui.Localizer.getText("TICKET_REDUCTION_" + i), "", "" + i, reductions[travellerIndex], reductionOptions);
                radioItem.setStyle("TA_DEF", true);
                patch.addElement(radioItem);
            }
            ItemRow[] fill = new ItemRow[patch.size()];
            patch.copyInto(fill);
            this.scrollToTop();
            showItems(fill);
            if (push) {
                AppHelper.pushPageDefault(this, null, 7);
            }
        }
    }

    @Override
    public void onFieldUpdated(de.talnolor.android.ui.FormField field) {
        if (field == passwordChoice) {
            boolean[] state = new boolean[passwordChoice.getOptionCount()];
            // clear-text option checked: drop the password input flag
            passwordField.setInputFlags(passwordChoice.fillCheckedStates(state) > 0 ? 0 : 65536);
        }
    }

    @Override
    public void onSelected(de.talnolor.android.ui.Choice action, de.talnolor.android.ui.BasePanel choiceList) {
        // In views 1 and 2 the action comes from a separate panel, so item is only used on view 0.
        ItemRow item = this.getSelectedItem();
        if (page == 0) {
            if (item != null) {
                if (action == okCommand) {
                    // Reset restores defaults without touching the store; nothing is written until
                    // back is used on view 0.
                    if ("RESET".equals(item.getTag())) {
                        loadProfile(true);
                        showPage(0, true);
                    } else if (item == usernameItem) {
                        showPage(1, true);
                    } else if (item == passwordItem) {
                        showPage(2, true);
                    } else if (item == classItem) {
                        showPage(3, true);
                    } else {
                        // Rows matched by none of the branches, such as the help text, cause no
                        // action.
                        for (int i = 0; i < travellerItems.length; ++i) {
                            if (item == travellerItems[i]) {
                                travellerIndex = i;
                                showPage(4, true);
                            }
                        }
                    }
                } else if (action == backCommand) {
                    // The profile is saved on every back from view 0, before either requesting the
                    // link or returning.
                    saveProfile();
                    if (baseUrl != null && baseUrl.length() != 0) {
                        this.restartTimer();
                    } else {
                        AppHelper.pushPageDefault(parentScreen, this, 9);
                    }
                }
            }
        } else if (page == 1) {
            if (action == okCommand) {
                username = usernameField.getText();
                showPage(0, true);
            } else if (action == backCommand) {
                showPage(0, true);
            }
        } else if (page == 2) {
            if (action == okCommand) {
                password = passwordField.getText();
                showPage(0, true);
            } else if (action == backCommand) {
                showPage(0, true);
            }
        } else if (page == 3) {
            if (action == okCommand) {
                if (this.getSelectedIndex() >= 0) {
                    // Index 0 gives class "1" and index 1 gives "2"; no selection leaves the class
                    // unchanged.
                    ticketClass = "" + (this.getSelectedIndex() + 1);
                }
                showPage(0, true);
            } else if (action == backCommand) {
                showPage(0, true);
            }
        } else if (page == 4) {
            // View 4 commits only on back; OK on a radio row is not handled here.
            if (action == backCommand) {
                for (int i = 0; i < travellerTypeOptions.size(); ++i) {
                    // The first option with a non-null value is taken as the chosen one; if none
                    // qualifies, the slot keeps its previous value.
                    if (((ItemRow) travellerTypeOptions.elementAt(i)).getValue() != null) {
                        travellerTypes[travellerIndex] = ((ItemRow) travellerTypeOptions.elementAt(i)).getValue().toString();
                        break;
                    }
                }
                for (int i = 0; i < reductionOptions.size(); ++i) {
                    if (((ItemRow) reductionOptions.elementAt(i)).getValue() != null) {
                        reductions[travellerIndex] = ((ItemRow) reductionOptions.elementAt(i)).getValue().toString();
                        break;
                    }
                }
                // move unused traveller slots behind the used ones
                for (int i = 1; i < 5; ++i) {
                    // Example: types 1,0,2,0,3 become 1,2,3,0,0, with reductions moving along;
                    // slot 0 is never moved because i starts at 1.
                    for (int j = i + 1; j < 5; ++j) {
                        if (travellerTypes[i].equals("0") && !travellerTypes[j].equals("0")) {
                            travellerTypes[i] = travellerTypes[j];
                            reductions[i] = reductions[j];
                            travellerTypes[j] = "0";
                            reductions[j] = "0";
                        }
                    }
                }
                showPage(0, true);
            }
        }
    }

    /**
     * Writes the layout loadProfile reads, but with an empty string and a zero-length code array
     * in place of name and password, so neither value reaches the store. Any exception silently
     * leaves the stored record as it was.
     */
    private void saveProfile() {
        DataOutputStream dataOut = null;
        ByteArrayOutputStream byteOut = null;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeUTF(ticketClass);
            for (int i = 0; i < 5; ++i) {
                dataOut.writeUTF(travellerTypes[i]);
                dataOut.writeUTF(reductions[i]);
            }
            dataOut.writeUTF("");
            long[] tmp = this.toCodes("");
            dataOut.writeInt(tmp.length);
            for (int i = 0; i < tmp.length; ++i) {
                dataOut.writeLong(tmp[i]);
            }
            byte[] data = byteOut.toByteArray();
            de.talnolor.ui.RecordStoreCache.open(storeKey).put(storeKey, data);
            return;
        } catch (Exception ex) {
        } finally {
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (Exception ex) {
                }
            }
            if (byteOut != null) {
                try {
                    byteOut.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * run reads wapRequest both as the fetch progress object and in its failure path, so this must
     * have assigned it before run executes.
     */
    public void restartTimer() {
        wapRequest = new de.talnolor.ui.ProgressRequestDialog(de.talnolor.ui.Localizer.getText("CMD_WAP"), this, this, 1);
        AppHelper.showScreen(wapRequest);
    }

    /**
     * Appends query parameters straight onto baseUrl, adding no separator, each ending in "&".
     * Traveller numbers count only used slots, so types 1,0,2 give entries .1 with E and .2 with
     * K; 3 maps to B, and any other value leaves the type empty. The password, and with it the
     * http to https switch, is only added when sendPassword is true and a password exists.
     */
    public String buildUrl(boolean sendPassword) {
        String url = baseUrl;
        StringBuffer patch = new StringBuffer();
        patch.append("" + Talnolor.config.get("URL_TICKET_KL") + "=" + ticketClass + "&").append(Talnolor.config.get("URL_TICKET_ENTRYPOINT") + "=");
        // The entry point value depends on which kind of screen opened this one.
        if (parentScreen instanceof ConnectionOverview) {
            patch.append(Talnolor.config.get("URL_TICKET_ENTRY_OVERVIEW"));
        } else {
            patch.append(Talnolor.config.get("URL_TICKET_ENTRY_DETAILS"));
        }
        patch.append('&');
        for (int i = 0, tn = 0; i < 5; ++i) {
            if (!travellerTypes[i].equals("0")) {
                ++tn;
                patch.append("" + Talnolor.config.get("URL_TICKET_ERM") + "." + tn + "=" + reductions[i] + "&");
                patch.append("" + Talnolor.config.get("URL_TICKET_RTYPE") + "." + tn + "=");
                if (travellerTypes[i].equals("1")) {
                    patch.append('E');
                } else if (travellerTypes[i].equals("2")) {
                    patch.append('K');
                } else if (travellerTypes[i].equals("3")) {
                    patch.append('B');
                }
                patch.append('&');
            }
        }
        if (username.length() > 0) {
            patch.append("" + Talnolor.config.get("URL_TICKET_USERNAME") + "=" + UrlBuilder.encodeDefault(username) + "&");
        }
        if (sendPassword && password.length() > 0) {
            patch.append("" + Talnolor.config.get("URL_TICKET_PASSWORD") + "=" + UrlBuilder.encodeDefault(password) + "&");
            if (url.startsWith("http://")) {
                url = "https://" + url.substring("http://".length());
            }
        }
        return url + patch.toString();
    }

    @Override
    public void run() {
        // The extra parameter and the path rewrite from the "<lang>ox" segment to "<lang>n" are
        // repeated in the same way for the retry below.
        String url = this.buildUrl(true);
        url += "L=vs_shorturl&";
        url = url.replaceFirst("/" + de.talnolor.ui.Localizer.getText("CNF_LANG_KEY") + "ox", "/" + de.talnolor.ui.Localizer.getText("CNF_LANG_KEY") + "n");
        byte[] ret = null;
        // A null result without an exception fetches again; only a non-null body ends the loop.
        while (ret == null) {
            try {
                ret = de.talnolor.ui.HttpLoader.fetch(url, wapRequest);
            } catch (NetworkException ex) {
                // When the dialog reports itself enabled, the failure ends the work with nothing
                // shown.
                if (wapRequest.isEnabled()) {
                    return;
                }
                // error 17: retry without the password
                if (ex.getErrorCode() == 17) {
                    url = this.buildUrl(false);
                    url += "L=vs_shorturl&";
                    url = url.replaceFirst("/" + de.talnolor.ui.Localizer.getText("CNF_LANG_KEY") + "ox", "/" + de.talnolor.ui.Localizer.getText("CNF_LANG_KEY") + "n");
                    // The new title tells the user why the retry happens; the loop then fetches
                    // again with the URL that has no password.
                    wapRequest.setTitle(de.talnolor.ui.Localizer.getText("INET_ERR_17"));
                } else {
                    // Any other network error shows the exception's own dialog and stops.
                    AppHelper.showScreen(ex.buildErrorDialog(this, 1));
                    return;
                }
            }
        }
        Hashtable props = StringUtils.parseProperties(ret);
        if (props != null) {
            // A usable response is a property list with a "url" entry; anything else takes the
            // error branch.
            url = (String) props.get("url");
        } else {
            url = null;
        }
        if (url == null) {
            String xTITLE = de.talnolor.ui.Localizer.getText("CP2W_CAP_ERR_HTTP");
            String xMSG = de.talnolor.ui.Localizer.getText("CP2W_ERR_SRV");
            if (props != null && props.containsKey("error")) {
                // A nonzero code selects a localized message by number, e.g. 5 looks up
                // TALNOLOR_SERVER_ERROR_5; code 0 keeps the generic server text.
                int code = Integer.parseInt((String) props.get("error"));
                if (code != 0) {
                    xMSG = de.talnolor.ui.Localizer.getText("TALNOLOR_SERVER_ERROR_" + code);
                }
            } else if (ret != null) {
                // Without an "error" entry the body is searched as HTML: first the text between
                // TITLE tags, else between "<!DOCTYPE " and "PUBLIC", matched case-insensitively
                // on an upper-cased copy but cut from the original text.
                String tmp = StringUtils.decodeText(ret);
                String tmpBig = tmp.toUpperCase();
                int iTs = tmpBig.indexOf("<TITLE>");
                int iTe = tmpBig.indexOf("</TITLE>");
                if (iTs >= 0 && iTe >= iTs) {
                    xMSG = de.talnolor.ui.Localizer.getText("CP2W_ERR_HTTP") + " " + tmp.substring(iTs + "<TITLE>".length(), iTe);
                } else {
                    iTs = tmpBig.indexOf("<!DOCTYPE ");
                    iTe = tmpBig.indexOf("PUBLIC", iTs);
                    if (iTs >= 0 && iTe >= iTs) {
                        xMSG = de.talnolor.ui.Localizer.getText("CP2W_ERR_HTTP") + " " + tmp.substring(iTs + "<!DOCTYPE ".length(), iTe);
                    }
                }
            }
            if (props != null && props.containsKey("errortext")) {
                xMSG += "\n" + (String) props.get("errortext");
            }
            AppHelper.showScreen(new de.talnolor.ui.MessageDialog(xTITLE, xMSG, this, 1));
        } else {
            // The parent is shown before the link opens; a true result from openUrl shuts the app
            // down, while a connection failure is ignored.
            AppHelper.pushPageDefault(parentScreen, this, 9);
            boolean mustExit = false;
            try {
                mustExit = Talnolor.instance.openUrl(url);
            } catch (de.talnolor.android.io.ConnectionException ex) {
            }
            if (mustExit) {
                Talnolor.instance.shutdownApp();
            }
        }
    }

    /**
     * Wraps values in angle brackets, e.g. "abc" becomes "< abc >", and null or empty becomes "<
     * >".
     */
    private String formatValue(String value) {
        return (value == null || value.length() == 0) ? "< >" : ("< " + value + " >");
    }

    /**
     * Adds each character's index to its code: "ab" gives 97 and 99. fromCodes subtracts the same
     * index, so the two undo each other.
     */
    private long[] toCodes(String value) {
        char[] tmp = value.toCharArray();
        long[] data = new long[tmp.length];
        for (int i = 0; i < tmp.length; ++i) {
            data[i] = (long) tmp[i] + i;
        }
        return data;
    }

    private String fromCodes(long[] data) {
        char[] tmp = new char[data.length];
        for (int i = 0; i < tmp.length; ++i) {
            tmp[i] = (char) (data[i] - i);
        }
        return new String(tmp);
    }

    /**
     * Index 0 shows this screen again and index 1 returns to the parent; any other index does
     * nothing.
     */
    @Override
    public void onSelect(int index) {
        switch (index) {
            case 0:
                AppHelper.pushPageDefault(this, this, 9);
                break;
            case 1:
                AppHelper.pushPageDefault(parentScreen, parentScreen, 9);
                break;
            default:
                break;
        }
    }

    /**
     * Always declines, whatever level or hint is passed.
     */
    @Override
    public boolean confirm(int level, String hint) {
        return false;
    }
}
