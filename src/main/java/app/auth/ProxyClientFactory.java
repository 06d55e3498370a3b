/*
 * Builds a CredentialsClient for an Api whose options type is Auth.AuthCredentialsOptions.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import credentials.CredentialsClient;

final class ProxyClientFactory extends Api.AbstractClientBuilder
{

	@Override
	public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, GoogleApiClient.ConnectionCallbacks connectionCallbacks, GoogleApiClient.OnConnectionFailedListener connectionFailedListener)
	{
		// obj must be an Auth.AuthCredentialsOptions or null. Any other type throws
		// ClassCastException.
		Auth.AuthCredentialsOptions credentialsOptions = (Auth.AuthCredentialsOptions)obj;
		// Context, looper, settings and both callbacks pass straight through, and a null options
		// object reaches the client as null.
		return new CredentialsClient(context, looper, clientSettings, credentialsOptions, connectionCallbacks, connectionFailedListener);
	}
	
}
