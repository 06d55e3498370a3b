/*
 * Builds a zbe client for an Api whose options type is GoogleSignInOptions.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.auth.api.signin.internal.zbe;

final class SignInClientFactory extends Api.AbstractClientBuilder
{

	@Override
	public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
	{
		// A null obj passes the cast and reaches the client as null, while any other type throws
		// ClassCastException here.
		GoogleSignInOptions signInOptions = (GoogleSignInOptions)obj;
		return new zbe(context, looper, clientSettings, signInOptions, connectionCallbacks, connectionFailedListener);
	}
	
}
