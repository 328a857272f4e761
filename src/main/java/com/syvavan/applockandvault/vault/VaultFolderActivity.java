/*
 * Hosts one VaultFolderFragment that lists a folder's photos or videos, passing the folder name
 * and type from the launching intent as fragment arguments. On a fresh start the fragment is
 * added; after recreation the existing one is looked up, so permission grants reach the fragment
 * on screen.
 */
package com.syvavan.applockandvault.vault;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentTransaction;

import com.syvavan.applockandvault.BaseAdActivity;
import com.syvavan.applockandvault.R;

public class VaultFolderActivity extends BaseAdActivity {
    private VaultFolderFragment fragment;


    @Override
    protected void onPermissionGranted(String permission) {
        if (fragment != null) {
            fragment.reloadItems();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 123 triggers the fullscreen ad.
        if (requestCode == 123) {
            showFullscreenAd(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vault_folder);
        String folder = getIntent().getStringExtra("folder");
        int type = getIntent().getIntExtra("type", 0);
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            fragment = new VaultFolderFragment();
            Bundle args = new Bundle();
            args.putInt("type", type);
            args.putString("folder", folder);
            fragment.setArguments(args);
            transaction.replace(R.id.fragment, fragment);
            transaction.commit();
        } else {
            // Looking up the restored fragment avoids placing a second copy over it.
            fragment = (VaultFolderFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        }
        // The title is the folder name when given, otherwise a default chosen by type, 0 meaning
        // photos.
        if (!TextUtils.isEmpty(folder)) {
            setTitle(folder);
        } else if (type == 0) {
            setTitle("My Photos");
        } else {
            setTitle("My Videos");
        }

        // Without storage permission the activity closes right away.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            finish();
        }
    }
}
