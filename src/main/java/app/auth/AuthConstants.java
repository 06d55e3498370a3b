package app.auth;

public abstract class AuthConstants
{

	public static final api.ApiSpec.ClientKey CLIENT_KEY = new api.ApiSpec.ClientKey();
	private static final api.ApiSpec.ClientBuilder CLIENT_BUILDER = new AuthServiceClientFactory();
	/**
	 * CLIENT_BUILDER and CLIENT_KEY must be declared above this line, because static fields
	 * initialise in declaration order.
	 */
	public static final api.ApiSpec PROXY_API = new api.ApiSpec("Auth.PROXY_API", CLIENT_BUILDER, CLIENT_KEY);
	public static final proxy.ProxyService AUTH_UTIL_API = new com.google.android.gms.internal.auth.f_2();
	
}
