/*
 * Marks the trip request complete before opening it through Talnolor.openTrip on the controller's
 * display, so the request is flagged before it opens.
 */
package de.talnolor.main;

class SearchRunnable implements Runnable
{
  final ConnectionOverview controller;
  final TripRequest request;

  SearchRunnable( ConnectionOverview overview, TripRequest trip )
  {
    this.controller = overview;
    this.request = trip;
  }

  @Override
  public void run()
  {
    request.setComplete( true );
    Talnolor.openTrip( request, controller.display );
  }

};
