/*
 * Registers the secure wallet plugin with the Capacitor bridge, then puts the system
 * authentication prompt in front of the app on each activity creation. The check picks the first
 * authenticator set the device supports and shows the prompt for it. An authentication error
 * finishes the activity, while success or a failed attempt leaves it open.
 */
package com.bralelin.wallet;

import android.os.Bundle;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.bralelin.securewallet.SecureWalletPlugin;
import com.getcapacitor.BridgeActivity;

import java.util.concurrent.Executor;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, because the bridge that loads them is
        // built there.
        registerPlugin(SecureWalletPlugin.class);
        super.onCreate(savedInstanceState);
        
        // Показываем биометрическое приглашение для входа
        checkBiometricAndShow();
    }
    
    private void checkBiometricAndShow() {
        BiometricManager biometricManager = BiometricManager.from(this);
        
        // Проверяем доступность аутентификации в следующем порядке:
        // 1. BIOMETRIC_STRONG | DEVICE_CREDENTIAL (Class 3 + пароль устройства)
        // 2. BIOMETRIC_WEAK | DEVICE_CREDENTIAL (Class 2 + пароль устройства)
        // 3. DEVICE_CREDENTIAL (только пароль устройства)
        int[] authOptions = {
            BiometricManager.Authenticators.BIOMETRIC_STRONG | 
            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            BiometricManager.Authenticators.BIOMETRIC_WEAK | 
            BiometricManager.Authenticators.DEVICE_CREDENTIAL,
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        };
        
        // Options are tried strongest first. For example, on a device with only a Class 2 face
        // unlock, the first check fails and the second succeeds, so the prompt allows weak
        // biometrics or the device credential. If no option reports BIOMETRIC_SUCCESS, no prompt
        // is shown and the activity stays open.
        for (int authType : authOptions) {
            if (biometricManager.canAuthenticate(authType) == BiometricManager.BIOMETRIC_SUCCESS) {
                showBiometricPrompt(authType);
                return; // Показываем с первым доступным типом
            }
        }
    }
    
    private void showBiometricPrompt(int authType) {
        // The main executor runs the callbacks on the UI thread, where finish() is called.
        Executor executor = ContextCompat.getMainExecutor(this);
        
        BiometricPrompt biometricPrompt = new BiometricPrompt(this, executor,
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        // Вход не подтверждён (отмена, блокировка, тайм-аут) - закрываем приложение
                        finish();
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // Биометрия пройдена - приложение готово к работе
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        // Попытка не удалась - приглашение остаётся открытым
                    }
                });

        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("BraleLin")
                .setSubtitle("Подтвердите личность для входа")
                .setAllowedAuthenticators(authType)
                .build();
        // The call returns at once, so the bridge keeps loading behind the prompt until a callback
        // fires.
        biometricPrompt.authenticate(promptInfo);
    }
}
