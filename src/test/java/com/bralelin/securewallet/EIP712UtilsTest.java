/*
 * Checks the typed-data digest from EIP712Utils against a fixed expected value for one message
 * that uses every field kind the encoder supports. The domain and the primary struct are hashed
 * separately, and encodeDigest then joins the two hashes, domain hash first.
 */
package com.bralelin.securewallet;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.web3j.utils.Numeric;

public class EIP712UtilsTest {

    /**
     * Builds one entry of a struct's member list: the member's name and its type string.
     */
    private static JSONObject field(String name, String type) throws Exception {
        return new JSONObject().put("name", name).put("type", type);
    }

    /** Nested structs, struct, unsigned and signed integer arrays, a negative int, bool, bytes and bytes32 in one message. */
    @Test
    public void digestOfTypedDataWithEveryFieldKind() throws Exception {
        JSONObject domain = new JSONObject().put("name", "Ether Mail").put("version", "1").put("chainId", 1)
                .put("verifyingContract", "0xCcCCccccCCCCcCCCCCCcCcCccCcCCCcCcccccccC");
        // Person has to be listed because Batch's members field is typed Person[], and hashStruct
        // can only resolve the element type from this map.
        JSONObject types = new JSONObject()
                .put("Person", new JSONArray().put(field("name", "string")).put(field("wallet", "address")))
                .put("Batch", new JSONArray().put(field("ids", "uint256[]")).put(field("delta", "int256"))
                        .put(field("ok", "bool")).put(field("tag", "bytes32")).put(field("blob", "bytes"))
                        .put(field("members", "Person[]")).put(field("shifts", "int8[]")));
        // The tag string is shorter than 32 bytes, and the signed values -5, -1 and 2 go into
        // int256 and int8 fields, so the fixed digest also pins how short bytes32 values and
        // negative integers are encoded.
        JSONObject message = new JSONObject().put("ids", new JSONArray().put(1).put(2).put(300)).put("delta", -5)
                .put("ok", true).put("tag", "0x1234").put("blob", "0xdeadbeef")
                .put("members", new JSONArray().put(new JSONObject().put("name", "Cow")
                        .put("wallet", "0xCD2a3d9F938E13CD947Ec05AbC7FE734Df8DD826")))
                .put("shifts", new JSONArray().put(-1).put(2));

        byte[] digest = EIP712Utils.INSTANCE.encodeDigest(EIP712Utils.INSTANCE.hashDomain(domain),
                EIP712Utils.INSTANCE.hashStruct("Batch", message, types));
        // Numeric.toHexString gives lowercase hex with a 0x prefix, which is why the expected
        // digest is written that way.
        assertEquals("0x0a2bda2b327d8ef90bc4d66bb510b5a027f90e4a6e2e2fac2d0767995b200a36", Numeric.toHexString(digest));
    }
}
