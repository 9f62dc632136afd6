/*
 * Shows a row holding one radio button and keeps it exclusive within a Vector that the caller
 * shares among all items of the group. Selecting an item, by a key match on creation or by a
 * click, marks it checked and gives it its key as value. Items with other keys lose their checked
 * flag, their value and their button's check.
 */
package de.talnolor.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;

import java.util.Vector;

/**
 * Button item that can be grouped with others
 * 
 */
public class RadioSelectItem extends ItemRow implements
		View.OnClickListener {
	private String title;
	private String key;
	private Vector group;
	private boolean checked = false;
	private RadioButton radioButton = null;

	public RadioSelectItem(String title, String value, String itemKey,
			String selected, Vector group) {
		super(title);
		setTag("NO_SELECT");
		this.title = title;
		setValue(value);
		key = itemKey;
		this.group = group;
		this.group.addElement(this);

		// The first item added to a group is selected by default; a later item whose key equals
		// selected takes the selection over.
		if (itemKey.equals(selected) || group.size() == 1) {
			selectInGroup();
		}
	}

	public RadioButton getRadioButton() {
		return radioButton;
	}

	@Override
	public LinearLayout createView(int i) {
		LinearLayout llayout = new LinearLayout(TalnolorActivity.activity);
		llayout.setGravity(Gravity.CENTER_VERTICAL);
		llayout.setId(i);

		if (getBackgroundResource() != 0) {
			llayout.setBackgroundResource(getBackgroundResource());
		}

		// Radiobutton
		radioButton = ViewFactory.createRadioButton(title);
		// Carries over a selection made before the view existed.
		radioButton.setChecked(checked);
		llayout.addView(radioButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		setItemContainer(llayout);
		setRowLayout(llayout);
		return llayout;
	}

	private void selectInGroup() {
		checked = true;

		for (int i = 0; i < group.size(); i++) {
			RadioSelectItem radioselectitem = (RadioSelectItem) group.get(i);
			if (!radioselectitem.key.equals(key)) {
				radioselectitem.checked = false;
				radioselectitem.setValue(null);
				if (radioselectitem.getRadioButton() != null) {
					radioselectitem.getRadioButton().setChecked(false);
				}
			} else {
				radioselectitem.setValue(radioselectitem.key);
			}
		}
	}

	@Override
	public void attach(ContentScreen contentscreen) {
		super.attach(contentscreen);
		// radioButton is only created in createView, so that has to run before attach. The button
		// is disabled while the screen is busy.
		radioButton.setOnClickListener(this);
		radioButton.setEnabled(!contentscreen.isBusy());
	}

	@Override
	public void onClick(View v) {
		selectInGroup();
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
