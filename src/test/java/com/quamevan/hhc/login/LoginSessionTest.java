/*
 * Checks LoginSession's token storage. A saved token must sit in the hhc_login preferences in
 * sealed form and come back as plain text through getToken. A login reply without a token must
 * store nothing.
 */
package com.quamevan.hhc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidhost.AndroidKeyStoreStandIn;
import com.quamevan.hhc.HhcApp;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginSessionTest {

    @Before
    public void keystore() {
        // Runs before each test so the keystore key used for sealing is in place.
        AndroidKeyStoreStandIn.install();
    }

    @Test
    public void tokenIsStoredSealedAndReadBack() throws Exception {
        LoginSession.saveLogin(new JSONObject().put("token", "tok-123").put("phone", "13800000000"));

        // Read straight from the preferences to see the stored form, not the value getToken gives
        // back.
        String stored = HhcApp.getInstance().getSharedPreferences("hhc_login", Context.MODE_PRIVATE)
                .getString("token", "");
        // Sealed by the keystore key, not the plain-text fallback.
        assertFalse(stored.isEmpty() || stored.contains("tok-123") || stored.startsWith("plain:"));
        assertEquals("tok-123", LoginSession.getToken());
    }

    @Test
    public void loginWithoutTokenWritesNothing() throws Exception {
        LoginSession.saveLogin(new JSONObject().put("phone", "13800000000"));
        assertNull(LoginSession.getToken());
        // The phone in the same reply is not kept either, so the empty string shows nothing was
        // written.
        assertEquals("", LoginSession.getPhone());
    }
}
