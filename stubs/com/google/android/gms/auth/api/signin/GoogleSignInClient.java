// Stand-in for Google Sign-In, which no registry here serves: only the type that Main names.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInClient {
}
