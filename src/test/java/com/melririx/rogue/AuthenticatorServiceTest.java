/*
 * Checks that the manifest exposes AuthenticatorService for the authenticator intent, with the
 * authenticator XML as its metadata. It then binds the service and calls each
 * IAccountAuthenticator method through the binder interface. The response stub records results and
 * error codes in answers in call order, so the final list shows which calls answered and how.
 */
package com.melririx.rogue;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.melririx.backgammon_thd_free.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The system binds the authenticator's service and calls it through the binder. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {
    /**
     * Holds a Bundle for each onResult and an Integer code for each onError, in arrival order.
     */
    private final List<Object> answers = new ArrayList<Object>();

    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        public void onResult(Bundle value) { answers.add(value); }
        public void onRequestContinued() {}
        public void onError(int errorCode, String errorMessage) { answers.add(errorCode); }
    };

    @Test
    public void boundAuthenticatorAnswersNullOrUnsupported() throws Exception {
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
        // GET_META_DATA is needed so that serviceInfo.metaData is filled in for the check below.
        List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA);
        assertEquals(AuthenticatorService.class.getName(), services.get(0).serviceInfo.name);
        assertEquals(R.xml.authenticator, services.get(0).serviceInfo.metaData.getInt(AccountManager.AUTHENTICATOR_META_DATA_NAME));
        // Granted so that the calls pass the ACCOUNT_MANAGER permission check made on the
        // authenticator's binder side.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);

        // asInterface on a local binder returns the stub itself, so each call below runs
        // synchronously on this thread.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));

        // Through the binder, addAccount's null reaches the caller as "null bundle returned", and
        // confirmCredentials' null as no answer at all.
        Account account = new Account("player", "com.melririx.backgammon_thd_free");
        authenticator.addAccount(response, "type", null, null, new Bundle());
        authenticator.confirmCredentials(response, account, new Bundle());
        authenticator.editProperties(response, "type");
        authenticator.getAuthToken(response, account, "token", new Bundle());
        authenticator.getAuthTokenLabel(response, "token");
        authenticator.updateCredentials(response, account, "token", new Bundle());
        authenticator.hasFeatures(response, account, new String[0]);
        int unsupported = AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION;
        // Seven calls give six answers because confirmCredentials adds none; each of the last five
        // calls, editProperties through hasFeatures, yields the unsupported-operation code.
        assertEquals(Arrays.<Object>asList(AccountManager.ERROR_CODE_INVALID_RESPONSE,
                unsupported, unsupported, unsupported, unsupported, unsupported), answers);
    }
}
