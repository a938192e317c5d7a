/*
 * Stub account authenticator that only satisfies the AbstractAccountAuthenticator contract for the
 * Android account framework. addAccount and confirmCredentials return null, and the other five
 * operations throw UnsupportedOperationException, so it never produces credentials, tokens or
 * feature answers.
 */
package com.melririx.rogue;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

public class Authenticator extends AbstractAccountAuthenticator {
    // Simple constructor
    public Authenticator(Context context) {
        super(context);
    }
    //The following methods are for additional services, which are not supported.
    //They are left empty or throw UnsupportedOperationExceptions.
    @Override
    public Bundle editProperties(AccountAuthenticatorResponse r, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse r, String s, String s2, String[] strings,
                             Bundle bundle) {
        // Returns null rather than throwing, so an add-account request doesn't end in an exception
        // here.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse r, Account account,
                                     Bundle bundle) {
        // Like addAccount, returns null instead of throwing.
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse r, Account account, String s,
                               Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse r, Account account,
                                    String s, Bundle bundle) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse r, Account account, String[] strings) {
        throw new UnsupportedOperationException();
    }


}
