/*
 * Drives the SecureWallet plugin through the Capacitor bridge the way the page does, using AppHost
 * to post each call and read its JSON reply. A reply holds a success flag and then either data or
 * error.message, and the data and error helpers assert that flag before unwrapping. Each test
 * starts the app and first clears the startup credential prompt. Wallet calls such as create,
 * import, list and delete go through call and reply at once. Signing calls go through sign, which
 * must answer the plugin's own prompt before any reply comes. Signed results are checked by
 * decoding or recovering them independently with web3j.
 */
package com.bralelin.securewallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;
import com.bralelin.wallet.AppHost;
import com.bralelin.wallet.MainActivity;
import java.math.BigInteger;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.crypto.transaction.type.Transaction1559;
import org.web3j.utils.Numeric;

/** Each job as the page calls it: Capacitor.Plugins.SecureWallet.method(options) through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class SecureWalletPluginTest {
    /**
     * The importWallet test pins TEST_ADDRESS as the first account this phrase derives.
     */
    private static final String TEST_MNEMONIC = "test test test test test test test test test test test junk";
    private static final String TEST_ADDRESS = "0xf39Fd6e51aad88F6F4ce6aB8827279cffFb92266";
    /**
     * Tells sign to confirm the prompt; any other value is passed on as the prompt's error code,
     * and the tests only pass the cancel and lockout codes.
     */
    private static final int CONFIRM = 0;

    /**
     * A fresh activity for each test, set by startApp.
     */
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // The first idle lets the startup credential prompt appear. Confirming it keeps the app
        // open, since MainActivityTest shows that an unanswered or failed prompt finishes the
        // activity. The second idle delivers that success callback.
        activity = AppHost.start();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject data(String method, JSONObject options) throws Exception {
        return data(AppHost.call(activity, method, options));
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        // Passing the whole reply as the assertion message shows the error text when a call that
        // should succeed fails.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("data");
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.toString(), reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Posts a signing call and answers the plugin's credential prompt: CONFIRM, or ends it with that error code. */
    private JSONObject sign(String method, JSONObject options, int answer) throws Exception {
        // Uses post rather than call because no reply arrives until the prompt is answered, so
        // call would wait out its 30-second limit.
        String callbackId = AppHost.post(activity, method, options);
        BiometricPrompt prompt = null;
        // Polls the main looper every 10 ms for up to 30 seconds, because the plugin's prompt only
        // appears once queued work has run.
        for (long end = System.currentTimeMillis() + 30_000; prompt == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            prompt = ShadowBiometricPrompt.getCurrentPrompt();
        }
        assertNotNull("no prompt for " + method, prompt);
        // The "BraleLin" title shows this is the app's own prompt.
        assertEquals("BraleLin", prompt.getTitle());
        if (answer == CONFIRM) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        } else {
            // The message passed here, "Error " plus the code, becomes the reply's error.message;
            // for example, a cancel gives "Error 10".
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(answer, "Error " + answer);
        }
        return AppHost.reply(activity, callbackId);
    }

    private String importTestWallet(String walletId) throws Exception {
        return data("importWallet", new JSONObject().put("walletId", walletId).put("mnemonic", TEST_MNEMONIC)).getString("address");
    }

    @Test
    public void createWalletGivesTheMnemonicOfItsAddress() throws Exception {
        for (int words : new int[] {12, 24}) {
            // Each pass creates a wallet with the given word count and then re-imports its phrase
            // under "copy". "copy" is reused in both passes, so importing over an existing
            // walletId must also succeed.
            JSONObject created = data("createWallet", new JSONObject().put("walletId", "new" + words).put("wordCount", words));
            String mnemonic = created.getString("mnemonic");
            assertEquals(words, mnemonic.split(" ").length);
            JSONObject imported = data("importWallet", new JSONObject().put("walletId", "copy").put("mnemonic", mnemonic));
            assertEquals(created.getString("address"), imported.getString("address"));
        }
    }

    @Test
    public void importWalletDerivesTheFirstAccountAndRejectsBadPhrases() throws Exception {
        // Both sides are lowercased because the plugin's address and the constant may differ only
        // in checksum capitals.
        assertEquals(TEST_ADDRESS.toLowerCase(), importTestWallet("main").toLowerCase());
        // A phrase of only whitespace counts as missing, and the three-word phrase is rejected as
        // invalid.
        assertEquals("mnemonic is required", error(AppHost.call(activity, "importWallet", new JSONObject().put("mnemonic", " "))));
        assertEquals("Invalid mnemonic phrase",
                error(AppHost.call(activity, "importWallet", new JSONObject().put("mnemonic", "test test test"))));
    }

    @Test
    public void listWalletsAndGetAddressShowStoredWalletsUntilDeleted() throws Exception {
        String address = importTestWallet("main");
        data("createWallet", new JSONObject().put("walletId", "second"));
        JSONArray wallets = data("listWallets", new JSONObject()).getJSONArray("wallets");
        // Expecting exactly two wallets assumes each test starts with no stored wallets.
        assertEquals(2, wallets.length());
        assertEquals(address, data("getAddress", new JSONObject().put("walletId", "main")).getString("address"));

        data("deleteWallet", new JSONObject().put("walletId", "main"));
        JSONArray left = data("listWallets", new JSONObject()).getJSONArray("wallets");
        assertEquals(1, left.length());
        assertEquals("second", left.getJSONObject(0).getString("walletId"));
        // A deleted or unknown walletId gives a successful reply with a null address, not an
        // error.
        assertTrue(data("getAddress", new JSONObject().put("walletId", "main")).isNull("address"));
    }

    @Test
    public void signTransactionSignsAConfirmedEip1559Transaction() throws Exception {
        String address = importTestWallet("main");
        JSONObject tx = new JSONObject().put("walletId", "main").put("to", "0x70997970c51812dc3a010c7d01b50e0d17dc79c8")
                .put("value", "1000000000000000000").put("data", "0xabcd").put("chainId", "0xaa36a7").put("gasLimit", "21000")
                .put("maxFeePerGas", "30000000000").put("maxPriorityFeePerGas", "2000000000").put("nonce", "7");
        String raw = data(sign("signTransaction", tx, CONFIRM)).getString("rawTransaction");
        SignedRawTransaction signed = (SignedRawTransaction) TransactionDecoder.decode(raw);
        Transaction1559 fields = (Transaction1559) signed.getTransaction();
        assertEquals(11155111L, fields.getChainId());
        assertEquals("0x70997970c51812dc3a010c7d01b50e0d17dc79c8", signed.getTo());
        assertEquals(new BigInteger("1000000000000000000"), signed.getValue());
        assertEquals(BigInteger.valueOf(7), signed.getNonce());
        assertEquals(BigInteger.valueOf(21000), signed.getGasLimit());
        assertEquals(new BigInteger("30000000000"), fields.getMaxFeePerGas());
        assertEquals(new BigInteger("2000000000"), fields.getMaxPriorityFeePerGas());
        assertEquals("abcd", Numeric.cleanHexPrefix(signed.getData()));
        // web3j recovers the sender from the signature, so this proves the key of the imported
        // wallet signed the transaction.
        assertEquals(address.toLowerCase(), signed.getFrom());

        // put changes tx in place, so this call asks for wallet "none". sign still finds a prompt,
        // so the prompt comes before the wallet lookup, and the error arrives only after the user
        // confirms.
        assertEquals("Transaction signing failed: Wallet 'none' not found",
                error(sign("signTransaction", tx.put("walletId", "none"), CONFIRM)));
    }

    @Test
    public void signTypedDataSignsTheEip712DigestOnceConfirmed() throws Exception {
        String address = importTestWallet("main");
        JSONObject types = new JSONObject().put("Person", new JSONArray()
                .put(new JSONObject().put("name", "name").put("type", "string"))
                .put(new JSONObject().put("name", "wallet").put("type", "address")))
                .put("Mail", new JSONArray()
                .put(new JSONObject().put("name", "from").put("type", "Person"))
                .put(new JSONObject().put("name", "to").put("type", "Person"))
                .put(new JSONObject().put("name", "contents").put("type", "string")));
        JSONObject typed = new JSONObject().put("walletId", "main").put("primaryType", "Mail").put("types", types)
                .put("domain", new JSONObject().put("name", "Ether Mail").put("version", "1").put("chainId", 1)
                        .put("verifyingContract", "0xCcCCccccCCCCcCCCCCCcCcCccCcCCCcCcccccccC"))
                .put("message", new JSONObject().put("contents", "Hello, Bob!")
                        .put("from", new JSONObject().put("name", "Cow").put("wallet", "0xCD2a3d9F938E13CD947Ec05AbC7FE734Df8DD826"))
                        .put("to", new JSONObject().put("name", "Bob").put("wallet", "0xbBbBBBBbbBBBbbbBbbBbbbbBBbBbbbbBbBbbBBbB")));
        // The signature is 65 bytes: r in bytes 0–31, s in 32–63 and v last.
        byte[] signature = Numeric.hexStringToByteArray(data(sign("signTypedData", typed, CONFIRM)).getString("signature"));
        Sign.SignatureData parts = new Sign.SignatureData(signature[64], Arrays.copyOfRange(signature, 0, 32),
                Arrays.copyOfRange(signature, 32, 64));
        byte[] digest = Numeric.hexStringToByteArray("0xbe609aee343fb3c4b28e1df9e632fca64fcfaede20f02e86244efddf30957bd2");
        // Recovering the key from the bare EIP-712 digest only matches the wallet's address if the
        // plugin signed that digest directly, with no extra prefix.
        assertEquals(address.toLowerCase(), "0x" + Keys.getAddress(Sign.signedMessageHashToKey(digest, parts)));

        JSONObject cancelled = sign("signTypedData", typed, BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED);
        assertEquals("Error 10", error(cancelled));
        // A failed prompt gives an error reply with no data member.
        assertFalse(cancelled.has("data"));
        assertEquals("Error 7", error(sign("signTypedData", typed, BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT)));
        typed.remove("types");
        // This goes through call with nobody answering a prompt, so the required-fields check has
        // to run and reply before any prompt is shown; otherwise the call would time out.
        assertEquals("domain, primaryType, types, message are all required",
                error(AppHost.call(activity, "signTypedData", typed)));
    }
}
