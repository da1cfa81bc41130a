/*
 * Stand-in for FirebaseUI Auth's result contract (see AuthUI): RESULT_OK when the FirebaseAuth
 * stand-in holds a user, else RESULT_CANCELED with no response, as after the back button.
 */
package com.firebase.ui.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;
import com.google.firebase.auth.FirebaseAuth;

public class FirebaseAuthUIActivityResultContract extends ActivityResultContract<Intent, FirebaseAuthUIAuthenticationResult> {
    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public FirebaseAuthUIAuthenticationResult parseResult(int resultCode, Intent intent) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            return new FirebaseAuthUIAuthenticationResult(Activity.RESULT_OK, new IdpResponse(null));
        }
        return new FirebaseAuthUIAuthenticationResult(Activity.RESULT_CANCELED, null);
    }
}
