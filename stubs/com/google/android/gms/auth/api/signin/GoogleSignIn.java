// Stand-in for Google Sign-In, which no registry here serves. The account that an interactive
// sign-in gave is kept for this process: silent sign-ins succeed with it until a sign-out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    static GoogleSignInAccount sAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The result data of the sign-in intent signs in; none (a cancelled sign-in) fails. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !ACTION_SIGN_IN.equals(data.getAction())) {
            return new Task<>(null, new ApiException(12501, "Sign-in was cancelled"));
        }
        sAccount = new GoogleSignInAccount();
        return new Task<>(sAccount, null);
    }
}
