/*
 * Builds a row view with up to six cells arranged as three two-cell columns around the inherited
 * center view, plus an optional separator, child rows and an icon below. Cell i goes to column
 * i/2, slot i%2. createView builds the view tree once and keeps the column layouts, the icon view
 * and the item container. The setters for texts, background and icon then post runnables that
 * patch those stored views on the UI thread. In RTL every piece is inserted at position 0, which
 * reverses the visual order.
 */
package de.talnolor.ui;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.Talnolor;
import de.talnolor.main.StringUtils;

import java.util.Vector;

public class TextRowView extends ItemRow
{
    /**
     * One entry per cell 0–5. A null entry creates no view, while "" creates a cell that reports
     * as empty and may be collapsed.
     */
    private String[] texts = { "", "", null, null, null, null };

    /**
     * Parallel to texts; each entry is passed with its text to ViewFactory.createTextView.
     */
    private String[] suffixes = { " R00:00", " R00:00", null, null, null, null };

    /**
     * Indexed by cell number, so an array from setTextColors needs an entry for every cell that is
     * built; index 3 also colors the spacer.
     */
    private int[] textColors = { Constants.TEXT_COLOR, Constants.TEXT_COLOR, Constants.TEXT_COLOR, Constants.TEXT_COLOR,
            Constants.TEXT_COLOR, Constants.TEXT_COLOR };

    private int[] textSizes = { Constants.TEXT_SIZE, Constants.TEXT_SIZE, Constants.TEXT_SIZE, Constants.TEXT_SIZE,
            Constants.TEXT_SIZE, Constants.TEXT_SIZE };

    /**
     * Kept by setChildren and only split up and handed on when createView runs.
     */
    private ItemRow[] children = null;

    /**
     * Read by BackgroundUpdater; 0 means no background resource is applied.
     */
    protected int background = 0;

    /**
     * Package-visible for IconVisibilityUpdater; 0 hides the icon view.
     */
    int iconResource = 0;

    /**
     * The left, second and right column layouts; all are null until createView runs, and
     * updateColumns skips any that are null.
     */
    private LinearLayout[] columns = new LinearLayout[3];

    protected ImageView iconView = null;

    private int separatorResource = 0;

    /**
     * Has only four entries, so cells 4 and 5 can show text but never an image.
     */
    private MultiImage[] images = new MultiImage[4];

    /**
     * Applied to every image cell; the four padding values are read once from integer resources in
     * the constructor.
     */
    protected int paddingLeft = 0;

    protected int paddingTop = 0;

    protected int paddingRight = 0;

    protected int paddingBottom = 0;

    /**
     * The text goes only to the superclass; this class's cell texts keep their defaults until
     * setTexts is called.
     */
    public TextRowView(String text)
    {
        this(null, text != null ? new String[] { text } : null, null);
    }

    public TextRowView(MultiImage[] images, String[] texts, String[] suffixes)
    {
        super(images, texts, suffixes);
        paddingLeft = TalnolorActivity.activity.getResources().getInteger(R.paddingLeft.addimage);
        paddingTop = TalnolorActivity.activity.getResources().getInteger(R.paddingTop.addimage);
        paddingRight = TalnolorActivity.activity.getResources().getInteger(R.paddingRight.addimage);
        paddingBottom = TalnolorActivity.activity.getResources().getInteger(R.paddingBottom.addimage);
    }

    /**
     * The array is kept by reference and read by index up to 5 for each built column. The posted
     * RowRefreshTask rebuilds the cells on the UI thread.
     */
    public void setTexts(String[] texts)
    {
        this.texts = texts;
        TalnolorActivity.activity.runOnUiThread(new RowRefreshTask(this));
    }

    public String[] getTexts()
    {
        return texts;
    }

    /**
     * Unlike setTexts, this posts nothing; the new colors appear only on cells built afterwards.
     */
    public void setTextColors(int[] textColors)
    {
        this.textColors = textColors;
    }

    public void setTextSizes(int[] textSizes)
    {
        this.textSizes = textSizes;
    }

    /**
     * Takes effect only in views that createView builds afterwards.
     */
    public void setSeparatorResource(int separatorResource)
    {
        this.separatorResource = separatorResource;
    }

    /**
     * Posts a BackgroundUpdater only when the value changes, so repeating the same resource does
     * no UI work.
     */
    @Override
    public void setBackground(int background)
    {
        if(background != this.background)
        {
            this.background = background;
            TalnolorActivity.activity.runOnUiThread(new BackgroundUpdater(this));
        }
    }

    @Override
    public void setFlag(int flag)
    {}

    /**
     * Posts an update only on change, and the updater does nothing until createView has built the
     * icon view.
     */
    @Override
    public void setIconResource(int iconResource)
    {
        if(iconResource != this.iconResource)
        {
            this.iconResource = iconResource;
            TalnolorActivity.activity.runOnUiThread(new IconVisibilityUpdater(this));
        }
    }

    @Override
    public void setChildren(ItemRow[] rows)
    {
        this.children = rows;
    }

    @Override
    public LinearLayout createView(int mapId)
    {
        return createView(mapId, false);
    }

    /**
     * Builds a vertical container holding contentLayout and the icon view. The horizontal
     * rowLayout receives the left column, second column, center (the superclass view at width 0
     * and weight 1, filling the space left over) and right column. This must run before the
     * updaters can change anything, because it sets the columns, iconView and item container they
     * read.
     */
    @Override
    public LinearLayout createView(int mapId, boolean inListView)
    {
        // main container for icon and other based on vertical orientation
        LinearLayout container = new LinearLayout(TalnolorActivity.activity);
        container.setId(mapId);
        container.setOrientation(LinearLayout.VERTICAL);

        // horizontal layout holding the columns
        LinearLayout rowLayout = new LinearLayout(TalnolorActivity.activity);
        rowLayout.setId(mapId);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);
        rowLayout.setGravity((isRtl ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);

        if(inListView)
        {
            // Lets the list item's pressed and selected state propagate to these layouts.
            rowLayout.setDuplicateParentStateEnabled(true);
            container.setDuplicateParentStateEnabled(true);
        }

        // addMaps records that a separator was added and is cleared when a second column follows;
        // it decides how the children are distributed. changeMaps starts true but is overwritten
        // by cell 1's result.
        boolean addMaps = false;
        boolean changeMaps = true;

        // With PERL_LINE_TOTAL_LEFT equal to "1" the separator goes before the left column;
        // otherwise it goes between the left and second columns.
        if((separatorResource != 0) && "1".equals(Talnolor.config.get("PERL_LINE_TOTAL_LEFT")))
        {
            addSeparator(rowLayout);
            addMaps = true;
        }

        // left column pair
        columns[0] = new LinearLayout(TalnolorActivity.activity);
        columns[0].setOrientation(LinearLayout.VERTICAL);
        columns[0].setGravity(Gravity.CENTER_VERTICAL);

        boolean firstCellFilled = addCell(0, true);

        changeMaps = addCell(1, true);

        // True only if neither cell 0 nor cell 1 holds an empty string. With the default texts,
        // both "", the result is false, so empty cells 2 and 3 are collapsed below.
        changeMaps = changeMaps && firstCellFilled;

        // A column with no cells is left out entirely; weight 0 keeps a column at its wrapped
        // width.
        if(columns[0].getChildCount() > 0)
        {
            if(isRtl)
                rowLayout.addView(columns[0], 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            else
                rowLayout.addView(columns[0], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        }

        if(((separatorResource != 0) && !"1".equals(Talnolor.config.get("PERL_LINE_TOTAL_LEFT"))))
        {
            addSeparator(rowLayout);
            addMaps = true;
        }

        // second column pair
        columns[1] = new LinearLayout(TalnolorActivity.activity);
        columns[1].setOrientation(LinearLayout.VERTICAL);
        columns[1].setGravity(Gravity.CENTER_VERTICAL);

        addCell(2, !changeMaps);

        addCell(3, !changeMaps);

        if(columns[1].getChildCount() > 0)
        {
            // invisible text keeping the column at the width of a time entry
            TextView spacer = ViewFactory.createTextView("", " R" + StringUtils.formatOffset(-1, -1, true), false,
                    textColors[3], 10);
            spacer.setMaxHeight(0);
            // As the last child, the spacer ends up behind any cell that addCell later inserts
            // into slot 0 or slot 1.
            columns[1].addView(spacer);

            if(isRtl)
                rowLayout.addView(columns[1], 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            else
                rowLayout.addView(columns[1], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));

            // A visible second column cancels addMaps, so the children are split up even when a
            // separator was drawn.
            addMaps = false;
        }

        // otherwise only the sub rows aligned under the main area go into the center column
        if((AppHelper.getSdkVersion() > 3) && addMaps)
            super.setChildren(children);
        else
        {
            Vector vec = new Vector();

            for(int i = 0; (children != null) && (i < children.length); i++)
            {
                if("alignundermainarea".equals(children[i].getAlignment()))
                    vec.addElement(children[i]);
            }

            // If no child matches, super.setChildren is not called at all, and the superclass
            // keeps the children it had before.
            if(!vec.isEmpty())
            {
                ItemRow[] newChildren = new ItemRow[vec.size()];
                vec.copyInto(newChildren);

                super.setChildren(newChildren);
            }
        }

        // center column
        if(isRtl)
            rowLayout.addView(super.createView(mapId, true), 0, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        else
            rowLayout.addView(super.createView(mapId, true), new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // right column pair
        columns[2] = new LinearLayout(TalnolorActivity.activity);
        columns[2].setOrientation(LinearLayout.VERTICAL);
        columns[2].setGravity(Gravity.CENTER_VERTICAL);

        addCell(4, true);
        addCell(5, true);

        if(columns[2].getChildCount() > 0)
        {
            if(isRtl)
                rowLayout.addView(columns[2], 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            else
                rowLayout.addView(columns[2], new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        }

        LinearLayout contentLayout;

        // Child rows without "alignundermainarea" are stacked under rowLayout in a vertical
        // wrapper, and that wrapper becomes the item container in place of rowLayout.
        if(!addMaps && (children != null) && (children.length > 0))
        {
            contentLayout = new LinearLayout(TalnolorActivity.activity);
            contentLayout.setId(mapId);
            contentLayout.setOrientation(LinearLayout.VERTICAL);
            contentLayout.setGravity(Gravity.CENTER_VERTICAL);

            contentLayout.addView(rowLayout);
            ItemRow newChild;

            for(int i = 0; i < children.length; i++)
            {
                if(!"alignundermainarea".equals(children[i].getAlignment()))
                {
                    newChild = children[i];
                    contentLayout.addView(newChild.createView(0, true), new LinearLayout.LayoutParams(
                            isFullWidth() ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
        }
        else
            contentLayout = rowLayout;

        // The background is set on the same view that is registered as the item container, so
        // BackgroundUpdater later replaces it on that view.
        if(background != 0)
            contentLayout.setBackgroundResource(background);

        container.addView(contentLayout, new LinearLayout.LayoutParams(
                isFullWidth() ? ViewGroup.LayoutParams.FILL_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.FILL_PARENT));

        // icon at the bottom of the view
        iconView = new ImageView(TalnolorActivity.activity);
        iconView.setBackgroundResource(iconResource);

        if(iconResource != 0)
            iconView.setVisibility(View.VISIBLE);
        else
            iconView.setVisibility(View.GONE);

        container.addView(iconView, new LinearLayout.LayoutParams(isFullWidth() ? ViewGroup.LayoutParams.FILL_PARENT
                : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // register the needed component for updating it later
        setIndicatorView(iconView);
        // contentLayout, not container, becomes the item container, so later background changes
        // leave the icon strip untouched.
        setItemContainer(contentLayout);
        setRowLayout(container);
        return container;
    }

    /**
     * The separator keeps its wrapped width and fills the row height; in RTL it is prepended
     * instead of appended.
     */
    private void addSeparator(LinearLayout parent)
    {
        ImageView separator = new ImageView(TalnolorActivity.activity);
        separator.setBackgroundResource(separatorResource);

        if(isRtl)
            parent.addView(separator, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT, 0));
        else
            parent.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.FILL_PARENT, 0));
    }

    /**
     * Rebuilds the cells of every built column in place, using createView's rule: cells 2 and 3
     * collapse when empty unless both left cells have content.
     */
    final void updateColumns()
    {
        boolean addMaps = false;

        if(columns[0] != null)
            addMaps = addCell(0, true) & addCell(1, true);
        else
            addMaps = true;

        if(columns[1] != null)
        {
            addCell(2, !addMaps);
            addCell(3, !addMaps);
        }

        if(columns[2] != null)
        {
            addCell(4, true);
            addCell(5, true);
        }
    }

    // replaces the cell at the given index; returns false if it shows an empty text
    private boolean addCell(int imageIndex, boolean hideEmptyMap)
    {
        // Example: cell 3 is column 1, slot 1; cell 4 is column 2, slot 0.
        int columnIndex = imageIndex / 2;
        boolean ret = true;
        int viewIndex = imageIndex % 2 == 0 ? 0 : 1;

        // A slot with no view at its position yet is not removed, so the first build only adds.
        if(columns[columnIndex] != null)
        {
            if(columns[columnIndex].getChildCount() > viewIndex)
                columns[columnIndex].removeViewAt(viewIndex);
        }

        // An image takes precedence over text for the same cell; a cell with neither gets no view
        // and still returns true.
        if((imageIndex < images.length) && (images[imageIndex] != null))
        {
            ImageView imageView = new ImageView(TalnolorActivity.activity);
            imageView.setImageBitmap(images[imageIndex].createIcon());

            imageView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

            // Position 0 is inserted in front so it stays above the column's second cell; position
            // 1 is inserted after the first cell, ahead of any spacer.
            if(viewIndex == 0)
                columns[columnIndex].addView(imageView, viewIndex);
            else
                columns[columnIndex].addView(imageView, Math.min(viewIndex, columns[columnIndex].getChildCount()));
        }
        else if(texts[imageIndex] != null)
        {
            TextView textView = ViewFactory.createTextView(texts[imageIndex], suffixes[imageIndex], false,
                    textColors[imageIndex], 10);

            if(viewIndex == 0)
                columns[columnIndex].addView(textView, viewIndex);
            else
                columns[columnIndex].addView(textView, Math.min(viewIndex, columns[columnIndex].getChildCount()));

            // An empty string still takes up its slot, which keeps later slot positions fixed;
            // hideEmptyMap additionally collapses it to zero height.
            if(texts[imageIndex].length() == 0)
            {
                if(hideEmptyMap)
                    textView.setMaxHeight(0);

                ret = false;
            }
        }
        return ret;
    }
}
