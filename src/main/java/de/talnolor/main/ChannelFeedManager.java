package de.talnolor.main;

import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.Localizer;

/**
 * Keeps the resource data and the schedule reader for a trip request.
 */
public final class ChannelFeedManager {
    public ResourceReader feed;
    public RouteSchedule reader;
    private TripRequest settings;

    /**
     * Loads timetable data according to the given trip request object.
     */
    public ChannelFeedManager(TripRequest connection) {
        // Uses a ContextHolder built from Talnolor.instance.
        this(new ContextHolder(Talnolor.instance), connection);
    }

    public ChannelFeedManager(ContextHolder context, TripRequest connection) {
        try {
            // Any failure below leaves the constructor through rethrow, so no half-built object is
            // returned.
            settings = connection;

              try {
                  // Loading errors are wrapped with the ERR_HC_DATA text, followed by the cause's
                  // message.
                  feed = new ResourceReader(RelationList.loadRelationData(settings.getStartLocation(), settings.getTargetLocation(), null, context));
              } catch (Throwable e) {
                  throw new Throwable(Localizer.getText("ERR_HC_DATA") + e.getMessage());
              }

              applyFeedSettings(settings, feed);

              // getReader() returns this reader
              if (settings.isDeparture())
                  reader = new RouteSchedule(feed, 2);
              else
                  reader = new RouteSchedule(feed, 4);
        }
        catch (Throwable error) {
            // passes the error on without declaring it
            throw ChannelFeedManager.<RuntimeException>rethrow(error);
        }
    }

    /**
     * Applies configuration data found in the indicated download file by
     * resetting the trip request form's settings.
     */
    public static void applyFeedSettings(TripRequest settings, ResourceReader feed) {
        // a completed settings object is left unchanged
        if (!settings.isComplete()) {

            // "---" marks a feed field as unset; set fields overwrite the request's settings.
            if (!feed.isIndexed()) {

                // Unindexed feeds set type 0 with products, via location and bike flag; indexed
                // feeds set type 1 with products, a single possible destination and a text filter.
                settings.setType(0);

                String prodFilter = feed.getEditor();
                if (!prodFilter.equals("---")) {
                    settings.setProducts(prodFilter);
                }

                String via = feed.getAuthor();
                if (!via.equals("---")) {
                    settings.setViaLocation(new Location2(via, feed.getAuthorDetail()));
                }

                if (feed.isChecksummed())
                    settings.setBikeAllowed(true);

                settings.setComplete(true);
            }
            else if (feed.isIndexed()) {
                settings.setType(1);

                String exportMode = feed.getEditor();
                if (!exportMode.equals("---")) {
                    settings.setProducts(exportMode);
                }

                exportMode = feed.getEditorDetail();
                if (!exportMode.equals("---")) {
                    Location2[] via;

                    via = new Location2[1];
                    // The destination's name is the fixed text "dummy"; only the detail comes from
                    // the feed.
                    via[0] = new Location2("dummy", feed.getEditorDetail());

                    settings.setPossibleDestinations(via);
                }

                exportMode = feed.getEditorIndexed();
                if (!exportMode.equals("---")) {
                    settings.setTextFilter(feed.getEditorIndexed());
                }

            }

            // close the form so that accidental changes are impossible
            settings.setComplete(true);
        }
    }

       /**
     * Loads the data for the given date - either from the current reader or
     * from the storage file.  A new file is only loaded if the search settings
     * allow for searching at the given date.
     */
    public synchronized boolean loadSource(TalnolorDateTime timeOfInterest) {
        boolean navigateTemporal = false;

        // The current reader is tried first; a new file is loaded only when the request is valid
        // for that time.
        if (reader.loadAround(timeOfInterest)) {

              navigateTemporal = true;

        }
        else {

            // check whether a new file should now be loaded
            // depending on its validity settings

            if (RelationList.isValidFor(settings, timeOfInterest)) {
                // feed reader
                try {
                    // If loading fails, the old feed and reader are kept and false is returned.
                    feed =
                        new ResourceReader(
                            RelationList.loadRelationBytes(
                                settings.getStartLocation(),
                                settings.getTargetLocation(), timeOfInterest));
                } catch (Throwable err) {
                    // nothing to do ...
                    return navigateTemporal;
                }

                // getReader() returns this reader
                if (settings.isDeparture())
                    reader = new RouteSchedule(feed, 2);
                else
                    reader = new RouteSchedule(feed, 4);

                navigateTemporal = reader.loadAround(timeOfInterest);
            }

        }

          return navigateTemporal;
    }

    /**
     * Loads the data for the given two dates - either from the current
     * reader or from the storage file.
     */
    public synchronized boolean loadSourcePair(TalnolorDateTime intervalTop, TalnolorDateTime intervalBottom) {
        boolean success = false;

        // Validity and the file to load are both decided by intervalTop alone.
        if (reader.loadBetween(intervalTop, intervalBottom)) {
            success = true;
        }
        else {
            // check whether a new file should now be loaded
            // depending on its validity settings

            if (RelationList.isValidFor(settings, intervalTop)) {
                // feed reader
                try {
                    feed =
                        new ResourceReader(
                            RelationList.loadRelationBytes(
                                settings.getStartLocation(),
                                settings.getTargetLocation(), intervalTop));
                } catch (Throwable err) {
                    // nothing to do ...
                    return success;
                }

                // getReader() returns this reader
                if (settings.isDeparture())
                    reader = new RouteSchedule(feed, 2);
                else
                    reader = new RouteSchedule(feed, 4);

                success = reader.loadBetween(intervalTop, intervalBottom);
            }
        }

          return success;
    }

    /**
     * May return a different instance after loadSource or loadSourcePair replaced the reader.
     */
    public RouteSchedule getReader() {
        return reader;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
