// Stand-in for the credentials client of Google Play services' auth API (its served class sits in a package,
// com.google.android.gms.internal.auth-api, that Java source cannot name): only the constructor that
// app.auth.ProxyClientFactory calls, plus what GmsClient needs to bind the credentials service.
package credentials;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public class CredentialsClient extends GmsClient<IInterface> {

    // Service id, descriptor and start action of the Play services credentials service.
    private static final int SERVICE_ID = 68;
    private static final String DESCRIPTOR =
            "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    private static final String START_ACTION = "com.google.android.gms.auth.api.credentials.service.START";

    private final Auth.AuthCredentialsOptions options;

    public CredentialsClient(Context context, Looper looper, ClientSettings clientSettings,
            Auth.AuthCredentialsOptions options, GoogleApiClient.ConnectionCallbacks connectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, SERVICE_ID, clientSettings, connectionCallbacks, connectionFailedListener);
        this.options = options;
    }

    // The options travel to the service with the connection request.
    @Override
    protected Bundle getGetServiceRequestExtraArgs() {
        return options == null ? new Bundle() : options.zba();
    }

    @Override
    protected String getServiceDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    protected String getStartServiceAction() {
        return START_ACTION;
    }

    @Override
    protected IInterface createServiceInterface(IBinder binder) {
        return binder == null ? null : () -> binder;
    }
}
