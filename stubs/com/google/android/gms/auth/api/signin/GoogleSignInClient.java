// Stand-in for Google Sign-In's client: see GoogleSignIn.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    public Task<GoogleSignInAccount> silentSignIn() {
        if (GoogleSignIn.sAccount == null) {
            return new Task<>(null, new ApiException(4, "Sign-in required"));
        }
        return new Task<>(GoogleSignIn.sAccount, null);
    }

    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }

    /**
     * Sign-out here ends at once; the real client finishes it asynchronously.
     */
    public Task<Void> signOut() {
        GoogleSignIn.sAccount = null;
        return new Task<>(null, null);
    }
}
