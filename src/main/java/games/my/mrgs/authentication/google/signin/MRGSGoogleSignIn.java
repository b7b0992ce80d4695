/*
 * Entry point for Google sign-in, a lazily created singleton backed by
 * GoogleAuthorizationClientImpl. Double-checked locking on the class, together with the volatile
 * field, creates exactly one instance across threads and makes readers see it fully built.
 */
package games.my.mrgs.authentication.google.signin;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.google.signin.internal.client.GoogleAuthorizationClientImpl;

/**
 * Google sign-in through the Play services authorization API.
 */
public abstract class MRGSGoogleSignIn implements MRGSAuthentication {

    private static volatile MRGSGoogleSignIn instance;

    @NonNull
    public static MRGSGoogleSignIn getInstance() {
        if (instance == null) {
            synchronized (MRGSGoogleSignIn.class) {
                if (instance == null) {
                    instance = new GoogleAuthorizationClientImpl();
                }
            }
        }
        return instance;
    }
}
