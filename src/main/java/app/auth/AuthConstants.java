/*
 * Defines the shared client key and builder that together form the Auth.PROXY_API descriptor, plus
 * a ProxyApi instance exposed alongside it.
 */
package app.auth;

import com.google.android.gms.auth.api.proxy.ProxyApi;
import com.google.android.gms.common.api.Api;

public abstract class AuthConstants
{

	public static final Api.ClientKey CLIENT_KEY = new Api.ClientKey();
	private static final Api.AbstractClientBuilder CLIENT_BUILDER = new AuthServiceClientFactory();
	public static final Api PROXY_API = new Api("Auth.PROXY_API", CLIENT_BUILDER, CLIENT_KEY);
	public static final ProxyApi AUTH_UTIL_API = new com.google.android.gms.internal.auth.zzbt();
	
}
