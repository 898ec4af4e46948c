package tv.zalvetra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;

/**
 * Plays the console framework (package tv.zalvetra) for Robolectric: a bind to one of its
 * services reaches the stand-in registered under that service's class name.
 */
public final class Console {
    private Console() {
    }

    public static void register(Application application, String className, IBinder service) {
        ComponentName component = new ComponentName("tv.zalvetra", className);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, service);
    }

    /** A developer's key pair: the game holds the public key, the console's services the private one. */
    public static KeyPair newDeveloperKeys() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * True when signature is the expected bytes encrypted with the developer's public key, as the
     * library's AchievementSigner makes it; the private key opens it.
     */
    public static boolean isSignedBy(PrivateKey developerKey, String signature, byte[] expected) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, developerKey);
            return expected != null && Arrays.equals(expected, cipher.doFinal(Base64.decode(signature, Base64.DEFAULT)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Runs the main looper while the framework's and the library's background threads work, until
     * done holds or about maxMillis have passed; returns done.
     */
    public static boolean runUntil(int maxMillis, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < maxMillis / 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }
}
