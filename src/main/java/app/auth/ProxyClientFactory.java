package app.auth;

import android.content.Context;
import android.os.Looper;

import clientconfig.ClientSettings;
import credentials.CredentialsClient;

final class ProxyClientFactory extends api.ApiSpec.ClientBuilder
{

	/**
	 * Builds a CredentialsClient from the generic options argument.
	 */
	@Override
	public final api.ApiSpec.Client buildClient(Context context, Looper looper, ClientSettings signonclientoptions, Object obj, api.ApiClient.ConnectionCallbacks connectionCallbacks, api.ApiClient.ConnectionFailedListener connectionFailedListener)
	{
		// obj must be an AuthApis.CredentialsOptions or null. Any other type throws
		// ClassCastException.
		AuthApis.CredentialsOptions credentialsOptions = (AuthApis.CredentialsOptions)obj;
		return new CredentialsClient(context, looper, signonclientoptions, credentialsOptions, connectionCallbacks, connectionFailedListener);
	}
	
}
