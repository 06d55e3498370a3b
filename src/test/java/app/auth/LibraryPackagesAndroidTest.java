/*
 * Runs three library-like packages under Robolectric, much as the app would call them.
 * ComponentRegistrarProcessor is checked through ShadowTrace's open sections, MaterialCheckBox
 * through its tint under a Material theme, and the auth client factories through the clients they
 * build. The tests share only the application context.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.core.widget.CompoundButtonCompat;

import checkbox.MaterialCheckBox;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.material.R;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** L5-L7: the Android library-like packages, called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPackagesAndroidTest {

    /**
     * The Robolectric application context, used to build the Google API client settings and
     * clients.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** L5: a named component's factory runs inside a trace section of its name; an unnamed one does not. */
    @Test
    public void registrarProcessorTracesNamedFactories() {
        // Each factory records the innermost open trace section at the moment it runs.
        // String.valueOf turns a null peek, meaning no open section, into the text "null".
        List<String> sections = new ArrayList<>();
        ComponentRegistrar registrar = () -> Arrays.asList(
                Component.builder(String.class).name("rates")
                        .factory(c -> { sections.add(String.valueOf(ShadowTrace.getCurrentSections().peekLast())); return "r"; })
                        .build(),
                Component.builder(Integer.class)
                        .factory(c -> { sections.add(String.valueOf(ShadowTrace.getCurrentSections().peekLast())); return 1; })
                        .build());

        // The assertions below read the processed list in the registrar's order: index 0 is the
        // named component and index 1 the unnamed one.
        List<Component<?>> components = new app.components.ComponentRegistrarProcessor().processRegistrar(registrar);
        assertEquals("r", components.get(0).getFactory().create(null));
        assertEquals(1, components.get(1).getFactory().create(null));
        // The order of entries follows the order in which the two factories were called above.
        assertEquals(Arrays.asList("rates", "null"), sections);
        // An empty stack after both calls means that every section opened around a factory was
        // also closed.
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
    }

    /** L6: under a Material theme the check box takes its tint from the theme's colours once attached. */
    @Test
    public void materialCheckBoxTintsFromTheme() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Wrapping the plain Activity gives the box a MaterialComponents theme to resolve its
        // attributes from.
        Context themed = new ContextThemeWrapper(activity, R.style.Theme_MaterialComponents_Light);
        MaterialCheckBox box = new MaterialCheckBox(themed, Robolectric.buildAttributeSet().build());
        // The tint is read only after setContentView has attached the box to the activity.
        activity.setContentView(box);

        TypedValue activated = new TypedValue();
        // With resolveRefs set to true, activated.data ends up holding the final colour int, not a
        // reference.
        themed.getTheme().resolveAttribute(R.attr.colorControlActivated, activated, true);
        int checked = CompoundButtonCompat.getButtonTintList(box).getColorForState(
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        assertEquals(activated.data, checked);
    }

    /** L7: a GoogleApiClient built with PROXY_API gets its proxy client; the two other factories build theirs. */
    @Test
    public void authFactoriesBuildTheirClients() {
        // One default settings object is passed to both factory calls below.
        ClientSettings settings = ClientSettings.createDefault(context);
        GoogleApiClient.ConnectionCallbacks callbacks = new GoogleApiClient.ConnectionCallbacks() {
            @Override public void onConnected(Bundle bundle) { }
            @Override public void onConnectionSuspended(int cause) { }
        };
        // The callbacks and the listener do nothing, since nothing here ever connects.
        GoogleApiClient.OnConnectionFailedListener failed = result -> { };
        Looper looper = Looper.getMainLooper();

        // build() alone does not connect. getClient with CLIENT_KEY fetches the client that
        // PROXY_API supplied.
        GoogleApiClient apiClient = new GoogleApiClient.Builder(context).addApi(AuthConstants.PROXY_API).build();
        assertTrue(apiClient.hasApi(AuthConstants.PROXY_API));
        Api.Client proxy = apiClient.getClient(AuthConstants.CLIENT_KEY);
        // The proxy factory receives null options; the sign-in factory receives
        // GoogleSignInOptions.DEFAULT_SIGN_IN.
        Api.Client credentials = new ProxyClientFactory()
                .buildClient(context, looper, settings, null, callbacks, failed);
        Api.Client signIn = new SignInClientFactory()
                .buildClient(context, looper, settings, GoogleSignInOptions.DEFAULT_SIGN_IN, callbacks, failed);

        for (Api.Client client : Arrays.asList(proxy, credentials, signIn)) {
            // None of the three clients is connected, because connect is never called on any of
            // them.
            assertFalse(client.isConnected());
        }
        // Only the sign-in client is checked for a sign-in capability and an intent.
        assertTrue(signIn.providesSignIn());
        assertNotNull(signIn.getSignInIntent());
    }
}
