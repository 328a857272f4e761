package com.syvavan.applockandvault.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import com.syvavan.applockandvault.R;

/**
 * A grid cell of the vault: the thumbnail (R.id.image), the duration of a video (R.id.tvDuration)
 * and, in choice mode, a check box telling whether the cell is selected.
 */
public class VaultItemView extends FrameLayout {
    private CheckBox checkBox;

    public VaultItemView(Context context) {
        super(context);
        // Attaches the layout to this view, which must happen before the check box lookup below.
        LayoutInflater.from(context).inflate(R.layout.vault_item, this, true);
        checkBox = findViewById(R.id.checkBox);
    }

    public void setChoiceMode(boolean choiceMode) {
        // GONE rather than INVISIBLE, so outside choice mode the box takes no space.
        checkBox.setVisibility(choiceMode ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    public boolean isChecked() {
        // Reads the box itself, so the state holds even while the box is hidden.
        return checkBox.isChecked();
    }
}
