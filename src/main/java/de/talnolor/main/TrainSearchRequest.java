/*
 * Runs the train search over HTTP and packages the parsed trips into a MergedItemList. loadResults
 * creates the result and then calls fetchConnections. fetchConnections builds the query from
 * config keys and the TripRequest, downloads it with HttpLoader and parses the reply into the
 * connections field. On success loadResults wraps those connections in a JourneySpan as the
 * result's secondary view. Progress, status and errors go to the ResponseListener passed in.
 */
package de.talnolor.main;

import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.Localizer;

import java.util.Vector;

/**
 * Fuehrt die Zugsuche ueber den konfigurierten Server aus. Die Suche selbst
 * wird in der Methode loadResults() gestartet.
 */
public class TrainSearchRequest extends AbstractScreen
{
   private MergedItemList result;

   private Vector connections;

   private ContextHolder context;

   public TrainSearchRequest(ContextHolder context, TripRequest request2)
   {
      super(request2);
      
      this.context = context; 
   }

   /**
    * Startet den Suchvorgang und gibt ein Objekt mit den Suchergebnissen zurueck
    * @param listener
    *           Empfaenger der Fortschritts- und Fehlermeldungen
    * @return Ergebnisliste oder null, wenn die Suche fehlgeschlagen ist oder
    *         abgebrochen wurde
    */
   public MergedItemList loadResults(ResponseListener listener)
   {
      result = new MergedItemList(request, null, null, null);
      listener.setSelection(1);

      // fetchConnections returns true on failure, so the negation selects the success path; on
      // failure the caller gets null.
      if (!fetchConnections(listener))
      {
         listener.setMode(1);

         JourneySpan span;

         span = new JourneySpan(request, connections);
         result.setSecondary(span);

         listener.reset();

         return (result);
      }
      else
         return (null);
   }

   /**
    * Fragt den Server ab und wertet die Antwort aus.
    * @return true bei Fehler oder Abbruch, sonst false
    */
   private boolean fetchConnections(ResponseListener listener)
   {
      listener.setSelection(3);

      UrlBuilder urlBuilder = new UrlBuilder((String)Talnolor.config.get("URL_TRAINSEARCH_SERVER"), 
            (String)Talnolor.config.get("URL_TRAINSEARCH_DOCUMENT"));
      Talnolor.addAndroidVersion(urlBuilder);

      // Fixed parameters come from consecutive config indices from 0, each KEY_i paired with
      // VAL_i; the loop stops at the first missing key, so with KEY_0, KEY_1 and KEY_3 only the
      // first two are sent.
      for (int i = 0; Talnolor.config.containsKey("URL_TRAINSEARCH_KEY_" + i); i++)
         urlBuilder.addParam(
               (String)Talnolor.config.get("URL_TRAINSEARCH_KEY_" + i), 
               (String)Talnolor.config.get("URL_TRAINSEARCH_VAL_" + i));

      urlBuilder.addParam(
            (String)Talnolor.config.get("URL_TRAINSEARCH_TRAINNUMBER"),
            request.getTargetLocation().getName());
      if (request.getRequestTime() != null)
      {
         // The hhmm integer is split and zero-padded to HH:MM with hours wrapped modulo 24: 905
         // gives "09:05" and 2410 gives "00:10".
         int time = Localizer.toHhmm(request.getRequestTime());
         StringBuffer buffer = new StringBuffer();

         if (time / 100 % 24 < 10)
            buffer.append("0");
         buffer.append(time / 100 % 24);
         buffer.append(":");

         if (time % 100 < 10)
            buffer.append("0");
         buffer.append(time % 100);

         urlBuilder.addParam((String)Talnolor.config.get("URL_TRAINSEARCH_TIME"),
               buffer.toString());
      }
      if (request.getUpdateTime() != null)
         urlBuilder.addParam((String) Talnolor.config.get("URL_TRAINSEARCH_DATE"),
               Localizer.formatDate(request.getUpdateTime()));
      // The station is sent by numeric id, and only when the start location has a non-empty name.
      if (request.getStartLocation() != null)
      {
         if (request.getStartLocation().getName() != null && request.getStartLocation().getName().length() > 0)
              urlBuilder.addParam((String)Talnolor.config.get("URL_TRAINSEARCH_STATION"),
                      ""+request.getStartLocation().getNumericId());
      }
      if (request.getExtraInfo1()!= null)
      {
         urlBuilder.addParam((String)Talnolor.config.get("URL_TRAINSEARCH_UIC"),
              request.getExtraInfo1());
      }
      listener.setMode(1);

      byte[] data;
      try
      {
         // Placeholders in the built URL are resolved before the fetch, and the raw bytes reach
         // the listener before parsing.
         data = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(urlBuilder.buildUrl()),
               listener);
         listener.onData(data);
      }
      catch (NetworkException e)
      {
         // When the listener reports itself enabled, the failure returns without calling onError;
         // both paths report failure to loadResults.
         if (listener.isEnabled())
         {
            return (true);
         }
         else
         {
            listener.onError(e);
            return (true);
         }
      }
      listener.setMode(2);

      SuggestionParser suggestionParser = new SuggestionParser();
      try
      {
         connections = suggestionParser.parseSuggestions(
               XmlStreamParser.unescape(StringUtils.decodeText(data)),
               request);
      }
      catch (ResultTooComplexException e)
      {
         // Parse failures clear connections and report status -1 with a message, a specific one
         // when the result was too complex.
         connections = null;
         listener.reset();
         listener.onStatus(-1, Localizer
            .getText("TRAINSEARCH_TOO_COMPLEX"));

         return (true);
      }
      catch (Exception e)
      {
         connections = null;
         listener.reset();
         listener.onStatus(-1,
            Localizer.getText("LINFO_INFO_MSG"));

         return (true);
      }
      listener.setMode(3);
      listener.reset();

      return (false);
   }
}
