package com.syvavan.applockandvault.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;

import com.syvavan.applockandvault.R;

/**
 * A grid cell of the vault: the thumbnail (R.id.image), the duration of a video (R.id.tvDuration)
 * and, in choice mode, a check box telling whether the cell is selected.
 */
public class VaultItemView extends FrameLayout implements Checkable {
    private CheckBox checkBox;
    private boolean checked;

    public VaultItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.vault_item, this, true);
        checkBox = findViewById(R.id.checkBox);
    }

    public void setChoiceMode(boolean choiceMode) {
        checkBox.setVisibility(choiceMode ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
        checkBox.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
