/*
 * Forwards a Google API client's successful connection to the given SettingsActivity by calling
 * onApiClientConnected; a suspended connection is ignored.
 */
package com.vallerio.instant;

import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

class SettingsConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks  {
	final SettingsActivity activity;

	SettingsConnectionCallbacks(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnected(Bundle bundle) {
		activity.onApiClientConnected();
	}
}
