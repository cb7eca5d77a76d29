/*
 * Keeps Ethereum private keys for a Capacitor JS layer, encrypted under per-wallet AES-256-GCM
 * keys held in the Android Keystore, and signs EIP-1559 transactions and EIP-712 data with them.
 * Creating or importing a wallet derives a key from a BIP-39 mnemonic, makes sure a Keystore key
 * exists for the wallet id, and then writes the ciphertext and IV to shared preferences as
 * "<walletId>_enc" and "<walletId>_iv". Every read goes through loadPrivateKey, which decrypts
 * with the same Keystore alias, so the two prefs entries and the Keystore entry for an id must
 * stay in step. The signing calls first show a device-credential prompt and only after it succeeds
 * start a thread that decrypts the key, signs and resolves the call.
 */
package com.bralelin.securewallet

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import android.util.Log
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

@CapacitorPlugin(name = "SecureWallet")
class SecureWalletPlugin : Plugin() {

    /**
     * The prefs file name and the Keystore alias prefix are shared by creation, loading and
     * deletion, so changing either orphans wallets that are already stored.
     */
    companion object {
        private const val TAG = "SecureWallet"
        private const val PREFS_NAME = "av45_secure_wallet"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEYSTORE_ALIAS_PREFIX = "AV45_WALLET_"
        private const val AES_MODE = "AES/GCM/NoPadding"
        /**
         * Decryption passes this 128-bit tag length in its GCMParameterSpec, and it must match the
         * tag length of the stored ciphertext.
         */
        private const val GCM_TAG_LENGTH = 128
        // Ethereum BIP-44 derivation path: m/44'/60'/0'/0/0
        private const val ETH_DERIVATION = "m/44'/60'/0'/0/0"
    }

    // -------------------------------------------------------------------------
    // Public JS-callable methods
    // -------------------------------------------------------------------------

    /**
     * createWallet — { walletId, wordCount? }
     * Generates a new mnemonic + private key, stores the private key encrypted
     * with an Android Keystore key (AES-256-GCM), returns { address, mnemonic }.
     * SECURITY NOTE: The mnemonic is returned ONCE to JS for the user to
     * back up. It is NOT kept by the plugin after this call returns.
     */
    @PluginMethod
    fun createWallet(call: PluginCall) {
        // A missing walletId falls back to "main", so the !! cannot fail on an absent key.
        val walletId = call.getString("walletId", "main")!!
        try {
            val wordCount = call.getInt("wordCount") ?: 12
            // A value of 24 selects 32 bytes of entropy (24 words), and any other value selects 16
            // bytes (12 words), so wordCount 18 still yields 12 words.
            val entropyBytes = if (wordCount == 24) 32 else 16
            val initialEntropy = ByteArray(entropyBytes)
            SecureRandom().nextBytes(initialEntropy)
            val mnemonic = MnemonicUtils.generateMnemonic(initialEntropy)

            // Derive key using BIP-32/BIP-44 path m/44'/60'/0'/0/0
            val seed = MnemonicUtils.generateSeed(mnemonic, "")
            // The seed above uses an empty BIP-39 passphrase, so the same phrase imported
            // elsewhere without a passphrase gives the same master key.
            val masterKeypair = Bip32ECKeyPair.generateKeyPair(seed)
            // The first three indices are OR'd with HARDENED_BIT and the last two are left plain,
            // which matches the ETH_DERIVATION path string.
            val path = intArrayOf(44 or Bip32ECKeyPair.HARDENED_BIT, 60 or Bip32ECKeyPair.HARDENED_BIT, 0 or Bip32ECKeyPair.HARDENED_BIT, 0, 0)
            val childKeypair = Bip32ECKeyPair.deriveKeyPair(masterKeypair, path)
            // The key is padded to 64 hex characters, so a key whose top byte is zero still
            // encodes as a full 32 bytes.
            val privateKeyHex = Numeric.toHexStringNoPrefixZeroPadded(childKeypair.privateKey, 64)

            // The Keystore key has to exist before encryptAndSave, because getKeystoreKey casts
            // the entry and throws when the alias is absent; an existing id reuses its key and its
            // stored ciphertext is overwritten.
            ensureKeystoreKey(walletId)
            encryptAndSave(walletId, privateKeyHex)

            // The address comes from the same hex string, with the 0x prefix added.
            val credentials = Credentials.create("0x$privateKeyHex")
            val result = JSObject().apply {
                put("address", credentials.address)
                put("mnemonic", mnemonic)
            }
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "createWallet error", e)
            call.reject("Failed to create wallet: ${e.message}")
        }
    }

    /**
     * importWallet — { walletId, mnemonic }
     * Validates and imports a BIP-39 mnemonic phrase. Stores the derived
     * private key encrypted with an Android Keystore key. Returns { address }.
     */
    @PluginMethod
    fun importWallet(call: PluginCall) {
        // A null or blank mnemonic is rejected before any derivation.
        val walletId = call.getString("walletId", "main")!!
        val mnemonic = call.getString("mnemonic")
        if (mnemonic.isNullOrBlank()) {
            call.reject("mnemonic is required")
            return
        }
        try {
            // Validation and seed generation both use the trimmed phrase, so surrounding
            // whitespace does not change the seed.
            if (!MnemonicUtils.validateMnemonic(mnemonic.trim())) {
                call.reject("Invalid mnemonic phrase")
                return
            }
            val seed = MnemonicUtils.generateSeed(mnemonic.trim(), "")
            val masterKeypair = Bip32ECKeyPair.generateKeyPair(seed)
            // This is the same path as in createWallet, so re-importing a phrase from createWallet
            // restores the same address.
            val path = intArrayOf(44 or Bip32ECKeyPair.HARDENED_BIT, 60 or Bip32ECKeyPair.HARDENED_BIT, 0 or Bip32ECKeyPair.HARDENED_BIT, 0, 0)
            val childKeypair = Bip32ECKeyPair.deriveKeyPair(masterKeypair, path)
            val privateKeyHex = Numeric.toHexStringNoPrefixZeroPadded(childKeypair.privateKey, 64)

            // Importing under an existing walletId keeps that id's Keystore key and replaces the
            // stored private key.
            ensureKeystoreKey(walletId)
            encryptAndSave(walletId, privateKeyHex)

            val credentials = Credentials.create("0x$privateKeyHex")
            val result = JSObject().apply { put("address", credentials.address) }
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "importWallet error", e)
            call.reject("Failed to import wallet: ${e.message}")
        }
    }

    /**
     * listWallets — list all stored wallet IDs with their addresses
     */
    @PluginMethod
    fun listWallets(call: PluginCall) {
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Wallet ids are found by scanning the prefs keys that end in "_enc".
            val allKeys = prefs.all.keys.filter { it.endsWith("_enc") }
            val arr = JSONArray()
            for (key in allKeys) {
                val walletId = key.removeSuffix("_enc")
                // A wallet with no IV entry is skipped, but a decryption exception leaves the loop
                // and rejects the whole call.
                val pk = loadPrivateKey(walletId) ?: continue
                val cred = Credentials.create(pk)
                arr.put(JSONObject().apply {
                    put("walletId", walletId)
                    put("address", cred.address)
                })
            }
            val result = JSObject().apply { put("wallets", arr) }
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "listWallets error", e)
            call.reject("Failed to list wallets: ${e.message}")
        }
    }

    /**
     * getAddress — { walletId }
     * Returns the Ethereum address for the given wallet without exposing
     * the private key to JS. Returns { address: null } if wallet not found.
     */
    @PluginMethod
    fun getAddress(call: PluginCall) {
        val walletId = call.getString("walletId", "main")!!
        try {
            // A missing wallet resolves with address set to JSON null instead of rejecting.
            val privateKey = loadPrivateKey(walletId)
            if (privateKey == null) {
                val result = JSObject()
                result.put("address", JSONObject.NULL)
                call.resolve(result)
                return
            }
            val credentials = Credentials.create(privateKey)
            val result = JSObject().apply { put("address", credentials.address) }
            call.resolve(result)
        } catch (e: Exception) {
            Log.e(TAG, "getAddress error", e)
            call.reject("Failed to get address: ${e.message}")
        }
    }

    /**
     * signTransaction — { walletId, to, value, data?, chainId, gasLimit?,
     *     maxFeePerGas, maxPriorityFeePerGas, nonce }
     * Decrypts the stored private key and signs an EIP-1559 transaction.
     * Returns { rawTransaction: hexString }.
     */
    @PluginMethod
    fun signTransaction(call: PluginCall) {
        val walletId = call.getString("walletId", "main")!!
        // The signing work is wrapped in a Thread because the prompt's success callback runs on
        // the main executor.
        val signing = Thread {
            try {
                Log.d(TAG, "signTransaction: start")
                val privateKey = loadPrivateKey(walletId)
                    ?: throw Exception("Wallet '$walletId' not found")
                val credentials = Credentials.create(privateKey)

                val to = call.getString("to", "")!!
                val value = call.getString("value", "0")!!
                val data = call.getString("data", "0x")!!
                // chainId is always parsed as hexadecimal, with or without the 0x prefix, so "0x1"
                // becomes 1 and "10" becomes 16.
                val chainId = call.getString("chainId", "0xaa36a7")!!
                val gasLimit = call.getString("gasLimit", "200000")!!
                val maxFeePerGas = call.getString("maxFeePerGas", "20000000000")!!
                val maxPriorityFeePerGas = call.getString("maxPriorityFeePerGas", "1500000000")!!
                // nonce, gasLimit, value and both fee fields go through BigInteger(String) as
                // decimal, so a "0x"-prefixed value throws and the call is rejected.
                val nonce = call.getString("nonce", "0")!!
                Log.d(TAG, "signTransaction: to=$to nonce=$nonce chainId=$chainId")

                // Passing chainId first builds an EIP-1559 transaction; note that the priority fee
                // comes before the max fee in the argument order.
                val rawTx = RawTransaction.createTransaction(
                    chainId.removePrefix("0x").toLong(16), BigInteger(nonce), BigInteger(gasLimit),
                    to, BigInteger(value), data, BigInteger(maxPriorityFeePerGas), BigInteger(maxFeePerGas)
                )
                // The same parsed chain id is passed to the signer, and toHexString returns the
                // signed bytes with a 0x prefix.
                val signedMsg = TransactionEncoder.signMessage(rawTx, chainId.removePrefix("0x").toLong(16), credentials)
                val hexValue = Numeric.toHexString(signedMsg)
                // Only the first 20 characters of the signed hex are logged.
                Log.d(TAG, "signTransaction: OK hex=${hexValue.take(20)}")
                val result = JSObject().apply { put("rawTransaction", hexValue) }
                call.resolve(result)
            } catch (e: Exception) {
                Log.e(TAG, "signTransaction error", e)
                call.reject("Transaction signing failed: ${e.message}")
            }
        }
        // The thread starts only after the prompt reports success; a prompt error rejects the call
        // with the prompt's message.
        promptBiometric("BraleLin", "Подтвердите транзакцию", { signing.start() }, { call.reject(it) })
    }

    /**
     * signTypedData — { walletId, domain, primaryType, types, message }
     * Signs EIP-712 typed data. Returns { signature: "0x..." }.
     */
    @PluginMethod
    fun signTypedData(call: PluginCall) {
        val walletId = call.getString("walletId", "main")!!
        val domain = call.getObject("domain")
        val primaryType = call.getString("primaryType")
        val types = call.getObject("types")
        val message = call.getObject("message")
        // All four fields are checked before the prompt, so an incomplete request never asks the
        // user to confirm.
        if (domain == null || primaryType == null || types == null || message == null) {
            call.reject("domain, primaryType, types, message are all required")
            return
        }

        val signing = Thread {
            try {
                val privateKey = loadPrivateKey(walletId) ?: throw Exception("Wallet '$walletId' not found")
                val credentials = Credentials.create(privateKey)

                val domainHash = EIP712Utils.hashDomain(domain)
                val messageHash = EIP712Utils.hashStruct(primaryType, message, types)
                // The domain hash and the struct hash are combined into the final digest that gets
                // signed.
                val digest = EIP712Utils.encodeDigest(domainHash, messageHash)

                val keyPair = credentials.ecKeyPair
                // Passing false tells Sign.signMessage to sign the digest as given instead of
                // hashing it again.
                val sigData = Sign.signMessage(digest, keyPair, false)
                val r = Numeric.toHexStringNoPrefixZeroPadded(BigInteger(1, sigData.r), 64)
                val s = Numeric.toHexStringNoPrefixZeroPadded(BigInteger(1, sigData.s), 64)
                // r and s are each padded to 64 hex characters and v is appended unpadded, so v =
                // 27 adds "1b" and gives 130 hex characters after 0x.
                val v = Numeric.toHexStringNoPrefix(BigInteger(sigData.v))
                val signature = "0x$r$s$v"

                val result = JSObject().apply { put("signature", signature) }
                call.resolve(result)
            } catch (e: Exception) {
                Log.e(TAG, "signTypedData error", e)
                call.reject("Signing failed: ${e.message}")
            }
        }
        promptBiometric("BraleLin", "Подтвердите подпись", { signing.start() }, { call.reject(it) })
    }

    /**
     * deleteWallet — { walletId }
     * Deletes the Keystore key and removes the encrypted private key from prefs.
     */
    @PluginMethod
    fun deleteWallet(call: PluginCall) {
        val walletId = call.getString("walletId", "main")!!
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Both prefs entries go first, so listWallets stops reporting the id even if removing
            // the Keystore entry then throws.
            prefs.edit().remove("${walletId}_enc").remove("${walletId}_iv").apply()
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            val alias = "$KEYSTORE_ALIAS_PREFIX$walletId"
            // The alias check means deleting an unknown id still resolves with an empty object.
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
            call.resolve(JSObject())
        } catch (e: Exception) {
            Log.e(TAG, "deleteWallet error", e)
            call.reject("Failed to delete wallet: ${e.message}")
        }
    }

    // -------------------------------------------------------------------------
    // Internal helpers
    // -------------------------------------------------------------------------

    private fun ensureKeystoreKey(walletId: String) {
        val alias = "$KEYSTORE_ALIAS_PREFIX$walletId"
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // The early return keeps an id's existing key, which its stored ciphertext depends on.
        if (ks.containsAlias(alias)) return
        // The key allows encryption and decryption with GCM, no padding and 256 bits, matching
        // AES_MODE.
        val spec = KeyGenParameterSpec.Builder(alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
            .also { it.init(spec); it.generateKey() }
    }

    private fun getKeystoreKey(walletId: String): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val alias = "$KEYSTORE_ALIAS_PREFIX$walletId"
        // getEntry is called with no protection parameter, and the cast throws if the alias is
        // missing or is not a secret key.
        return (ks.getEntry(alias, null) as KeyStore.SecretKeyEntry).secretKey
    }

    private fun encryptAndSave(walletId: String, privateKeyHex: String) {
        val secretKey = getKeystoreKey(walletId)
        val cipher = Cipher.getInstance(AES_MODE)
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // The cipher generates the IV itself on encrypt init; it is stored because decryption
        // cannot run without it.
        val iv = cipher.iv
        // The GCM authentication tag is appended to the ciphertext returned by doFinal.
        val encrypted = cipher.doFinal(privateKeyHex.toByteArray(StandardCharsets.UTF_8))
        // Ciphertext and IV go into one edit, so they are applied together; apply() writes to disk
        // asynchronously.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("${walletId}_enc", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .putString("${walletId}_iv", Base64.encodeToString(iv, Base64.NO_WRAP))
            .apply()
    }

    private fun loadPrivateKey(walletId: String): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing ciphertext or IV returns null, which callers treat as "wallet not found"
        // rather than as an error.
        val encB64 = prefs.getString("${walletId}_enc", null) ?: return null
        val ivB64 = prefs.getString("${walletId}_iv", null) ?: return null
        val secretKey = getKeystoreKey(walletId)
        val cipher = Cipher.getInstance(AES_MODE)
        // If the IV, the ciphertext or the Keystore key no longer match, doFinal throws instead of
        // returning wrong plaintext.
        cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(GCM_TAG_LENGTH, Base64.decode(ivB64, Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(encB64, Base64.NO_WRAP)), StandardCharsets.UTF_8)
    }

    private fun promptBiometric(
        title: String,
        subtitle: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ) {
        val activity = activity
        // Without a FragmentActivity, onSuccess runs at once and no prompt is shown.
        if (activity !is FragmentActivity) {
            // No FragmentActivity available — proceed without biometric
            onSuccess()
            return
        }
        val biometricManager = BiometricManager.from(activity)
        // Only DEVICE_CREDENTIAL (PIN, pattern or password) is queried, and the same authenticator
        // is requested in the prompt below.
        val canAuth = biometricManager.canAuthenticate(
            BiometricManager.Authenticators.DEVICE_CREDENTIAL
        )
        // Any result other than BIOMETRIC_SUCCESS also calls onSuccess straight away without a
        // prompt.
        if (canAuth != BiometricManager.BIOMETRIC_SUCCESS) {
            // Authentication not available — proceed without prompt
            onSuccess()
            return
        }
        // The callbacks run on the main executor, so onSuccess and onError are invoked on the main
        // thread.
        val executor = ContextCompat.getMainExecutor(activity)
        val callback = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }
            // Cancellation, lockout or timeout reach onError and end the pending call.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Cancel, lockout or timeout: nothing was confirmed, report as error
                onError(errString.toString())
            }
            // A failed attempt leaves the prompt open for another try, and the call stays pending.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // Do not error here — user can retry
            }
        }
        val prompt = BiometricPrompt(activity, executor, callback)
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setAllowedAuthenticators(
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
            )
            .build()
        // authenticate is posted through runOnUiThread so the dialog is shown from the UI thread
        // whatever thread the plugin method runs on.
        activity.runOnUiThread {
            prompt.authenticate(promptInfo)
        }
    }
}
