/*
 * Wraps a crypto failure in a StorageException, passing false as the flag for AEADBadTagException
 * or KeyPermanentlyInvalidatedException and true for any other exception.
 */
package app.core;

import android.security.keystore.KeyPermanentlyInvalidatedException;

import javax.crypto.AEADBadTagException;

public abstract class CryptoErrors {
    public static final StorageException wrapCryptoError(String str, Exception exc) {
        return new StorageException(str, exc, !(exc instanceof AEADBadTagException) && !(exc instanceof KeyPermanentlyInvalidatedException));
    }
}
