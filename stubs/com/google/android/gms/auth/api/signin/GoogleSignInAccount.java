// Stand-in for Google Sign-In's account: the game reads nothing from it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
}
