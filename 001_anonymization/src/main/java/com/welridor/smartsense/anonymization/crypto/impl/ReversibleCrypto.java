/*
 * Applies a keyed, format-preserving substitution that turns text into text of the same shape and
 * back. Strings that are whole dotted IPv4 addresses have each octet shifted modulo 256, so the
 * result is still an address. Other strings keep every non-alphanumeric character and shift each
 * ASCII letter or digit within its own range by an amount taken from the key byte at the same
 * position. Decryption runs the same shifts backwards; it depends on encryption keeping each
 * character in its class (upper, lower, digit) so that the same shift is recomputed.
 */
package com.welridor.smartsense.anonymization.crypto.impl;

import com.welridor.smartsense.anonymization.crypto.Crypto;
import com.welridor.smartsense.anonymization.crypto.CryptoException;

import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.StringUtils;

public class ReversibleCrypto implements Crypto {

    public static final String IP_ADDRESS_PATTERN = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
    /**
     * After normalizeKey every byte is an ASCII letter or digit, so the IP shifts stay between 48
     * and 122 and a single wrap is enough.
     */
    private final byte[] key;

    public ReversibleCrypto(String... keys) {
        if (keys == null || keys.length == 0) {
            throw new CryptoException("Invalid key as input.");
        }
        // Only the first key is used. Its bytes come from the platform default charset before
        // normalization.
        this.key = normalizeKey(keys[0].getBytes());
    }

    public String encrypt(String plainText) {
        if (plainText == null) {
            return null;
        }
        if (isIPAddress(plainText)) {
            return encryptIPAddress(plainText);
        }
        StringBuilder builder = new StringBuilder();
        // The index counts every character, including the ones passed through unchanged, so
        // punctuation still advances the key position; decryption counts the same way to stay
        // aligned.
        for (int i = 0; i < plainText.length(); i++) {
            char input = plainText.charAt(i);
            if (!CharUtils.isAsciiAlphanumeric(input)) {
                builder.append(input);
            } else {
                builder.append(encrypt(input, i));
            }
        }
        return builder.toString();
    }

    public String decrypt(String cipherText) {
        if (cipherText == null) {
            return null;
        }
        if (isIPAddress(cipherText)) {
            return decryptIPAddress(cipherText);
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < cipherText.length(); i++) {
            char input = cipherText.charAt(i);
            if (!CharUtils.isAsciiAlphanumeric(input)) {
                builder.append(input);
            } else {
                builder.append(decrypt(input, i));
            }
        }
        return builder.toString();
    }

    private char encrypt(char input, int index) {
        // Example: key "b" with input 'Z' at index 0 gives shift 1, so 90+1=91 is past 'Z' and
        // wraps to 65, 'A'. For the digit '5' the shift is 98%10=8, so 53+8=61 wraps to 51, '3'.
        char encrypted = (char) (input + getShift(input, index));

        if ((Character.isUpperCase(input) && encrypted > 'Z') || (Character.isLowerCase(input) && encrypted > 'z')) {
            encrypted -= 26;
        } else if(Character.isDigit(input) && encrypted > '9') {
            encrypted -= 10;
        }
        return encrypted;
    }

    private char decrypt(char input, int index) {
        // Example: '3' with key "b" gives 51-8=43, which is below '0' and wraps to 53, '5',
        // reversing the digit case above.
        char decrypted = (char) (input - getShift(input, index));
        if ((Character.isUpperCase(input) && decrypted < 'A') || (Character.isLowerCase(input) && decrypted < 'a')) {
            decrypted += 26;
        } else if(Character.isDigit(input) && decrypted < '0') {
            decrypted += 10;
        }
        return decrypted;
    }

    private byte getShift(char input, int index) {
        // For letter input, a letter key byte gives 0–25 regardless of its case and a digit key
        // byte gives 0–9. For any other input (digits, in practice) the shift is the byte modulo
        // 10.
        byte value = key[index % key.length];
        if (Character.isUpperCase(input)) {
            if(Character.isDigit(value)) {
                return (byte) (value - 48);
            } else {
                return (byte) (Character.toUpperCase(value) - 65);
            }
        } else if (Character.isLowerCase(input)) {
            if(Character.isDigit(value)) {
                return (byte) (value - 48);
            } else {
                return (byte) (Character.toLowerCase(value) - 97);
            }
        } else {
            return (byte) (value % 10);
        }
    }

    private boolean isIPAddress(String ipAddress) {
        return ipAddress != null && ipAddress.matches(IP_ADDRESS_PATTERN);
    }

    private String encryptIPAddress(String ipAddress) {
        String[] ipFragments = ipAddress.split("\\.");

        for (int i = 0; i < ipFragments.length; i++) {
            // Example: octets 200.0 with key "ab" give 200+97=297, which wraps to 41, and 0+98=98,
            // so the result is "41.98". The result still matches the IP pattern, so decrypt routes
            // it back through decryptIPAddress.
            int value = Integer.valueOf(ipFragments[i]) + Math.abs(key[i % key.length]);
            if(value >= 256) {
                value = value - 256;
            }
            ipFragments[i] = String.valueOf(value);
        }
        return StringUtils.join(ipFragments, ".");
    }

    private String decryptIPAddress(String ipAddress) {
        String[] ipFragments = ipAddress.split("\\.");

        for (int i = 0; i < ipFragments.length; i++) {
            int value = Integer.valueOf(ipFragments[i]) - Math.abs(key[i % key.length]);
            if(value < 0) {
                value = value + 256;
            }
            ipFragments[i] = String.valueOf(value);
        }
        return StringUtils.join(ipFragments, ".");
    }

    private byte[] normalizeKey(byte[] input) {
        byte[] key = new byte[input.length];
        for (int k = 0; k < input.length; k++) {
            if (Character.isLetterOrDigit(input[k])) {
                key[k] = input[k];
            } else {
                // Example: '-' (45) gives 45%26=19 and maps to 'T'. A negative byte from a
                // multibyte character, such as -61, gives |-61%26|=9 and maps to 'j'.
                int alphaIndex = Math.abs(input[k] % 26);
                key[k] = (byte) (input[k] < 0 ? 97 + alphaIndex : 65 + alphaIndex);
            }

        }
        return key;
    }
}
