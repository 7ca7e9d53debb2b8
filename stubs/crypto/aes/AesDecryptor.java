// Stand-in for the InBody SDK's advertisement decryption (crypto.aes.AesDecryptor): the vendor's key is not to be
// had, so nothing can be decrypted and the scanner reports the device's version as "N/A".
package crypto.aes;

import java.security.GeneralSecurityException;

public final class AesDecryptor {
    public static byte[] decrypt(byte[] data) throws GeneralSecurityException {
        throw new GeneralSecurityException("InBody advertisement key not available");
    }
}
