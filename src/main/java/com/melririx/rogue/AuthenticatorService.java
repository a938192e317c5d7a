/*
 * Hands the system the binder of a fresh Authenticator, created for this service on each bind;
 * account calls then arrive through that binder.
 */
package com.melririx.rogue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service that the system binds to reach the account authenticator.
 */
public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return new Authenticator(this).getIBinder();
    }
}
