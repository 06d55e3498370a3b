package app.auth;

/**
 * Adds no members. Subclasses act as the options types for Api.
 */
public abstract class AuthApiBase implements com.google.android.gms.common.api.Api.ApiOptions
{

}
