/*
 * Shows a screen where configured products appear as check rows, filter options as radio items,
 * and presets as plain rows, and turns the choice into a bit string for a connection request. The
 * constructor reads numbered config entries and restores the last saved choice from the
 * "ConnectionRequest" store, falling back to configured defaults. It then lays out the rows.
 * onSelected handles the screen's choices: reset and preset rows call restoreSelection, while
 * accept builds the bit string with appendSelectionBits and mergeBits, may store it, and notifies
 * the callback. restartTimer and applySelection write and read a two-digit index form of the same
 * state, and toString describes it in words.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.CheckBoxRow;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.RadioSelectItem;
import de.talnolor.ui.RecordStoreCache;

import java.util.Vector;

public class ProductFilterScreen extends ContentScreen implements SelectionListener {
	/**
	 * Product check rows; each value is a String[] whose element 0 is the product's bit string and
	 * element 1 is "1" while the row is checked.
	 */
	protected Vector productItems;
	/**
	 * Radio filter items; this vector is handed to every RadioSelectItem, and an item counts as
	 * selected wherever its getValue() is non-null.
	 */
	private Vector filterItems;
	private Choice resetButton, acceptButton;
	private RefreshListener callback;
	private int requestCode;
	private boolean showNoSelectOption;

	public ProductFilterScreen(RefreshListener callback, int requestCode, boolean showNoSelectOption) {

		resetButton = new Choice(Localizer.getText("CNF_RESET"), Choice.TYPE_DEFAULT, 2);
		acceptButton = new Choice(Localizer.getText("ACCEPT"), Choice.TYPE_DEFAULT, 1);
		
		this.callback = callback;
		this.showNoSelectOption = showNoSelectOption;
		this.requestCode = requestCode;

		setListener(this);

		addItem(okCommand);
		addItem(backCommand);
		addItem(acceptButton);
		addItem(resetButton);

		Vector list = new Vector();

		// Keys are read upward from 0 until the first missing index, so a gap ends the list; each
		// entry is "bits:textKey" and entries with fewer parts are skipped.
		for (int i = 0; Talnolor.config.containsKey("PRODFILTER" + i); i++) {
			String[] filter = StringUtils.split((String) Talnolor.config.get("PRODFILTER" + i), ":");
			if (filter.length >= 2) {
				ItemRow ir = new ItemRow(Localizer.getText(filter[1]));
				ir.setTag("filter");
				ir.setValue(filter[0]);
				ir.setStyle("TA_PRODFILTER");
				list.addElement(ir);
			}
		}

		filterItems = new Vector();
		productItems = new Vector();

		// Each entry is "type:bits:textKey"; type "L" becomes a radio filter, "V" becomes a
		// product check row, and any other type is ignored.
		for (int i = 0; Talnolor.config.containsKey("PROD" + i); i++) {
			String[] prod = StringUtils.split((String) Talnolor.config.get("PROD" + i), ":");
			if (prod.length >= 3) {
				if (prod[0].equals("L")) {
					list.addElement(new RadioSelectItem(Localizer.getText(prod[2]), prod[2], prod[1], "", filterItems));
				} else if (prod[0].equals("V")) {
					CheckBoxRow cr = new CheckBoxRow(Localizer.getText(prod[2]), prod[2], prod[1]);
					cr.setStyle("TA_PRODUCTS");
					productItems.addElement(cr);
					list.addElement(cr);
				}
			}
		}

		RecordStoreCache rs = RecordStoreCache.open("ConnectionRequest");
		String flag;
		int newMask = 0;

		try {
			// A missing or unparsable mask leaves 0, which selects the first filter.
			newMask = Integer.parseInt(rs.getString("mask"));
		} catch (Exception enfe) {
		}

		if (rs.contains("flag")) { // Letzte Verbindungsanfrage aus dem
									// StorePool holen (falls vorhanden)
			flag = rs.getString("flag");
		} else if (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY")) { // ansonsten
					// die
					// voreingestellten
					// Verkehrsmittel
					// holen
					// (falls
					// vorhanden)
			flag = (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY");
		} else {
			// With no saved or default flag, the empty string makes restoreSelection check every
			// product.
			flag = "";
		}

		restoreSelection(newMask, flag);

		if (showNoSelectOption) {
			ItemRow ir = new ItemRow(Localizer.getText("CR_VWTEXT"));
			ir.setTag("no select");
			ir.setTag("no select");
			list.addElement(ir);

		}

		ItemRow okirTemp = new ItemRow(Localizer.getText("ACCEPT"));
		okirTemp.setTag("ok");
		okirTemp.setStyle("TA_NEXT");
		list.addElement(okirTemp);

		ItemRow[] lst = new ItemRow[list.size()];
		list.copyInto(lst);

		showItems(lst);
		ItemRow head = new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("CR_PROD"));
		showItem(head);


	}

	/**
	 * Apply the given filter to all items. If flags is empty then reset the
	 * selection to what is to be expected on default after pressing Reset.
	 */
	public void applySelection(String flags) {
		int sPos = 0;

		if (flags.length() == 0) { // reset?
			onSelected(resetButton, this);
		} else {
			try {
				// When filters exist, the first pair of digits is the filter index: "010312"
				// selects filter 1, then checks products 3 and 12.
				if (filterItems.size() > 0) { // select filter
					((RadioSelectItem) filterItems.elementAt(Integer.parseInt(flags.substring(0, 2)))).setSelected(true);
					sPos = 2;
				}
			} catch (Exception enfe) { // catch corrupted flags
			}

			// deselect all checked products
			for (int i = 0; i < productItems.size(); i++)
				if (((String[]) ((CheckBoxRow) productItems.elementAt(i)).getValue())[1].equals("1"))
					((CheckBoxRow) productItems.elementAt(i)).setChecked(false);

			// Each remaining pair checks that product; a pair that fails to parse or is out of
			// range is skipped.
			for (; sPos < flags.length(); sPos += 2) { // select products
				try {
					((CheckBoxRow) productItems.elementAt(Integer.parseInt(flags.substring(sPos, sPos + 2)))).setChecked(true);
				} catch (Exception enfe) { // catch corrupted flags (ignore
											// negative flags)
				}
			}
		}
	}

	/**
	 * Return the current selection as a string of two-digit item indices.
	 */
	public String restartTimer() {
		String str;
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < filterItems.size(); i++)
			if (((RadioSelectItem) filterItems.elementAt(i)).getValue() != null) {

				// Indices are padded to two digits, so filter 1 with products 0 and 12 gives
				// "010012", the form applySelection reads back.
				if (i <= 9)
					sb.append('0');
				sb.append(i);
			}

		for (int i = 0; i < productItems.size(); i++)
			if (((String[]) ((CheckBoxRow) productItems.elementAt(i)).getValue())[1].equals("1")) {

				if (i <= 9)
					sb.append('0');
				sb.append(i);
			}
		str = sb.toString();
		return str;
	}

	@Override
	public void onSelected(Choice c, BasePanel panel) {
		if (c == backCommand) {
			// Back is handled as accept, so leaving the screen also commits the selection.
			onSelected(acceptButton, panel);
		} else if (c == resetButton) {
			// Reset returns to the first filter and the configured default flags.
			if (Talnolor.config.containsKey("PROD_DEF_ITEMS_KEY"))
				restoreSelection(0, (String) Talnolor.config.get("PROD_DEF_ITEMS_KEY"));
			else
				restoreSelection(0, "");
			invalidateOnUiThread();
		} else if (c == acceptButton || (c == okCommand && getSelectedItem().getTag().equals("ok"))) {
			StringBuffer lastProducts = new StringBuffer();
			StringBuffer lastFilterFlag = new StringBuffer();
			StringBuffer lastMask = new StringBuffer();

			appendSelectionBits(lastProducts, lastFilterFlag, lastMask);
			// lastProducts for the next search

			if (showNoSelectOption) {

				// Only screens showing the no-select row persist the choice; the constructor reads
				// "mask" and "flag" back next session.
				RecordStoreCache rs = RecordStoreCache.open("ConnectionRequest");

				rs.put("prod", lastProducts.toString());
				rs.put("mask", lastMask.toString());
				rs.put("flag", lastFilterFlag.toString()); // save last selection for the next session
			}

			if (callback != null)
				callback.onRefresh(true, requestCode);

		} else if (c == okCommand && getSelectedItem().getTag().equals("filter")) {
			// A preset row's value is the bits part of its PRODFILTER entry, used here as the flag
			// string.
			restoreSelection(0, (String) getSelectedItem().getValue());
			invalidateOnUiThread();
		}
	}

	public void appendSelectionBits(StringBuffer productBuf, StringBuffer lastFilterFlagBuf, StringBuffer lastMaskBuf) {
		/*
		 * product list for the request
		 */
		for (int i = 0; i < productItems.size(); i++) {
			// The flag buffer gets exactly one character per product, '1' for checked and '0'
			// otherwise.
			if (((String[]) ((CheckBoxRow) productItems.elementAt(i)).getValue())[1].equals("1")) {
				mergeBits(productBuf, ((String[]) ((CheckBoxRow) productItems.elementAt(i)).getValue())[0], '1');
				lastFilterFlagBuf.append("1");
			} else {
				lastFilterFlagBuf.append("0");
			}
		}

		for (int i = 0; i < filterItems.size(); i++) {
			if (((RadioSelectItem) filterItems.elementAt(i)).getValue() != null) {
				// Only the first selected filter is used; merging with '0' clears every position
				// where its bits, padded with zeros, hold '0', so "1100" with filter "10" becomes
				// "1000".
				mergeBits(productBuf, (String) ((RadioSelectItem) filterItems.elementAt(i)).getValue(), '0');
				lastMaskBuf.append(Integer.toString(i));
				break;
			}
		}

		// The PROD_FIL bits are forced on last, after the filter has cleared positions.
		if (Talnolor.config.containsKey("PROD_FIL"))
			mergeBits(productBuf, (String) Talnolor.config.get("PROD_FIL"), '1');
		else
			mergeBits(productBuf, "", '1');
	}

	/**
	 * Stringify the current selection. Call to an auxiliary method which tells
	 * whether an item is included in the current selection.
	 */
	@Override
	public String toString() {
		String sy = describeSelection(true);
		String sn = describeSelection(false);

		// The negative phrasing is used only when it is shorter than the positive one.
		return sn.length() < sy.length() && sn.length() > 0 ? sn : sy;
	}

	private String describeSelection(boolean isInSelection) {
		StringBuffer sb = new StringBuffer();
		int i, nattr = 0;
		RadioSelectItem r;
		CheckBoxRow c;
		String str;

		for (i = 0; i < filterItems.size(); i++) {
			r = (RadioSelectItem) filterItems.elementAt(i);

			if (r.getValue() != null && isInSelection == true || r.getValue() == null && isInSelection == false) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(Localizer.getText(r.getTag()));
				nattr++;
			}
		}

		for (i = 0; i < productItems.size(); i++) {
			c = (CheckBoxRow) productItems.elementAt(i);

			if (((String[]) c.getValue())[1].equals("1") && isInSelection == true || ((String[]) c.getValue())[1].equals("0")
					&& isInSelection == false) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(Localizer.getText(c.getTag()));
				nattr++;
			}
		}

		// No match gives a fixed "none" or "all" text, a full match gives the opposite text, and a
		// partial list gets a prefix.
		if (nattr == 0) {
			sb.setLength(0);
			sb.append(isInSelection ? Localizer.getText("AB_AN_NO_PRODUCTS") : Localizer.getText("AB_AN_ALL_PRODUCTS"));
		} else if (nattr == (filterItems.size() + productItems.size())) {
			sb.setLength(0);
			sb.append(isInSelection ? Localizer.getText("AB_AN_ALL_PRODUCTS") : Localizer.getText("AB_AN_NO_PRODUCTS"));
		} else {
			str = Localizer.getText(isInSelection ? "AB_AN_NUR" : "AB_AN_KEIN");
			sb.insert(0, str + " ");
		}

		return sb.toString();
	}

	/**
	 * Select the filter at index mask and check every product whose first set
	 * bit is set in filterFlag or lies beyond its end; uncheck the others.
	 */
	public void restoreSelection(int mask, String filterFlag) {
		RecordStoreCache.open("ConnectionRequest");

		// mask must be a valid index into the filter list here.
		if (filterItems.size() > 0) {
			((RadioSelectItem) filterItems.elementAt(mask)).setSelected(true);
		}

		for (int i = 0; i < productItems.size(); i++) {
			String mod = ((String[]) ((CheckBoxRow) productItems.elementAt(i)).getValue())[0];
			// The product's first '1' indexes into filterFlag: bits "0010" with flag "1101" look
			// at position 2, see '0' and uncheck; a flag too short to reach that position leaves
			// the product checked.
			if (mod.indexOf("1") < filterFlag.length() && filterFlag.charAt(mod.indexOf("1")) != '1') {
				if (((String[]) ((CheckBoxRow) productItems.elementAt(i)).getValue())[1].equals("1")) {
					((CheckBoxRow) productItems.elementAt(i)).setChecked(false);
				}
			} else {
				((CheckBoxRow) productItems.elementAt(i)).setChecked(true);
			}
		}

	}

	/**
	 * Merge bit list as used by Talnolor. Bits that are set in the secValue become also set in the first string.
	 */
	public void mergeBits(StringBuffer sb, String secValue, char set) {
		StringBuffer aux = new StringBuffer(secValue);
		int i, pos;

		// Both strings are padded with '0' to equal length; sb "01" merged with "100" and set '1'
		// becomes "010" and then "110".
		for (pos = sb.length(); pos < aux.length(); pos++) // too short...
			sb.append('0');

		for (i = aux.length(); i < sb.length(); i++) // too long...
			aux.append('0');

		for (i = 0; i < sb.length(); i++)
			if (aux.charAt(i) == set) // ...set matching bits
				sb.setCharAt(i, set);
	}

	public String getRequestProducts() {
		StringBuffer sb = new StringBuffer();
		// Only the product bits are returned; the flag and mask buffers are thrown away.
		appendSelectionBits(sb, new StringBuffer(), new StringBuffer());
		return sb.toString();
	}

}
