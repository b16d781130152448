/*
 * Maps a numeric algorithm id to a cipher. Only id 1 is implemented, via ThreeDESUtil. Ids 2, 3
 * and any other value return null for both decryption and encryption.
 */
package com.drarara.integrating.aiface.util;

public class EncryptionFactory {

    /**
     * Switching on the Integer unboxes it, so a null id throws NullPointerException before any
     * case is chosen.
     */
    public static String tDecryptDES(Integer secretalgorithm,String key, String data) {
        switch (secretalgorithm) {
            case 1:
                return ThreeDESUtil.decryptMode(key, data);
            case 2:
                return null;
            case 3:
                return null;
            default:
                return null;
        }
    }

    public static String tEncryptDES(Integer secretalgorithm,String key, String data) {
        switch (secretalgorithm) {
            case 1:
                return ThreeDESUtil.encryptMode(key, data);
            case 2:
                return null;
            case 3:
                return null;
            default:
                return null;
        }
    }
}
