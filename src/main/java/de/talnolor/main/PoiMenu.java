/*
 * Lets the user choose which kinds of location to search: a continue row, a station checkbox
 * ticked by default, and one unticked checkbox per usable POI entry from the configuration. On
 * continue, the ticked rows become a flag value and a "|"-joined list, which are handed to a new
 * LocationListScreen pushed on top of this one. If nothing is ticked, a warning dialog is shown
 * instead. refreshView and setIncludeAll only store state that is passed on to that list screen.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.CheckBoxRow;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;

import java.util.Vector;

public class PoiMenu extends ContentScreen implements SelectionListener, RequestListener
{
	private LocationPickListener parent = null;
	private Choice continueButton = new Choice(Localizer.getText("CMD_CONTINUE"),
		Choice.STYLE_DEFAULT, 1);
	private boolean stopped = false;
	private boolean includeAll = false;
	private Location2 context;
  private BasePanel view;
  private int mode;

  public PoiMenu(BasePanel view, LocationPickListener parent, int mode, Location2 context)
  {
    this(view, parent, mode, context, false);
  }

  public PoiMenu(BasePanel view, LocationPickListener parent, int mode, Location2 context, boolean onlyRegular)
  {
		this.context = context;

    this.view = view;
		this.parent = parent;
		this.mode = mode;

		this.addItem(okCommand);
		this.addItem(backCommand);
		this.addItem(continueButton);
		this.setListener(this);

		Vector itemv = new Vector();
		ItemRow itemr;
		ItemRow[] items;

		itemr = new ItemRow(Localizer.getText("CMD_CONTINUE"));
		itemr.setStyle("TA_NEXT");
		itemr.setTag("ok");
		itemv.addElement(itemr);

		itemr = new CheckBoxRow(Localizer.getText("LOC_STATION"), "poi", "0");
		itemr.setStyle("TA_POIS");
		((CheckBoxRow) itemr).setChecked(true);
		itemv.addElement(itemr);
    // additional POI categories from the configuration (POI1, POI2, ...)
    for (int i=1; !onlyRegular && Talnolor.config.containsKey("POI"+i); i++)
    {
  		String[] poi = StringUtils.split((String)Talnolor.config.get("POI"+i), ":");
  		
      // Only values of the form V:id:textkey are used, with id as the box value and textkey as the
      // label key; other entries are skipped without ending the loop.
      if (poi.length >= 3 && poi[0].equals("V")) {

              itemr = new CheckBoxRow(Localizer.getText(poi[2]), "poi", poi[1]);
              itemr.setStyle("TA_POIS");
              ((CheckBoxRow) itemr).setChecked(false);
              itemv.addElement(itemr);
      }

    }
		items = new ItemRow[itemv.size()];
		itemv.copyInto(items);

		this.showItems(items);

		itemr = new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("POI_FORM_TITLE"));
		this.showItem(itemr);
	}


	public void refreshView() 
	{
    	stopped = true;
	}

	/**
	 * Callback für Softbutton-Ereignisse dieses Screens
	 */
	public void onSelected(Choice choice, BasePanel panel)
	{
		ItemRow selected = this.getSelectedItem();
		if (choice == backCommand)
		{
      AppHelper.pushPageDefault(view, this, 9);
		}
		// A ticked box also reports OK, with its row (no tag) selected: only the "ok" row continues.
		else if (choice == continueButton || choice == okCommand && "ok".equals(selected.getTag()))
		{
			boolean poiselected = false;
			String pois = "";
			int poiflag = 0;

			// Row 0 is the continue row, row 1 the station box and later rows the extra POIs; a
			// value whose second element is "1" counts as ticked. Example: station plus POIs A and
			// B ticked gives poiflag 2 | 4 = 6 and pois "A|B".
			for (int item = 1; item < this.getItemCount(); item++)
			{
				if (this.getItem(item).getValue() != null
						&& ((String[]) this.getItem(item).getValue())[1].equals("1"))
				{
					if (item == 1)	
					{
						poiflag = 2;
					}
					else {
						poiselected = true;
						if (!pois.equals("")) pois += "|";
						pois += ((String[]) this.getItem(item).getValue())[0];
					}
				}
			}
			if (!poiselected && poiflag == 0)
			{
        AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_WARN"), Localizer.getText("POI_FORM_WARN"), this, 0));
			}
			else
			{
				if (poiselected) poiflag |= 4;
                LocationListScreen loc = new LocationListScreen(context, parent, mode, view,
                        poiflag, pois);
				loc.setWithDetails(includeAll);
				// A refresh requested on this screen is passed on to the list screen.
				if (stopped) loc.refreshView();
        AppHelper.pushPageDefault(loc, this, 9);
			}
		}
	}

	public void onSelect(int selectedId)
	{
    // Shows this screen again; the warning dialog above is created with this screen as its
    // listener.
    AppHelper.pushPageDefault(this, this, 9);
	}

	public void setIncludeAll(boolean b)
	{
		this.includeAll = b;
	}

	public boolean confirm(int cmdnum, String message) 
	{
		return false;
  }
}
