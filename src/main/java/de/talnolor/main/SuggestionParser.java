/*
 * Parses a JSON suggestion response into Journey objects, one for each entry of the "suggestions"
 * array that passes the request's administration filter. The error "ResultTooComplex" is raised as
 * a ResultTooComplexException, and "NoResultsFound" yields an empty list.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Translates a JSON suggestion response into a list of journeys.
 *
 */
public class SuggestionParser {

    public Vector parseSuggestions(String response, TripRequest request)
            throws ResultTooComplexException, JSONException {
        Vector results = new Vector();
        // Anything before the first '{' is dropped, so a prefixed response still parses.
        String str = response.substring(response.indexOf("{"));
        JSONObject jsonObj = (JSONObject) new JSONTokener(str).nextValue();
        if (jsonObj.has("error")) {
            String errorName = jsonObj.getString("error");
            if ("ResultTooComplex".equals(errorName)) {
                throw new ResultTooComplexException(this);
            } else if ("NoResultsFound".equals(errorName)) {
                return results;
            }
        }

        JSONArray suggestions = jsonObj.getJSONArray("suggestions");

        for (int i = 0; i < suggestions.length(); i++) {
            JSONObject suggestion = suggestions.getJSONObject(i);

            // A depTime of "08:15" splits into "08" and "15" and becomes the integer 815.
            String ts[] = StringUtils.split(suggestion.getString("depTime"), ":");
            int time = Integer.parseInt(ts[0] + ts[1]);

            String optinalAdmin = suggestion.optString("administration");

            // An entry is skipped only when three things hold: the request's getExtraInfo2() is
            // non-empty, the entry names an administration, and that name does not occur as a
            // substring of it. For example, "AB,CD" keeps "CD", and entries without an
            // administration are always kept.
            if (((request.getExtraInfo2() != null && request.getExtraInfo2().length() > 0) &&
                    (optinalAdmin.length() > 0)
                    && (request.getExtraInfo2().indexOf(optinalAdmin) == -1))
                    ) {

                // skip this results, do not add them to the result Vector
            } else {
                // Values the response does not provide are filled with "---", 0 or null.
                Journey journey = new Journey(suggestion.getString("dep"), suggestion.getString("arr"),
                        suggestion.getString("value"), "---",
                        Localizer.dateToDayNumber(Localizer.parseDateLoose(
                        suggestion.getString("depDate"))),
                        time, "---",
                        0, "---", suggestion.getString("vt"),
                        null, null, null, null, 0, 0, optinalAdmin, null, null, false);
                // The entry's trainLink is stored as the journey's ticket info.
                journey.setTicketInfo(suggestion.getString("trainLink"));
                results.addElement(journey);
            }

        }
        return results;
    }
}
