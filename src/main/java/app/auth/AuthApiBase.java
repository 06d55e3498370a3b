package app.auth;

/**
 * Adds no members. Subclasses act as the options types for ApiSpec.
 */
public abstract class AuthApiBase implements api.ApiSpec.Options
{

}
