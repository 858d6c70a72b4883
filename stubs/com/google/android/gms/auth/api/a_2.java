// Stand-in for Google Play services' Auth: f = GOOGLE_SIGN_IN_API, k = GoogleSignInApi with
// k.a(client) = getSignInIntent and k.a(Intent) = getSignInResultFromIntent.
// The sign-in screen is the system account chooser; the e-mail is the account name it returns.
package com.google.android.gms.auth.api;

import android.accounts.AccountManager;
import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.c;

public final class a_2 {
    public static final Api f = new Api("Auth.GOOGLE_SIGN_IN_API");
    public static final SignInApi k = new SignInApi();

    public static final class SignInApi {
        @SuppressWarnings("deprecation")
        public Intent a(c client) {
            return AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"},
                    false, null, null, null, null);
        }

        public SignInResult a(Intent data) {
            String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            return new SignInResult(email == null ? null : new SignInAccount(email));
        }
    }

    /** GoogleSignInResult: a() = getSignInAccount (null when no account came back). */
    public static final class SignInResult {
        private final SignInAccount account;

        SignInResult(SignInAccount account) {
            this.account = account;
        }

        public SignInAccount a() {
            return account;
        }
    }

    /** GoogleSignInAccount: c() = getEmail. */
    public static final class SignInAccount {
        private final String email;

        SignInAccount(String email) {
            this.email = email;
        }

        public String c() {
            return email;
        }
    }
}
