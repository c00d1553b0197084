/*
 * Presents a ListPreference as a multi-choice dialog and stores the checked entry values as one
 * comma-separated string. checkedItems is rebuilt from the stored value each time the dialog opens
 * and is written back only when the dialog closes positively.
 */
package cn.pelriza.peanut.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import cn.pelriza.peanut.utils.ArrayUtils;

/**
 * A ListPreference whose dialog checks several entries; the value is their entry values joined
 * by commas, such as "enquete,notice".
 */
public class MutiSelectListPreference extends ListPreference {

	private boolean[] checkedItems;

	public MutiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] entryValues = getEntryValues();
		// A null value checks nothing; each flag takes inarray's answer for that entry value
		// against the split values.
		String[] values = getValue() == null ? new String[0] : getValue().split(",");
		checkedItems = new boolean[entryValues.length];
		for (int i = 0; i < entryValues.length; i++) {
			checkedItems[i] = ArrayUtils.inarray(values, entryValues[i].toString());
		}
		builder.setMultiChoiceItems(getEntries(), checkedItems,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						checkedItems[which] = isChecked;
					}
				});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			CharSequence[] entryValues = getEntryValues();
			StringBuilder value = new StringBuilder();
			// Joins in entry order, not click order, so checking entries 0 and 2 of enquete, vote,
			// notice gives "enquete,notice"; checking none stores an empty string.
			for (int i = 0; i < entryValues.length; i++) {
				if (checkedItems[i]) {
					if (value.length() > 0) {
						value.append(",");
					}
					value.append(entryValues[i]);
				}
			}
			// 保存前交给变更监听（Setting据此重设闹钟）
			if (callChangeListener(value.toString())) {
				setValue(value.toString());
			}
		}
	}
}
