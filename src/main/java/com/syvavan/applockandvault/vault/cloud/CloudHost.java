package com.syvavan.applockandvault.vault.cloud;

import com.google.api.client.http.HttpRequestInitializer;

/**
 * The activity hosting GoogleDriveUploadFragment: picks the Google account and gives the Drive
 * credential of the chosen account.
 */
public interface CloudHost {

    void chooseAccount();

    /**
     * Used to build the Drive client that signs each request.
     */
    HttpRequestInitializer getCredential();
}
