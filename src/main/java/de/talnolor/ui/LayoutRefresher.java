/*
 * Rebuilds the owner screen's messageView when run: it makes the view visible, empties it, then
 * adds one full-width row for each non-null entry of the owner's primaryItems array.
 */
package de.talnolor.ui;

import android.view.View;
import android.widget.LinearLayout;

class LayoutRefresher implements Runnable
{
   final ContentScreen owner;

   LayoutRefresher(ContentScreen ContentScreen)
   {
      super();
      this.owner = ContentScreen;
   }

   @Override
   public void run()
   {
      ItemRow item;
      LinearLayout row;

      this.owner.messageView.setVisibility(View.VISIBLE);
      this.owner.messageView.removeAllViews();

      // Walks backwards and inserts each row at index 0, so the final order matches the array: for
      // [a, b], b goes in first and a then lands ahead of it. Null entries are skipped, and only
      // entry 0 gets the TITLE style.
      for (int I=this.owner.primaryItems.length-1; I>=0; I--)
      {
         item = this.owner.primaryItems[I];
         if (item != null)
         {
            if (I == 0)
               item.setStyle("TITLE");
            else
               item.setStyle("HEADER");
            row = item.createView(I);
            this.owner.messageView.addView(row, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
         }
      }
   }
}
