/*
 * Stand-in for FirebaseUI Auth, which needs the Firebase Auth that no registry here serves;
 * sign-in is not rebuilt. The intent it builds names the sign-in screen.
 */
package com.firebase.ui.auth;

import android.content.Intent;

import java.util.List;

public class AuthUI {
    public static final String SIGN_IN = "com.firebase.ui.auth.SIGN_IN";
    private static final AuthUI instance = new AuthUI();

    public static AuthUI getInstance() {
        return instance;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public static class SignInIntentBuilder {
        private final Intent intent = new Intent(SIGN_IN);

        /**
         * The providers are ignored here, whereas FirebaseUI offers only the providers listed.
         */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> providers) {
            return this;
        }

        public SignInIntentBuilder setIsSmartLockEnabled(boolean enabled) {
            return this;
        }

        public SignInIntentBuilder setTosAndPrivacyPolicyUrls(String tos, String privacy) {
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    public static class IdpConfig {

        static class Builder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }

        public static class EmailBuilder extends Builder {
        }

        public static class PhoneBuilder extends Builder {
        }

        public static class GoogleBuilder extends Builder {
        }

        public static class TwitterBuilder extends Builder {
        }
    }
}
