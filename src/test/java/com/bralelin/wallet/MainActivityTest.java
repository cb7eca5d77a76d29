/*
 * Checks the app's startup as the launcher runs it: SecureWallet is on the bridge, and a
 * credential prompt titled "BraleLin" accepts a strong biometric or the device credential.
 * Confirming the prompt keeps the activity open, while the cancel or lockout error finishes it. If
 * the device reports that no credential can authenticate, no prompt is shown and the app stays
 * open. Each check idles the main looper after starting, because the prompt appears and its
 * answers take effect only then.
 */
package com.bralelin.wallet;

import static android.hardware.biometrics.BiometricManager.Authenticators.BIOMETRIC_STRONG;
import static android.hardware.biometrics.BiometricManager.Authenticators.DEVICE_CREDENTIAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithSecureWalletOnItsBridge() throws Exception {
        MainActivity activity = AppHost.start();
        // The bridge has SecureWallet registered once start returns.
        assertNotNull(activity.getBridge().getPlugin("SecureWallet"));
    }

    @Test
    public void credentialPromptAtStartClosesTheAppUnlessConfirmed() throws Exception {
        MainActivity confirmed = AppHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        assertEquals("BraleLin", prompt.getTitle());
        // The mask shows the prompt allows either a strong biometric or the device credential.
        assertEquals(BIOMETRIC_STRONG | DEVICE_CREDENTIAL, prompt.getAllowedAuthenticators());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirmed.isFinishing());

        // Each error code gets its own fresh launch, and either error must finish the activity.
        for (int error : new int[] {BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT}) {
            MainActivity unconfirmed = AppHost.start();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(error, "Error " + error);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("error " + error, unconfirmed.isFinishing());
        }
    }

    @Test
    public void noPromptWhenNoCredentialIsAvailable() throws Exception {
        // Making the biometric shadow report that authentication is impossible before start covers
        // a device with no enrolled credential.
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(false);
        MainActivity activity = AppHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        // No prompt is shown in this case, and the activity still does not finish.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(activity.isFinishing());
    }
}
