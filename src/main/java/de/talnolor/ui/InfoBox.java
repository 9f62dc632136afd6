/*
 * A row that stacks two horizontal strips of ItemRow children, a left group above a right group,
 * between a red highlight bar on top and an arrow indicator below. In each strip the first and
 * middle items share the width by weight, while the last item keeps its natural width. Clicking
 * the last left item calls onClick, which passes the stored choice to the listener.
 */
package de.talnolor.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;

public final class InfoBox extends ItemRow {
  /**
   * Items of the upper strip; when there are at least two, the last one is the clickable one.
   */
  ItemRow[] leftItems;

  /**
   * Items of the lower strip, styled as the second strip.
   */
  ItemRow[] rightItems;

  private SelectionListener clickListener;

  private Choice clickCommand;

  /**
   * When false, a strip whose item array is null is hidden instead of being left empty.
   */
  private boolean showEmpty = true;

  public InfoBox(ItemRow[] leftItems, ItemRow[] rightItems, Choice clickCommand, SelectionListener clickListener) {
    super("");
    this.leftItems = null;
    this.rightItems = null;
    this.leftItems = leftItems;
    this.rightItems = rightItems;
    this.clickCommand = clickCommand;
    this.clickListener = clickListener;
  }

  /**
   * Builds the whole view tree and stores it as rowLayout. Item views are created anew on each
   * call, so the items must be set before it runs.
   */
  @Override
  public LinearLayout createView(int itemrowID) {
    itemContainer = new LinearLayout(TalnolorActivity.activity);
    itemContainer.setOrientation(LinearLayout.VERTICAL);
    itemContainer.setGravity(Gravity.LEFT);
    itemContainer.setId(itemrowID);

    int bgid = getBackgroundResource();
    if (bgid != 0) {
      itemContainer.setBackgroundResource(bgid);
    }

    LinearLayout left_l = new LinearLayout(TalnolorActivity.activity);
    left_l.setGravity(Gravity.CENTER_VERTICAL);
    left_l.setOrientation(LinearLayout.HORIZONTAL);

    if (leftItems != null) {
      for (int i = 0; i < leftItems.length; i++) {
        // Each left item gets the first-strip style and the infobox text style. Every item but the
        // last gets two spaces as a value when it has none, so it still has text to show.
        leftItems[i].setStyle("TA_INFOBOX_FIRST");
        leftItems[i].setTextStyles(new int[] { Constants.INFOBOX_TEXT_STYLE });

        if ((i < leftItems.length - 1) && (leftItems[i].getValues() == null)) {
          leftItems[i].setValues(new String[] { "  " });
        }
      }

      // The first item and the middle items take width by weight 1; e.g. with four items, items 0,
      // 1 and 2 split the free width equally and item 3 keeps its own width.
      left_l.addView(leftItems[0].createView(itemrowID), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

      // With mirror set, each middle item is inserted at index 0, so items 0 to 3 end up ordered
      // 2, 1, 0, 3.
      if (mirror) {
        for (int i = 1; (i < leftItems.length - 1); i++) {
          left_l.addView(leftItems[i].createView(itemrowID), 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
      } else {
        for (int i = 1; i < leftItems.length - 1; i++) {
          left_l.addView(leftItems[i].createView(itemrowID), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
      }

      // Only with two or more items is the last one added at natural width and wired to this box's
      // onClick; a single item stays the weighted first item.
      if (leftItems.length > 1) {
        LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        left_l.addView(leftItems[leftItems.length - 1].createView(itemrowID), rparams);
        leftItems[leftItems.length - 1].getLayout().setOnClickListener(this);
      }
    } else if (!showEmpty) {
      left_l.setVisibility(View.GONE);
    }

    LinearLayout right_l = new LinearLayout(TalnolorActivity.activity);
    right_l.setGravity(Gravity.CENTER_VERTICAL);
    right_l.setOrientation(LinearLayout.HORIZONTAL);

    if (rightItems != null) {
      for (int i = 0; i < rightItems.length; i++) {
        // The right strip follows the same layout rules but gets no placeholder values and no
        // click handler.
        rightItems[i].setStyle("TA_INFOBOX_SECOND");
        rightItems[i].setTextStyles(new int[] { Constants.INFOBOX_TEXT_STYLE });
      }

      right_l.addView(rightItems[0].createView(itemrowID), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

      for (int i = 1; i < rightItems.length - 1; i++) {
        if (mirror) {
          right_l.addView(rightItems[i].createView(itemrowID), 0, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        } else {
          right_l.addView(rightItems[i].createView(itemrowID), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        }
      }
      if (rightItems.length > 1) {
        LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        right_l.addView(rightItems[rightItems.length - 1].createView(itemrowID), rparams);
      }
    } else if (!showEmpty) {
      right_l.setVisibility(View.GONE);
    }

    // Both strips get weight 1 in the vertical container, so leftover height is split equally;
    // full-width rows stretch them across.
    itemContainer.addView(left_l, new LinearLayout.LayoutParams(isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
    itemContainer.addView(right_l, new LinearLayout.LayoutParams(isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));

    indicatorView = new ImageView(TalnolorActivity.activity);
    indicatorView.setBackgroundResource(getArrowResource());
    if (isArrowVisible()) {
      indicatorView.setVisibility(View.VISIBLE);
    } else {
      indicatorView.setVisibility(View.GONE);
    }

    // The outer vertical layout stacks the bar, the content and the indicator. Its gravity follows
    // isLeftAligned, and it reuses itemrowID as its id like the inner container.
    LinearLayout verticalsupa = new LinearLayout(TalnolorActivity.activity);

    verticalsupa.setOrientation(LinearLayout.VERTICAL);
    verticalsupa.setGravity(isLeftAligned() ? Gravity.LEFT : Gravity.RIGHT);
    verticalsupa.setId(itemrowID);

    // horizontalen roten Balken ergaenzen
    highlightBar = new ImageView(TalnolorActivity.activity);
    highlightBar.setBackgroundResource(R.drawable.linered);

    // The bar is shown only when isMarkerVisible.
    if (isMarkerVisible()) {
      highlightBar.setVisibility(View.VISIBLE);
    } else {
      highlightBar.setVisibility(View.GONE);
    }

    verticalsupa.addView(highlightBar, 0, new LinearLayout.LayoutParams(isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    verticalsupa.addView(itemContainer, new LinearLayout.LayoutParams(isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

    verticalsupa.addView(indicatorView, new LinearLayout.LayoutParams(isFullWidth() ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    // rowLayout points to the same outer layout that is returned.
    rowLayout = verticalsupa;
    return verticalsupa;
  }

  public void setShowEmpty(boolean showEmpty) {
    this.showEmpty = showEmpty;
  }

  /**
   * Ignores which view was clicked and passes a null panel, so listeners must not rely on the
   * panel argument.
   */
  @Override
  public void onClick(View v) {
    clickListener.onSelected(clickCommand, null);
  }
}
