package tv.zalvetra.console.internal;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Signs payloads for the console's services by encrypting them with the developer's public key.
 * The key is handed in by the init calls that receive it.
 */
public class AchievementSigner {
    private static final AchievementSigner instance = new AchievementSigner();

    private PublicKey publicKey;

    public static AchievementSigner getInstance() {
        return instance;
    }

    private AchievementSigner() {
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * RSA with PKCS#1 v1.5 padding, Base64-encoded. Throws when no key has been set.
     */
    public String sign(byte[] data) throws GeneralSecurityException {
        if (publicKey == null) {
            throw new InvalidKeyException("No developer public key");
        }
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT);
    }
}
