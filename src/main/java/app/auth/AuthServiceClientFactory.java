/*
 * Builds the auth service client for the PROXY_API descriptor declared in AuthConstants.
 */
package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

final class AuthServiceClientFactory extends Api.AbstractClientBuilder
{

	/**
	 * Takes the internal callback and listener types, unlike the other two factories.
	 */
	@Override
	public final Api.Client buildClient(Context context, Looper looper, ClientSettings clientSettings, Object obj, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener)
	{
		// The options argument obj is ignored and null is passed in its place, so options given
		// for this Api never reach the client.
		return new com.google.android.gms.internal.auth.zzbe(context, looper, clientSettings, null, connectionCallbacks, connectionFailedListener);
	}
	
}
