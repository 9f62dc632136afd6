/*
 * Adapts an array of trip requests to text rows for a list. Each row's background comes from its
 * position in the list, and its text layout from the request type.
 */
package de.talnolor.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TripRequest;

class ConnectionListAdapter extends BaseAdapter
{
  final HomeScreen home;
  
  public ConnectionListAdapter(HomeScreen home, TripRequest[] connections)
  {
    this.home = home;
    this.connections = connections;
  }
  
  private TripRequest[] connections;
  
  @Override
  public View getView(int location, View convertView, ViewGroup parent) {
    TextView v = null;
    // A new multi-line text view is built only when the list offers no recycled one. A recycled
    // view is reused, and its background and text are overwritten below.
    if (convertView == null) {
      v = ViewFactory.createTextView("", "", true, Talnolor.instance.getResources().getColor(R.color.black), 10, R.alignText.DEFAULT);
      v.setSingleLine(false);
      v.setMinLines(2);
    } else {
      v = (TextView)convertView;
    }
    int cnt = getCount();
    // With more than one row, the first, last and middle rows get distinct backgrounds; e.g. with
    // 3 rows, position 0 gets the top drawable, 2 the last one and 1 the middle one. A single row
    // gets the plain button background.
    if (cnt > 1) {
      if (location == 0) {
        v.setBackgroundResource(R.drawable.exp_top_member);
      }
      else if (location == cnt - 1) {
        v.setBackgroundResource(R.drawable.exp_last_member);
      } else
        v.setBackgroundResource(R.drawable.exp_member);
    } else {
      v.setBackgroundResource(R.drawable.button);
    }
    // Type 0 requests join start and target with an arrow on one line; any other type puts the
    // target on a second line.
    if (connections[location].getType() == 0) {
      v.setText(connections[location].getStartLocation().getName() + " -> " + connections[location].getTargetLocation().getName());
    }
    else {
      v.setText(connections[location].getStartLocation().getName() + "\n" + connections[location].getTargetLocation().getName());
    }
    return v;
  }
  
  @Override
  public long getItemId(int i) {
    return i;
  }
  
  @Override
  public Object getItem(int location) {
    return connections[location];
  }
  
  @Override
  public int getCount() {
    return connections.length;
  }
}
