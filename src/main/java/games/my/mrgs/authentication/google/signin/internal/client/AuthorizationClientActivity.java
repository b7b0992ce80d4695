/*
 * startActivity stores the PendingIntent and the callback in static fields and launches this
 * activity. onCreate takes the intent, clears its field and starts it for a result;
 * onActivityResult reads the access token from the returned data and passes it to deliver. deliver
 * clears the callback before invoking it and then finishes the activity, so each stored callback
 * fires at most once. A second startActivity before the first completes overwrites both fields, so
 * only the latest callback is kept.
 */
package games.my.mrgs.authentication.google.signin.internal.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.utils.OnResultCallback;

/**
 * Shows Google's consent screen from the authorization PendingIntent and hands the granted access
 * token, or an error, to the callback; then finishes. The PendingIntent and callback are not
 * parcelable, so they wait in static fields for the one pending authorization.
 */
public class AuthorizationClientActivity extends Activity {

    private static final int REQUEST_CODE_AUTHORIZE = 9001;

    @Nullable
    private static PendingIntent pendingIntent;
    @Nullable
    private static OnResultCallback<String, MRGSError> callback;

    public static void startActivity(Activity activity, PendingIntent pendingIntent, OnResultCallback<String, MRGSError> callback) {
        AuthorizationClientActivity.pendingIntent = pendingIntent;
        AuthorizationClientActivity.callback = callback;
        activity.startActivity(new Intent(activity, AuthorizationClientActivity.class));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity recreated from saved state skips the launch, because the intent was already
        // consumed and the result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        PendingIntent intent = pendingIntent;
        // Cleared before use, so a later onCreate cannot launch the same intent a second time.
        pendingIntent = null;
        if (intent == null) {
            deliver(null, AuthErrors.apiError("GoogleAuthorizationClient pendingIntent is null."));
            return;
        }
        try {
            // Starts with no fill-in intent and no flags; the result comes back with
            // REQUEST_CODE_AUTHORIZE.
            startIntentSenderForResult(intent.getIntentSender(), REQUEST_CODE_AUTHORIZE, null, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            MRGSLog.error("GoogleAuthorizationClient couldn't start authorization, cause: ", e);
            deliver(null, AuthErrors.apiError(e.toString()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are ignored, and the activity stays open.
        if (requestCode != REQUEST_CODE_AUTHORIZE) {
            return;
        }
        try {
            // Any exception thrown while reading the result becomes an API error carrying the
            // exception text.
            AuthorizationResult result = Identity.getAuthorizationClient(this).getAuthorizationResultFromIntent(data);
            String token = result.getAccessToken();
            // A result without a token counts as a failure, so success always carries a non-empty
            // string.
            if (token == null || token.isEmpty()) {
                deliver(null, AuthErrors.apiError("GoogleAuthorizationClient access token is empty."));
            } else {
                deliver(token, null);
            }
        } catch (Exception e) {
            deliver(null, AuthErrors.apiError(e.toString()));
        }
    }

    private void deliver(@Nullable String token, @Nullable MRGSError error) {
        // The callback is read and cleared before it is called, so a repeated deliver cannot fire
        // it twice.
        OnResultCallback<String, MRGSError> cb = callback;
        callback = null;
        if (cb != null) {
            if (error == null) {
                cb.onSuccess(token);
            } else {
                cb.onFailure(error);
            }
        }
        // Finishes even when no callback was waiting.
        finish();
    }
}
