/*
 * Computes EIP-712 typed-data hashes from org.json input, using web3j's Keccak-256 (Hash.sha3). A
 * caller hashes the domain with hashDomain and the primary message with hashStruct, then passes
 * both results to encodeDigest to get the digest to sign. hashStruct builds a type string through
 * encodeType and findTypeDependencies, then encodes each field in declared order through
 * encodeField. encodeField recurses into hashStruct for struct-typed fields and into itself for
 * array elements.
 */
package com.bralelin.securewallet

import java.math.BigInteger
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject
import org.web3j.crypto.Hash
import org.web3j.utils.Numeric

object EIP712Utils {

    // Digest = keccak256(0x19 0x01 || domainHash || messageHash)
    fun encodeDigest(domainHash: ByteArray, messageHash: ByteArray): ByteArray {
        return Hash.sha3(byteArrayOf(0x19, 0x01) + domainHash + messageHash)
    }

    fun hashDomain(domain: JSONObject): ByteArray {
        // The domain layout is fixed, so all four keys must be present, or getString throws a
        // JSONException; chainId goes through toString, so it may be a JSON number or a numeric
        // string.
        val typeHash = keccak256("EIP712Domain(string name,string version,uint256 chainId,address verifyingContract)")
        return Hash.sha3(
            typeHash +
            keccak256(domain.getString("name")) +
            keccak256(domain.getString("version")) +
            encodePadded256(BigInteger(domain["chainId"].toString())) +
            encodeAddress(domain.getString("verifyingContract"))
        )
    }

    fun hashStruct(primaryType: String, message: JSONObject, types: JSONObject): ByteArray {
        val typeString = encodeType(primaryType, types)
        val typeHash = keccak256(typeString)
        val fields = types.getJSONArray(primaryType)

        var encoded = typeHash
        for (i in 0 until fields.length()) {
            val field = fields.getJSONObject(i)
            val name = field.getString("name")
            val type = field.getString("type")
            // Field order comes from the types array, not the message, and a missing key makes
            // JSONObject.get throw.
            val value = message[name]
            encoded += encodeField(type, value, types)
        }
        return Hash.sha3(encoded)
    }

    private fun encodeField(type: String, value: Any, types: JSONObject): ByteArray {
        return when {
            type == "string" -> keccak256(value.toString())
            type == "bytes" -> keccak256(Numeric.hexStringToByteArray(value.toString()))
            type == "address" -> encodeAddress(value.toString())
            type == "bool" -> encodePadded256(
                when (value) {
                    is Boolean -> if (value) BigInteger.ONE else BigInteger.ZERO
                    is String -> if (value == "true") BigInteger.ONE else BigInteger.ZERO
                    else -> BigInteger.ZERO
                }
            )
            // Short values are right-padded, so "0xab" becomes the byte ab followed by 31 zero
            // bytes.
            type == "bytes32" -> Numeric.hexStringToByteArray(
                value.toString().removePrefix("0x").padEnd(64, '0')
            )
            type.startsWith("uint") && !type.endsWith("[]") -> encodePadded256(BigInteger(value.toString()))
            type.startsWith("int") && !type.endsWith("[]") -> {
                val v = BigInteger(value.toString())
                // Negative values are encoded as 256-bit two's complement
                if (v.signum() < 0) {
                    // Adding 2^256 maps a negative value to its two's complement, so -1 becomes
                    // 2^256-1, which is 64 hex 'f' digits.
                    encodePadded256(BigInteger.ONE.shiftLeft(256).add(v))
                } else {
                    encodePadded256(v)
                }
            }
            // This branch is tested before the array branch, yet a name such as "Person[]" is not
            // a key in types, so arrays of structs still reach the array branch below.
            types.has(type) -> {
                val innerMessage = if (value is JSONObject) value else JSONObject(value.toString())
                hashStruct(type, innerMessage, types)
            }
            type.endsWith("[]") -> {
                val baseType = type.removeSuffix("[]")
                val arr = value as JSONArray
                var concat = byteArrayOf()
                for (i in 0 until arr.length()) {
                    concat += encodeField(baseType, arr.get(i), types)
                }
                // Each element's 32-byte encoding is concatenated and hashed, so the field
                // contributes a single hash however long the array is.
                Hash.sha3(concat)
            }
            else -> throw IllegalArgumentException("Unsupported EIP-712 type: $type")
        }
    }

    private fun encodeType(primaryType: String, types: JSONObject): String {
        // The primary type comes first and its dependencies follow in alphabetical order, so Mail
        // referencing Person yields "Mail(...)Person(...)".
        val deps = findTypeDependencies(primaryType, types, mutableSetOf())
        deps.remove(primaryType)
        val sortedDeps = deps.sorted()
        val allTypes = listOf(primaryType) + sortedDeps
        return allTypes.joinToString("") { typeName ->
            val fields = types.getJSONArray(typeName)
            val fieldsStr = (0 until fields.length()).joinToString(",") { i ->
                val f = fields.getJSONObject(i)
                "${f.getString("type")} ${f.getString("name")}"
            }
            "$typeName($fieldsStr)"
        }
    }

    private fun findTypeDependencies(typeName: String, types: JSONObject, found: MutableSet<String>): MutableSet<String> {
        // The found set ends recursion on repeated or cyclic references; atomic types such as
        // uint256 are not keys in types, so the next check skips them.
        if (found.contains(typeName)) return found
        if (!types.has(typeName)) return found
        found.add(typeName)
        val fields = types.getJSONArray(typeName)
        for (i in 0 until fields.length()) {
            val fieldType = fields.getJSONObject(i).getString("type").removeSuffix("[]")
            findTypeDependencies(fieldType, types, found)
        }
        return found
    }

    private fun keccak256(input: String): ByteArray {
        return Hash.sha3(input.toByteArray(StandardCharsets.UTF_8))
    }

    private fun keccak256(input: ByteArray): ByteArray {
        return Hash.sha3(input)
    }

    private fun encodePadded256(value: BigInteger): ByteArray {
        // Left-pads to 64 hex digits, so 1 becomes 31 zero bytes followed by 01.
        val hex = value.toString(16).padStart(64, '0')
        return Numeric.hexStringToByteArray(hex)
    }

    private fun encodeAddress(addr: String): ByteArray {
        // An address is left-padded to 32 bytes, with its 20 bytes in the low-order end.
        val clean = addr.removePrefix("0x").lowercase().padStart(64, '0')
        return Numeric.hexStringToByteArray(clean)
    }
}
