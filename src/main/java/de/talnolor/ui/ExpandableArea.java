package de.talnolor.ui;

import java.util.Vector;

/**
 * Erzeugt ein aufklappbares feld 
 *
 */
public class ExpandableArea extends ItemRow
{
    //expandiert?
    private boolean expanded = false;
    //label, ausgeklappt
    private String lessLabel = "";
    //label, zugeklappt
    private String moreLabel = "";
    //inhalt des feldes
    private Vector children;
	
    /**
     * initialisiert das feld
     * @param expand   defaultwert, ob das feld ausgklappt ist oder nicht
     * @param items inhalt des feldes
     */
    public ExpandableArea(boolean expand, Vector items)
    {
    	// Uses the localized default labels for the collapsed and expanded states.
    	this(Localizer.getText("CR_MORE"), Localizer.getText("CR_LESS"), expand, items);
    }

    /**
     * erzeugt ein klappbares laengsreihenfeld
     * @param labelMore    label, klappbar
     * @param labelLess    label, verdeckt
     * @param expand    defaultwert, ob das feld ausgklappt ist oder nicht
     * @param items    inhalt des feldes
     */
    public ExpandableArea(String labelMore, String labelLess, boolean expand, Vector items)
    {
		super(expand ? labelMore : labelLess);
		this.moreLabel = labelMore;
		this.lessLabel = labelLess;
		this.expanded = expand;
		setChildren(items);
		// Sets style, label, icons and child visibility for the initial state.
		updateButtons(this.expanded);
    }

    //Initialisiert den Inhalt des Expandablefeldes
    private void setChildren(Vector children)
    {
    	this.children = children;
		for (int i = 0; i < this.children.size(); i++)
		{
		    ItemRow item = (ItemRow) this.children.get(i);
		    // Only children still in the "default" style are restyled, and the last of them gets
		    // the closing style. Every item must be an ItemRow.
		    if (item.getStyle().equals("default")) {
				if (i == this.children.size() - 1)
				    item.setStyle("TA_EXPANDABLE_LAST");
				else
				    item.setStyle("TA_EXPANDABLE_MEMBER");
		    }
		}
    }

    /**
     * Klappt den aktuellen gewaehlte wert des feldes auf bzw. zu 
            * @see de.talnolor.ui.ItemRow#setSelected(boolean)
     */
    public void setSelected(boolean value)
    {
		// true always expands. false toggles the current state.
		if (value) {
		    expanded = value;
		}
		else {
		    expanded = !expanded;
		}
		updateButtons(expanded);
    }

    private void updateButtons(boolean expand)
    {
    	if (expanded)
		{
			setStyle("TA_EXPANDABLE_TOP");
			setLabel(lessLabel);
			
			MultiImage img = null, img2 = null;
            // If the images cannot be loaded, null is passed to setIcons instead of an array.
            try {
                img = new MultiImage("buttons", "WENIGER");
                img2 = new MultiImage("buttons_s", "WENIGER");
            } catch (Exception e) {}
            
    		setImages(img != null ? new MultiImage[]{img} : null, img2 != null ? new MultiImage[]{img2} : null, new int[]{0});
		}
		else
		{
			setStyle("TA_EXPANDABLE");
			setLabel(moreLabel);
			
			MultiImage img = null, img2 = null;
            try {
                img = new MultiImage("buttons", "MEHR");
                img2 = new MultiImage("buttons_s", "MEHR");
            } catch (Exception e) {}
    		setImages(img != null ? new MultiImage[]{img} : null, img2 != null ? new MultiImage[]{img2} : null, new int[]{0});
		}
    	// Every child's visibility follows the expanded state.
    	for (int i = 0; i < children.size(); i++)
    	{
    		((ItemRow) children.elementAt(i)).setVisible(expanded);
    	}
    }

    
    /**
     * Klappt das feld auf oder zu
     * @param expand   true: aufgeklappt
     */
    public void setExpanded(boolean expand)
    {
    	expanded = expand;
    	updateButtons(expanded);
    }

    /**
     * Ob der aktuell markierte wert im feld aufgeklappt ist
    
    */
    public boolean isExpanded()
    {
    	return expanded;
    }
}
