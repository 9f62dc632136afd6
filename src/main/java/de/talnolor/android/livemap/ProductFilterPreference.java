/*
 * Adds live map rows to the product filter screen. Product checkboxes whose minimum zoom the map
 * has not reached get a trailing " *". After the parent's rows come a separator, a checkbox
 * labelled by PROD_LIVEMAP_JOUNEYS_WITHOUT_RT, another separator and the "*" footnote, and the
 * whole list is shown again through showItems. describeSelection sets that extra checkbox and
 * refreshView reports whether it is checked.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.ProductFilterScreen;
import de.talnolor.main.RefreshListener;
import de.talnolor.ui.CheckBoxRow;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;

import java.util.Vector;

public class ProductFilterPreference extends ProductFilterScreen
{
    private CheckBoxRow productItem;

    public ProductFilterPreference(RefreshListener parent, int action, boolean deselectAll)
    {
        super(parent, action, deselectAll);
        Vector itemsVector = new Vector();
        for (int j = 0; j < super.getItemCount(); j++)
        {
            itemsVector.addElement(super.getItem(j));
        }
        // Product row j is matched to LiveMapManager product j, so both must be in the same order.
        // The rows copied above are the same objects, so the changed labels appear in the list
        // shown.
        for (int j = 0; j < super.productItems.size(); j++)
        {
            CheckBoxRow item = (CheckBoxRow) super.productItems.elementAt(j);
            if (!LiveMapManager.getInstance().isZoomVisible(j))
            {
                item.setLabel(item.getValues()[0] + " *");
            }
        }
        ItemRow sep1 = new ItemRow("");
        sep1.setTag("no select");
        sep1.setStyle("TA_SEPARATOR");
        itemsVector.add(sep1);

        String showTrainsWithoutRt = "0";
        // The value "0" makes the checkbox start unchecked.
        this.productItem = new CheckBoxRow(Localizer.getText("PROD_LIVEMAP_JOUNEYS_WITHOUT_RT"), "", showTrainsWithoutRt);
        this.productItem.setStyle("TA_PRODUCTS");
        itemsVector.add(this.productItem);

        ItemRow sep2 = new ItemRow("");
        sep2.setTag("no select");
        sep2.setStyle("TA_SEPARATOR");
        itemsVector.add(sep2);

        ItemRow notVisibleNotice = new ItemRow("* " + Localizer.getText("PROD_LIVEMAP_NOTVISIBLE"));
        notVisibleNotice.setTag("no select");
        notVisibleNotice.setStyle("TA_SEPARATOR");
        notVisibleNotice.setAlignments(new String[] { " L" });
        itemsVector.add(notVisibleNotice);

        ItemRow rows[] = new ItemRow[itemsVector.size()];
        itemsVector.copyInto(rows);
        this.showItems(rows);
    }

    public void describeSelection(boolean doStore)
    {
        this.productItem.setChecked(doStore);
    }

    public boolean refreshView()
    {
        // Element 1 of the value array holds the check state, and "1" means checked.
        return ((String[])this.productItem.getValue())[1].equals("1");
    }
}
