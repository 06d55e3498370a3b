package app.auth;

import android.content.Context;
import android.os.Looper;

import apiinternal.InternalConnectionCallbacks;
import apiinternal.InternalConnectionFailedListener;
import clientconfig.ClientSettings;

final class AuthServiceClientFactory extends api.ApiSpec.ClientBuilder
{

	/**
	 * Takes the internal callback and listener types, unlike the buildClient factories.
	 */
	@Override
	public final api.ApiSpec.Client createClient(Context context, Looper looper, ClientSettings signonclientoptions, Object obj, InternalConnectionCallbacks connectionCallbacks, InternalConnectionFailedListener connectionFailedListener)
	{
		android.support.v4.media.session.b_2.a(obj);
		// The options object is not passed on. The client always receives null in its place.
		return new com.google.android.gms.internal.auth.d_2(context, looper, signonclientoptions, null, connectionCallbacks, connectionFailedListener);
	}
	
}
