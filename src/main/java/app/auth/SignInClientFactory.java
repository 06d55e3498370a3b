package app.auth;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import clientconfig.ClientSettings;
import signin.SignInClient;

final class SignInClientFactory extends api.ApiSpec.ClientBuilder
{

	/**
	 * Builds a SignInClient from the sign-in options passed as obj.
	 */
	@Override
	public final api.ApiSpec.Client buildClient(Context context, Looper looper, ClientSettings signonclientoptions, Object obj, api.ApiClient.ConnectionCallbacks connectionCallbacks, api.ApiClient.ConnectionFailedListener connectionFailedListener)
	{
		// obj must be a GoogleSignInOptions or null. Any other type throws ClassCastException.
		GoogleSignInOptions googlesignoptions = (GoogleSignInOptions)obj;
		return new SignInClient(context, looper, signonclientoptions, googlesignoptions, connectionCallbacks, connectionFailedListener);
	}
	
}
