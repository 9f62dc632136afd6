package de.talnolor.main;

import de.talnolor.ui.Localizer;
import java.util.Vector;

/**
 * Class for simple display of train schedules from binary data
 *
 */
public final class RouteSchedule
{
  /**
   * Returns the earliest route departure for the given schedules.
   * @return earliest departure time
   */
  public TalnolorDateTime earliestDeparture()
  {
    // ret == 0 means no date is set yet, so the first train always sets it. With no parts the
    // result holds millis 0.
    long ret = 0;

    // search for each train the first day on which it runs
    for ( int e = 0; e < parts.length; e++ )
    {
      int l;
      // Finds the first day offset from minTime on which the train runs. If it never runs, l stops
      // at maxTime - minTime and that day is used.
      for ( l = 0; !parts[e].isActiveAt( l ) && l < maxTime - minTime; l++ )
        ;
      TalnolorDateTime dt;
      // Ascending lists date a train by its first stop, descending lists by the value stored for
      // its last stop.
      if ( ascending )
        dt = Localizer.toDateTime( l + minTime, parts[e].getItemTime( 0 ) );
      else
        dt = Localizer.toDateTime( l + minTime, 
              parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) );

      // keep the earliest of these dates
      if ( ret == 0 || dt.getMillis() < ret )
        ret = dt.getMillis();
    }

    TalnolorDateTime r = new TalnolorDateTime();
    r.setMillis( ret );
    return r;
  }

  /**
   * Returns the latest route departure for the given schedules.
   * @return latest departure time
   */
  public TalnolorDateTime latestDeparture()
  {
    // Starts at 0, so any train's date replaces it. With no parts the result holds millis 0.
    long ret = 0;

    // search for each train the last day on which it runs
    for ( int e = 0; e < parts.length; e++ )
    {
      int l;
      // Walks back from the last day and stops at offset 0 even if the train does not run there.
      for ( l = maxTime - minTime; !parts[e].isActiveAt( l ) && l != 0; l-- )
        ;
      TalnolorDateTime dt;
      if ( ascending )
        dt = Localizer.toDateTime( l + minTime, parts[e].getItemTime( 0 ) );
      else
        dt = Localizer.toDateTime( l + minTime, 
              parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) );

      // keep the latest of these dates
      if ( dt.getMillis() > ret )
        ret = dt.getMillis();
    }

    TalnolorDateTime r = new TalnolorDateTime();
    r.setMillis( ret );
    return r;

  }

  /**
   * Returns a warning level for the given train list. If trains with
   * certain attributes are in this list, this method returns a non-zero
   * value.
   *
   * @return warning level
   */
  public int warningLevel()
  {
    int ret = 0;

    // Only parts whose isEmpty() is true are rated. The result is the highest level any of them
    // reaches.
    for ( int i = 0; i < parts.length; i++ )
    {
      if ( !parts[i].isEmpty() )
        continue;
      // Levels: 1 for a total of zero or less, 2 for a positive total or limit 5, 3 for limit -2.
      // The ret checks keep a lower level from replacing a higher one.
      if ( parts[i].getTotal() <= 0 && ret < 1 )
        ret = 1;
      if ( parts[i].getTotal() > 0 && ret < 2 )
        ret = 2;
      if ( parts[i].getLimit() == 5 && ret < 2 )
        ret = 2;
      if ( parts[i].getLimit() == -2 && ret < 3 )
        ret = 3;
    }

    return ret;
  }

  /**
   * The array with the TrainRecords holding the loaded schedules
   */
  private TrainRecord results[];

  /**
   * The number of entries in the results array
   */
  private int currentIndex = -1;

  ///////////////////////////////////////////////////////////////////
  // Variables
  ///////////////////////////////////////////////////////////////////

  /**
   * The train that has its own indexed entry in the binary data, or null if
   * there is no such entry.
   */
  private TimedItemList firstPart = null;

  /**
   * The mode the user had chosen to display the train schedule
   */
  private int mode;

  /**
   * Set if the binary data is indexed; more entries are loaded around a date
   * then.
   */
  private boolean longDistance = false;

  /**
   * The first absolute date where a train runs
   */
  private int minTime;

  /**
   * The last absolute date where a train runs
   */
  private int maxTime;

  /**
   * The amount of entries the route has
   */
  private int partCount;

  /**
   * The train schedule ("route parts")
   */
  private TrainRecord parts[];

  /**
   * Is the list in ascending order (true) or in descending (false)?
   */
  private boolean ascending = true;

  ///////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////

  /**
   * Creates a RouteSchedule with the data from the given ResourceReader.
   *
   * @param r The ResourceReader holding the binary data
   * @param m The display mode
   */
  public RouteSchedule( ResourceReader r, int m )
  {
    mode = m;
    // minTime and maxTime bound the day numbers. isActiveAt takes day offsets relative to minTime.
    minTime = r.getOffsetCount();
    maxTime = r.getSubCount();
    partCount = r.getEntryCount();
    int i1 = 0, i2 = 0;

    // sometimes there is an index to the big train and only the small trains
    // stay in the table. the s value tells the index of the table entry which
    // is the big train.
    if ( r.isIndexed() )
      longDistance = true;
    // -1 means there is no special entry. Otherwise that entry becomes firstPart and is left out
    // of parts, so parts is one slot shorter.
    int s = r.getSpecialIndex();
    if ( s != -1 )
    {
      firstPart = new TrainRecord( r, s );
      partCount--;
    }

    parts = new TrainRecord[partCount];

    // generate the list of all first parts of the train at their starting
    // position. Ignore the indexed train in the list.
    while ( i2 < partCount )
    {
      // i1 walks the reader entries and skips s once. For example, 4 entries with s = 1 give
      // partCount 3, and parts holds entries 0, 2 and 3.
      if ( i1 == s )
        i1++;
      parts[i2] = new TrainRecord( r, i1 );
      i2++;
      i1++;
    }

    // modes 3 and 4 show a descending list
    if ( m == 3 || m == 4 )
      ascending = false;

    // for descending lists we have the problem that we do not have special
    // data about when the train arrives somewhere. We only have begin >
    // destination. We take the time of the last stop as arrival time and
    // sort the trains by it.
    if ( !ascending )
    {
      // Bubble sort by last-stop time of day that stops early once a pass swaps nothing. Strict >
      // leaves trains with equal times in reader order. Ascending lists keep the reader order, and
      // the searches below take it as sorted by first-stop time.
      for ( int i = 0; i < partCount - 1; i++ )
      {
        boolean solved = true;
        for ( int j = 0; j < partCount - 1 - i; j++ )
        {
          // % 2400 drops the day carry of the last-stop value: 2515 gives time of day 115, and
          // 2515 / 2400 gives the 1 day it lies after the start day.
          if ( parts[j].getArrivalTime( parts[j].getItemCount() - 1 ) % 2400 > 
              parts[j + 1].getArrivalTime( 
                parts[j + 1].getItemCount() - 1 ) % 2400 )
          {
            TrainRecord t = parts[j];
            parts[j] = parts[j + 1];
            parts[j + 1] = t;
            solved = false;
          }
        }
        if ( solved )
          break;
      }
    }
  }

  ///////////////////////////////////////////////////////////////////
  // Accesors
  ///////////////////////////////////////////////////////////////////

  /**
   * Returns the entry of the loaded results with the given index.
   *
   * @param i The index of the entry in the results array
   * @return entry with the given index
   */
  public TimedItemList getItem( int i )
  {
    // results is only set by a load, loadEarlier or loadLater, so one of these must run first.
    return results[i];
  }

  /**
   * Returns the train that has its own indexed entry in the binary data.
   *
   * @return the indexed train, or null
   */
  public TimedItemList getCurrent()
  {
    return firstPart;
  }

  /**
   * Returns the number of entries in the loaded results.
   *
   * @return number of loaded entries
   */
  public int getCount()
  {
    return currentIndex;
  }

  /**
   * Loads the route schedule for a given search period.
   *
   * @param d1 start of the search period
   * @param d2 end of the search period
   *
   * @return true, if the load was succesful
   */
  public boolean loadBetween( TalnolorDateTime d1, TalnolorDateTime d2 )
  {
    // A limit of -1 never satisfies n.size() < limit, so only the end date bounds this search.
    return loadWithLimit( d1, d2, -1 );
  }

  /**
   * Loads the train list around the given date: 30 entries if the data is
   * indexed, else 5 entries.
   *
   * @param d The date
   * @return true, if the load was succesful
   */
  public boolean loadAround( TalnolorDateTime d )
  {
    return loadNear( d, longDistance ? 30 : 5 );
  }

  /**
   * Loads the route schedule starting at the given date. For ascending lists
   * the search runs forwards from the date, for descending lists backwards.
   * The search is guided by the number of records the user wants to see.
   *
   * @param d The date
   * @param limit The number of entries the search should return
   * @return true, if the load was succesful
   */
  public boolean loadNear( TalnolorDateTime d, int limit )
  {
    // Only one bound is given and the other stays null, so the search ends by count or by the
    // 48-hour window.
    if ( ascending )
      return loadWithLimit( d, null, limit );
    else
      return loadWithLimit( null, d, limit );
  }

  /**
   * Loads the route schedule for a given search period. The load stops if
   * either the given date is reached or the specified count of search
   * results is reached.
   * @param d1 The start of the search period
   * @param d2 The end of the search period
   * @param limit The number of entries the search should return
   * @return true, if the load was succesful
   */
  private synchronized boolean loadWithLimit( TalnolorDateTime d1, 
      TalnolorDateTime d2, int limit )
  {
    // precondition: no trains left...
    if ( partCount == 0 )
    {
      // With no parts the results are empty, currentIndex is 0 and the call returns false.
      results = new TrainRecord[0];
      currentIndex = 0;
      return false;
    }

    // In modes 1 and 3 the search covers the whole period in which the
    // trains run.
    if ( mode == 1 || mode == 3 )
    {
      // Modes 1 and 3 ignore the given dates and limit and cover the whole span from
      // earliestDeparture to latestDeparture.
      d1 = earliestDeparture();
      d2 = latestDeparture();
      limit = -1;
    }

    // now: - start is the date the search begins at (forwards for ascending,
    // backwards for descending lists)
    // - end is the date the search has to reach at least, or
    // null for: no such bound
    TalnolorDateTime start, end;
    // Descending searches start at d2 and run backwards towards d1.
    if ( !ascending )
    {
      start = d2;
      end = d1;
    }
    else
    {
      start = d1;
      end = d2;
    }

    // Now, we search all trains that run after start. The first train that is
    // included is the train with the earliest start time on the same day as
    // start - or on the first day when a train runs on or after start...

    // So, let's find the first train
    TalnolorDateTime d = null;
    int a = 0, b = 0, e = -1, f = -1;

    int hhmm = Localizer.toHhmm( start );
    int date = Localizer.dateToDayNumber( start );
    if ( ascending )
    {
      // ...search for the first entry that has a departure after the given
      // time in minutes.
      e = -1;
      for ( int i = 0; i < partCount; i++ )
      {
        // Takes the first entry leaving at or after the start time. This relies on parts being in
        // first-stop time order.
        if ( parts[i].getItemTime( 0 ) >= hhmm )
        {
          e = i;
          break;
        }
      }
      // If we do not find the entry, we take the first entry and increase the day
      if ( e == -1 )
      {
        // No train is left that day, so continue with the first train of the next day.
        date++;
        e = 0;
      }
      a = date;
      b = parts[e].getItemTime( 0 );
    }
    else
    {
      // ...search for the last entry that has a arrival before the given time
      // in minutes.
      e = partCount;
      for ( int i = partCount - 1; i >= 0; i-- )
      {
        // Takes the last entry whose last-stop time of day is at or before the start time.
        if ( parts[i].getArrivalTime( parts[i].getItemCount() - 1 ) % 2400 <= hhmm )
        {
          e = i;
          break;
        }
      }
      // If we do not find the entry, we take the last entry and decrease the day
      if ( e == partCount )
      {
        // No train arrives by that time, so continue with the last train of the previous day.
        date--;
        e = partCount - 1;
      }
      a = date;
      b = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) % 2400;
    }

    // calculate the date for this train
    d = Localizer.toDateTime( a, b );
    Vector n = new Vector();

    // we also continue to search as long as the next train has the same day
    // and time as the one before (e1 is the day, f is the minute of the
    // previous train).
    int e1 = -1;
    f = -1;

    // For ascending lists...
    if ( ascending )
    {
      // The loop keeps going while fewer than limit trains are found within 2880 minutes (48
      // hours) of start, while end is not yet passed, or while the next entry has the same day and
      // time as the one just handled. So trains sharing a time are never split: with limit 5, if
      // the 5th and 6th both leave at 0815, 6 are returned.
      while ( ( n.size() < limit && d.getMinutes() <= start.getMinutes() + 2880 )
          || ( end != null && d.getMinutes() <= end.getMinutes() )
          || ( e1 == a && f == b ) )
      {
        // ...we run always until we have enough trains and the date is 2880
        // minutes after the start (approx. 48 hours) or the date is after the
        // end date (end != null)...

        // ...add the train(s) at the current position to the list
        if ( parts[e].isActiveAt( a - minTime ) )
        {
          // Each hit is a new record stamped with its day number, so one train can appear once for
          // each day it runs. Trains not running on day a are skipped but still advance the
          // position.
          TrainRecord part = new TrainRecord( parts[e].getReader(),
              parts[e].getIndexValue() );
          part.setIndex( a );
          n.addElement( part );
        }

        // we have to memorize the train time we have just handled
        e1 = a;
        f = b;

        // ...and increment our array position (and the day if necessary)
        e++;
        // After the last entry, wrap to the first entry and move to the next day.
        if ( e == partCount )
        {
          e = 0;
          a++;
        }
        b = parts[e].getItemTime( 0 );
        d = Localizer.toDateTime( a, b );
      }
    }
    else
    {
      // For descending lists works it the other round...
      while ( ( n.size() < limit && d.getMinutes() >= start.getMinutes() - 2880 )
          || ( end != null && d.getMinutes() >= end.getMinutes() )
          || ( e1 == a && f == b ) )
      {
        // add the train(s)
        int l = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) / 2400;
        // A train arriving l days after it started is checked and stamped on its start day. A
        // last-stop value of 2515 seen on day a means it started on day a - 1.
        if ( parts[e].isActiveAt( a - l - minTime ) )
        {
          TrainRecord part = new TrainRecord( parts[e].getReader(),
              parts[e].getIndexValue() );
          part.setIndex( a - l );
          // Inserting at the front keeps results in time order while the search runs backwards.
          n.insertElementAt( part, 0 );
        }

        // memorize the date and the time in minutes
        e1 = a;
        f = b;

        // decrement the date...
        e--;
        // Before the first entry, wrap to the last entry and move to the previous day.
        if ( e == -1 )
        {
          e = partCount - 1;
          a--;
        }
        b = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) % 2400;
        d = Localizer.toDateTime( a, b );
      }
    }

    // now make the array out of the vector
    results = new TrainRecord[n.size()];
    n.copyInto( results );
    // After a load, currentIndex always equals results.length.
    currentIndex = results.length;

    // give the calling method an information about the load operation
    return n.size() != 0;
  }

  /**
   * Prepends trains to the current search result.  The new trains are added
   * before the first element of the search result.
   *
   * @param count The number of records to add
   *
   * @return true, if the load was succesful
   */
  public synchronized boolean loadEarlier( int count )
  {
    // at first, take the time of the first entry of the current result
    TalnolorDateTime d;
    // Needs at least one loaded result. The search continues backwards from the day and time of
    // the first one.
    if ( ascending )
      d = Localizer.toDateTime( results[0].getDay(),
          results[0].getItemTime( 0 ) );
    else
      d = Localizer.toDateTime( results[0].getDay(),
          results[0].getArrivalTime( results[0].getItemCount() - 1 ) );
    int hhmm = Localizer.toHhmm( d );
    int date = Localizer.dateToDayNumber( d );

    // next we search for the train out of which we will start searching
    int e = 0; // index for the selected train entry
    int a = 0; // the start date (number) of the train
    int b = 0; // the departure date in minutes
    if ( ascending )
    {
      e = partCount;
      for ( int i = partCount - 1; i >= 0; i-- )
      {
        // Must be strictly earlier, so the current first result is not fetched again.
        if ( parts[i].getItemTime( 0 ) < hhmm )
        {
          e = i;
          break;
        }
      }
      if ( e == partCount )
      {
        date--;
        e = partCount - 1;
      }
      a = date;
      b = parts[e].getItemTime( 0 );
    }
    else
    {
      e = partCount;
      for ( int i = partCount - 1; i >= 0; i-- )
      {
        if ( parts[i].getArrivalTime( parts[i].getItemCount() - 1 ) % 2400 < hhmm )
        {
          e = i;
          break;
        }
      }
      if ( e == partCount )
      {
        date--;
        e = partCount - 1;
      }
      a = date;
      b = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) % 2400;
    }

    // now let's go to search for the trains
    int e1 = -1, f = -1;

    // calculate the date for this train
    TalnolorDateTime cur = Localizer.toDateTime( a, b );
    Vector n = new Vector();

    // as long as there is time and we have enough records...
    if ( ascending )
    {
      // Collects up to count trains within 2880 minutes before the first result, plus any further
      // trains at the same day and time as the last one handled.
      while ( ( n.size() < count && cur.getMinutes() >= d.getMinutes() - 2880 )
          || ( e1 == a && f == b ) )
      {
        // add a train
        if ( parts[e].isActiveAt( a - minTime ) )
        {
          TrainRecord part = new TrainRecord( parts[e].getReader(),
              parts[e].getIndexValue() );
          part.setIndex( a );
          // Inserting at the front keeps time order while walking backwards.
          n.insertElementAt( part, 0 );
        }

        // memorize this stop
        e1 = a;
        f = b;

        // ...and iterate to the previous index position
        e--;
        if ( e == -1 )
        {
          e = partCount - 1;
          a--;
        }
        b = parts[e].getItemTime( 0 );
        cur = Localizer.toDateTime( a, b );
      }
    }
    else
    {
      while ( ( n.size() < count && cur.getMinutes() >= d.getMinutes() - 2880 )
          || ( e1 == a && f == b ) )
      {
        // add the train
        int l0 = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) / 2400;
        // Checked and stamped on the start day, as in loadWithLimit.
        if ( parts[e].isActiveAt( a - l0 - minTime ) )
        {
          TrainRecord part = new TrainRecord( parts[e].getReader(),
              parts[e].getIndexValue() );
          part.setIndex( a - l0 );
          n.insertElementAt( part, 0 );
        }

        // ...memorize the row
        e1 = a;
        f = b;

        // decrement array position...
        e--;
        if ( e == -1 )
        {
          e = partCount - 1;
          a--;
        }
        b = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) % 2400;
        cur = Localizer.toDateTime( a, b );
      }
    }

    // is successful...?
    boolean ret = false;
    // If nothing is found, results and currentIndex stay unchanged and the call returns false.
    if ( n.size() != 0 )
    {
      // The existing results go after the new ones.
      for ( int i = 0; i < results.length; i++ )
        n.addElement( results[i] );

      results = new TrainRecord[n.size()];
      n.copyInto( results );
      currentIndex = results.length;
      ret = true;
    }
    return ret;
  }

  /**
   * Appends trains to the current search result.  The new trains are added
   * after the last element of the search result.
   *
   * @param count The number of records to add
   *
   * @return true, if the load was succesful
   */
  public synchronized boolean loadLater( int count )
  {
    // at first, take the time of the last entry of the current result
    TalnolorDateTime d;
    // Needs currentIndex >= 1. The search continues from the day and time of the last result.
    if ( ascending )
      d = Localizer.toDateTime( results[currentIndex - 1].getDay(),
          results[currentIndex - 1].getItemTime( 0 ) );
    else
      d = Localizer.toDateTime( results[currentIndex - 1].getDay(),
          results[currentIndex - 1].getArrivalTime( 
            results[currentIndex - 1].getItemCount() - 1 ) );

    int hhmm = Localizer.toHhmm( d );
    int date = Localizer.dateToDayNumber( d );

    // next we search for the train out of which we will start searching
    int e = 0; // index for the selected train entry
    int a = 0; // the start date (number) of the train
    int b = 0; // the departure date in minutes
    if ( ascending )
    {
      e = -1;
      for ( int i = 0; i < partCount; i++ )
      {
        // Must be strictly later, so the current last result is not fetched again.
        if ( parts[i].getItemTime( 0 ) > hhmm )
        {
          e = i;
          break;
        }
      }
      if ( e == -1 )
      {
        date++;
        e = 0;
      }
      a = date;
      b = parts[e].getItemTime( 0 );
    }
    else
    {
      e = -1;
      for ( int i = 0; i < partCount; i++ )
      {
        if ( parts[i].getArrivalTime( parts[i].getItemCount() - 1 ) % 2400 > hhmm )
        {
          e = i;
          break;
        }
      }
      if ( e == -1 )
      {
        date++;
        e = 0;
      }
      a = date;
      b = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) % 2400;
    }

    // now let's go to search for the trains
    int e1 = -1, f = -1;

    // calculate the date for this train
    TalnolorDateTime cur = Localizer.toDateTime( a, b );
    Vector n = new Vector();

    // as long as there is time and we have enough records...
    if ( ascending )
    {
      // Same bounds as loadEarlier, but forwards: up to count trains within 2880 minutes after
      // the last result.
      while ( ( n.size() < count && cur.getMinutes() <= d.getMinutes() + 2880 )
          || ( e1 == a && f == b ) )
      {
        // add a train
        if ( parts[e].isActiveAt( a - minTime ) )
        {
          TrainRecord part = new TrainRecord( parts[e].getReader(),
              parts[e].getIndexValue() );
          part.setIndex( a );
          n.addElement( part );
        }

        // memorize this stop
        e1 = a;
        f = b;

        // ...and iterate to the next index position
        e++;
        if ( e == partCount )
        {
          e = 0;
          a++;
        }
        b = parts[e].getItemTime( 0 );
        cur = Localizer.toDateTime( a, b );
      }
    }
    else
    {
      while ( ( n.size() < count && cur.getMinutes() <= d.getMinutes() + 2880 )
          || ( e1 == a && f == b ) )
      {
        // add the train
        int l0 = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) / 2400;
        if ( parts[e].isActiveAt( a - l0 - minTime ) )
        {
          TrainRecord part = new TrainRecord( parts[e].getReader(), 
              parts[e].getIndexValue() );
          part.setIndex( a - l0 );
          n.addElement( part );
        }

        // ...memorize the row
        e1 = a;
        f = b;

        // increment array position...
        e++;
        if ( e == partCount )
        {
          e = 0;
          a++;
        }
        b = parts[e].getArrivalTime( parts[e].getItemCount() - 1 ) % 2400;
        cur = Localizer.toDateTime( a, b );
      }
    }

    // is successful...?
    boolean ret = false;
    if ( n.size() != 0 )
    {
      for ( int i = 0; i < results.length; i++ )
        n.insertElementAt( results[i], i );

      results = new TrainRecord[n.size()];
      n.copyInto( results );
      currentIndex = results.length;
      ret = true;
    }
    return ret;
  }
}
