/*
 * Loads the route geometry for one section. fetchDocument builds a URL from configuration keys and
 * the reader's session values, downloads it through HttpLoader and feeds the bytes to an
 * XmlStreamParser with this object as the callback. startSearch collects "segment" elements into
 * segmentList and "koord" elements into koordList, which the getters read afterwards. If parsing
 * fails, the record's path and range are used instead. Neither list is cleared at the start of a
 * fetch, so a second fetch on the same instance appends to them.
 */
package de.talnolor.main;

import de.talnolor.ui.HttpLoader;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RouteSegmentLoader implements SearchCallback {

	private Vector koordList;

	private Vector segmentList;

	public boolean fetchDocument(MergedItemList miList, TrainRecord record, int index, TextInputListener status) {
		boolean dataReceiced = false;
		status.setSelection(3);
		UrlBuilder urlobj =
				new UrlBuilder((String) Talnolor.config.get("URL_FW_SERVER"),
						(String) Talnolor.config.get("URL_FW_DOCUMENT"));
		Talnolor.addAndroidVersion(urlobj);
		// Extra parameters URL_FW_KEY_0, URL_FW_KEY_1 and so on are added, each with its matching
		// URL_FW_VAL_n, until the first missing index.
		for (int z = 0; Talnolor.config.containsKey("URL_FW_KEY_" + z); z++) {
			urlobj.addParam((String) Talnolor.config.get("URL_FW_KEY_" + z),
					(String) Talnolor.config.get("URL_FW_VAL_" + z));
		}
		// Without a reader no request is sent and the method returns false.
		if (miList.getReader() != null) {
			if (!miList.getReader().getLd().equals("---")) {
				urlobj.addParam((String) Talnolor.config.get("URL_FW_LD"),
						miList.getReader().getLd());
			}
			urlobj.addParam((String) Talnolor.config.get("URL_FW_SEQNR"),
					"" + miList.getReader().getSeqNr());
			urlobj.addParam((String) Talnolor.config.get("URL_FW_IDENT"),
					miList.getReader().getIdent());

			urlobj.addParam((String) Talnolor.config.get("URL_FW_ELEMENT"),
					"" + index);
			// Format "<Pruefsumme>_<Version>"
			String fwVersion = record.getRawChecksum();
			// The checksum must contain '_': "abc_3" gives "abc" and "3", while a value without
			// one makes substring(0, -1) throw.
			String fwVSum = fwVersion.substring(0, fwVersion.indexOf('_'));
			String fwVers = fwVersion.substring(fwVersion.indexOf('_') + 1);

			urlobj.addParam((String) Talnolor.config.get("URL_FW_CHECKSUM"),
					fwVSum);
			urlobj.addParam((String) Talnolor.config.get("URL_FW_VERSION"),
					fwVers);

			byte[] xmlRespond;
			status.setMode(1);
			try {
				xmlRespond =
						HttpLoader.fetch((UrlBuilder.appendLanguageKeys(urlobj.buildUrl())), status);
			}
			catch (NetworkException cex) {
				// A network error returns false on both paths.
				if (status.isEnabled()) {
					return dataReceiced;
				}
				return dataReceiced;
			}
			status.setMode(2);
			XmlStreamParser xmlParser = new XmlStreamParser(this);

			try {
				xmlParser.parse(xmlRespond);
			}
			catch (Exception e) {
				e.printStackTrace();
				// The fallback holds exactly two entries, the record's path and range for this
				// index, and segmentList is nulled; the method still returns true.
				koordList = new Vector();
				koordList.addElement(record.getPath(index));
				koordList.addElement(record.getRange(index));
				segmentList = null;
				return true;
			}
			status.setMode(3);
			status.reset();
			dataReceiced = true;
		}
		return dataReceiced;
	}
	
	@Override
	public boolean startSearch(String title, Hashtable segment, boolean flag, String user) {
		// Missing fields keep the defaults icon "UNKNOWN", empty texts, startIdx 0 and endIdx 1,
		// and unparsable indices also keep their defaults.
		if (title.equals("segment")) {
			String icon = "UNKNOWN", text1 = "", text2 = "";
			int startIdx = 0, endIdx = 1;
			Enumeration enu = segment.keys();
			while (enu.hasMoreElements()) {
				String k = (String) enu.nextElement();
				String v = (String) segment.get(k);
				if (k.equals("icon"))
					icon = v;
				else if (k.equals("text1"))
					text1 = v;
				else if (k.equals("text2"))
					text2 = v;
				else if (k.equals("startIdx")) {
					try {
						startIdx = Integer.parseInt(v);
					} catch (Exception ex) { }
				}
				else if (k.equals("endIdx")) {
					try {
						endIdx = Integer.parseInt(v);
					} catch (Exception ex) { }
				}
			}
			// getSegmentField reads fields 0 to 4 in this order: icon, text1, text2, startIdx and
			// endIdx.
			String[] a = new String[] {icon, text1, text2, startIdx + "", endIdx + ""};
			if (segmentList == null)
				segmentList = new Vector();
			segmentList.addElement(a);
		}
		else if (title.equals("koord")) {
			Enumeration enu = segment.keys();
			int[] a = new int[2];
			while (enu.hasMoreElements()) {
				String k = (String) enu.nextElement();
				String v = (String) segment.get(k);
				// A missing x or y stays 0, but unlike segment indices a non-numeric value throws
				// NumberFormatException.
				if (k.equals("x"))
					a[0] = Integer.parseInt(v);
				else if (k.equals("y"))
					a[1] = Integer.parseInt(v);
			}
			if (koordList == null)
				koordList = new Vector();
			koordList.addElement(a);
		}
		// Returns false for every element.
		return false;
	}

	public int getSegmentCount() {
		return segmentList == null ? 0 : segmentList.size();
	}

	public int getKoordCount() {
		return koordList == null ? 0 : koordList.size();
	}

	public String getSegmentField(int seg, int field) {
		return ((String[])segmentList.elementAt(seg))[field];
	}

	public int[] getKoord(int k) {
		return (int[])koordList.elementAt(k);
	}

	@Override
	public void cancel() {
	}

	@Override
	public void onFinished() {
	}
}
