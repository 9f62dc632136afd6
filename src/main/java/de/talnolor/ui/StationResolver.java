/*
 * Makes every station in a trip request concrete before the trip is opened. resolveAll walks the
 * slots chosen by the request type and resolves each through AppHelper and the offline plan
 * search. When a location matches no offline station or several, a LocationListScreen is pushed
 * and resolving stops; a null from AppHelper stops it too. The user's pick comes back through
 * onLocationSelected, which stores it, notifies the form and posts a ResolveRunnable that either
 * commits or starts another ResolveAsyncTask. Mode numbers name the slot: 1 start, 2 target, 7
 * via, 20 possible destination, 10 + i train location i.
 */
package de.talnolor.ui;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.DepartureRequestForm;
import de.talnolor.main.Talnolor;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.Location2;
import de.talnolor.main.StationStore;
import de.talnolor.main.TrainSearchForm;
import de.talnolor.main.TripRequest;

import java.util.Vector;

/**
 * Class for resolving a trip request so that all stations are resolved.
 * 
 * 
 */
public class StationResolver implements LocationPickListener {
	/**
	 * Request whose location slots are replaced in place by resolved stations.
	 */
	private TripRequest request;
	/**
	 * Form that started the search; it receives the resolved stations and hosts the choice
	 * screens.
	 */
	private BasePanel provider;

	public StationResolver(TripRequest request, BasePanel provider) {
		this.request = request;
		this.provider = provider;
	}

	/**
	 * Returns true when a location could not be resolved here and a choice screen is waiting,
	 * false when every visited slot resolved. The visited slots mirror those checked by
	 * hasUnresolved.
	 */
	public boolean resolveAll() {
		boolean res = false;
		
		// Try to resolve all stations
		if (request.getType() == 0) {

			if (request.getTrainLocations() != null) {
				Location2[] priorities = request
						.getTrainLocations();
				if (priorities != null) {
					for (int i = 0; i < priorities.length; i++) {
						Location2 loc = priorities[i];
						// Train location i uses mode i + 10; e.g. index 2 becomes mode 12, which
						// onLocationSelected maps back to slot 2.
						Location2 result = resolveOne(loc, i + 10);
						if (result == null) {
							return true;
						}
						result.setRank(loc.getRank());
						priorities[i] = result;
					}
				}
			} else {
				Location2 start = resolveOne(request.getStartLocation(), 1);
				if (start == null) {
					return true;
				}
				request.setStartLocation(start);
			}
		}

		if (request.getType() == 1) {
			Location2 resolved = resolveOne(request.getStartLocation(), 1);

			if (resolved == null) {
				res = true;
			} else {
				request.setStartLocation(resolved);
				
				// The destination is only resolved once the start is, and only if its first entry
				// has a name.
				if (request.getPossibleDestinations()!=null && request.getPossibleDestinations()[0]!=null && request.getPossibleDestinations()[0].getName()!=null) {
					resolved = resolveOne(request.getPossibleDestinations()[0], 20);
				
					if (resolved == null) {
						res = true;
					} else {
						request.setPossibleDestinations(new Location2[]{resolved});
					}
				}
			}
		} else if (request.getType() == 2) {
			if (request.getStartLocation()!=null && request.getStartLocation().getName()!=null && request.getStartLocation().getName().length()>0) {
				Location2 resolved = resolveOne(request.getStartLocation(), 1);
	
				if (resolved == null) {
					res = true;
				} else {
					request.setStartLocation(resolved);
				}
			}
		} else {
			// Every type other than 1 and 2 reaches this branch; the target is always tried and
			// the via only when present.
			Location2 resolved = resolveOne(request.getTargetLocation(), 2);
			if (resolved == null) {
				res = true;
			} else {
				request.setTargetLocation(resolved);
			}

			if (request.getViaLocation() != null) {
				resolved = resolveOne(request.getViaLocation(), 7);
				if (resolved == null) {
					res = true;
				} else {
					request.setViaLocation(resolved);
				}
			}
		}
		
		return res;
	}

	/**
	 * Check if a location is ambiguous
	 * 
	 * @param loc
	 *            Location to check
	 * @param mode
	 *            Mode to be used
	 * @return Null if ambiguity has been found, else the resolved location
	 *         (could be unchanged)
	 */
	private Location2 resolveOne(Location2 loc, int mode) {
		// Type 98 entries are saved and sent to the form even when the result is not active and
		// skips the offline search.
		boolean dispatch = loc.getType() == 98;
		Location2 result = AppHelper.resolveLocationDefault(loc, this.provider, this, mode);

		if (result == null) {
			// Do nothing, a ambiguity occurred
		} else if (result.isActive()) {
			// Only try to offline resolve active locations
			Vector tmpResult = OfflinePlanManager.searchLocations(result, mode);

			// Zero or several offline matches both need a choice by the user; only exactly one
			// match is taken automatically.
			if (tmpResult.size() != 1) {
				// If more than one station was found (or no one) let the user
				// resolve the ambiguity
				LocationListScreen list = new LocationListScreen(result, this,
						mode, provider);
				list.setResults(tmpResult);
				AppHelper.pushPageDefault(list, null, 7);
				return null;
			} else {
				// Remember resolved station
				result = (Location2) tmpResult.firstElement();
				dispatch = true;
			}
		}
		
		// A result that was neither active nor of type 98 is returned without being saved or sent
		// to the form.
		if (result != null && dispatch) {
			StationStore.saveStation(result);
			dispatchResult(result, mode);
		}

		return result;
	}

	// send result back to search provider
	private void dispatchResult(Location2 result, int mode) {
		// Notify source
		switch (mode) {
		// The forms number their slots differently: for mode 1 a DepartureRequestForm or
		// TrainSearchForm is told slot 2, and mode 20 reaches a DepartureRequestForm as slot 4.
		// Train location modes from 10 upwards match no case and notify nobody.
		case 1:
			if (provider instanceof ConnectionRequestScreen) {
				try {
					((ConnectionRequestScreen) provider).onLocationSelected(result, 1);
				} catch (ClassCastException e) {
				}
			} else if (provider instanceof DepartureRequestForm) {
				try {
					((DepartureRequestForm) provider).onLocationSelected(
							result, 2);
				} catch (ClassCastException e) {
				}
			} else if (provider instanceof TrainSearchForm) {
				try {
					((TrainSearchForm) provider).onLocationSelected(result, 2);
				} catch (ClassCastException e) {
				}
			}
			break;
		case 2:
			if (provider instanceof ConnectionRequestScreen) {
				try {
					((ConnectionRequestScreen) provider).onLocationSelected(result, 2);
				} catch (ClassCastException e) {
				}
			}
			break;
		case 7:
			if (provider instanceof ConnectionRequestScreen) {
				try {
					((ConnectionRequestScreen) provider).onLocationSelected(result, 7);
				} catch (ClassCastException e) {
				}
			}
			break;
			
		case 20:
			// Destination for departure-request
			if (provider instanceof DepartureRequestForm) {
				try {
					((DepartureRequestForm) provider).onLocationSelected(
							result, 4);
				} catch (ClassCastException e) {
				}
			}
			break;
		}
	}

	@Override
	public void onLocationSelected(Location2 location, int mode) {
		StationStore.saveStation(location);
		
		// Update the request
		switch (mode) {
		case 1:
			this.request.setStartLocation(location);
			break;
		case 2:
			this.request.setTargetLocation(location);
			break;
		case 7:
			this.request.setViaLocation(location);
			break;
		case 20:
			this.request.setPossibleDestinations(new Location2[]{location});
			break;
		// Any other mode is a train location; e.g. mode 12 is stored at index 12 - 10 = 2.
		default:
			// Case for user requested priorities
			storeAt(mode - 10, location);
		}
		// Continuing through the UI thread after the form is notified means the next choice screen
		// or the commit only comes once this pick is stored.
		dispatchResult(location, mode);

		// Continue 
		Talnolor.instance.runOnUiThread(new ResolveRunnable(this));
	}

	private void storeAt(int nr, Location2 location) {
		Location2[] priorities = request.getTrainLocations();
		if (priorities != null) {
			// The pick takes over the rank of the entry it replaces; with no train locations the
			// pick is not stored.
			location.setRank(priorities[nr].getRank());
			priorities[nr] = location;
		}
	}

	/**
	 * Hands the completed request and the form to Talnolor.openTrip.
	 */
	final void commit() {
		Talnolor.openTrip(request, provider);
	}

	/**
	 * Returns true while any visited location is still active or of type 98; null slots count as
	 * resolved. For type 1 the destination is only looked at once the start counts as resolved.
	 */
	public boolean hasUnresolved() {
		boolean found = false;
		
		if (request.getType() == 0) {

			if (request.getTrainLocations() != null) {
				Location2[] priorities = request
						.getTrainLocations();
				if (priorities != null) {
					for (int i = 0; i < priorities.length; i++) {
						Location2 loc = priorities[i];
						if (isUnresolved(loc)) {
							return true;
						}
					}
				}
			} else {
				if (isUnresolved(request.getStartLocation())) {
					return true;
				}
			}
		}

		if (request.getType() == 1) {
			found |= isUnresolved(request.getStartLocation());
			if (!found) {
				if (request.getPossibleDestinations()!=null && request.getPossibleDestinations()[0]!=null && request.getPossibleDestinations()[0].getName()!=null) {
					found |= isUnresolved(request.getPossibleDestinations()[0]);
				}
			}
		} else if (request.getType() == 2) {
			if (request.getStartLocation()!=null && request.getStartLocation().getName()!=null && request.getStartLocation().getName().length()>0) {
				found |= isUnresolved(request.getStartLocation());
			}
		} else {
			found |= isUnresolved(request.getTargetLocation());
			found |= isUnresolved(request.getViaLocation());
		}
		return found;
	}

	private boolean isUnresolved(Location2 loc) {
		return loc != null
				&& (loc.isActive() || loc.getType() == 98);
	}

	/**
	 * Returns false and does nothing when no slot needs resolving; true means a ResolveAsyncTask
	 * has started and the trip is opened from that chain once all slots are resolved.
	 */
	public boolean start() {
		if (hasUnresolved()) {
			new ResolveAsyncTask(this).execute();
			return true;
		} else {
			return false;
		}
	}

}
