/*
 * Tests OuyaAchievements against an achievements service and a metrics service registered through
 * Console, with achievements signed by one developer key pair. setUp adds a boolean achievement
 * worth 1 and an integer one reaching 10. It then passes the developer id and public key to
 * OuyaFacade.init, inits the achievements singleton, and idles the main looper so the connection
 * is up before a test runs. Listeners append each callback to events as a short string, so each
 * test asserts the exact order of outcomes.
 */
package tv.zalvetra.console.api.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.api.OuyaFacade;
import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.internal.AchievementSigner;
import tv.zalvetra.standin.Console;
import tv.zalvetra.standin.MetricsServiceStandIn;
import tv.zalvetra.standin.AchievementsServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OuyaAchievementsTest {
    /**
     * Static, so the key pair is generated once and reused by every test; each new service signs
     * with its private half.
     */
    private static KeyPair developerKeys;
    private final Application app = RuntimeEnvironment.getApplication();
    private final OuyaAchievements achievements = OuyaAchievements.getInstance();
    /**
     * One log shared by both listeners; tests compare its entries in order.
     */
    private final List<String> events = new ArrayList<String>();

    private final OuyaAchievements.UnlockAchievementListener unlockListener = new OuyaAchievements.UnlockAchievementListener() {
        public void onUnlocked(OuyaProfile profile, String id) { events.add("unlocked " + id); }
        public void onError(OuyaProfile profile, String id, int errorCode, String errorMessage) { events.add("error " + errorCode); }
    };

    private final OuyaAchievements.IncrementAchievementListener incrementListener = new OuyaAchievements.IncrementAchievementListener() {
        public void onCompleted(OuyaProfile profile, String uuid) { events.add("completed " + uuid); }
        public void onIncremented(OuyaProfile profile, String uuid, int newValue) { events.add("value " + newValue); }
        public void onError(OuyaProfile profile, String uuid, int errorCode, String errorMessage) { events.add("error " + errorCode); }
    };

    @Before
    public void setUp() throws Exception {
        if (developerKeys == null) {
            developerKeys = Console.newDeveloperKeys();
        }
        AchievementsServiceStandIn service = new AchievementsServiceStandIn(developerKeys.getPrivate());
        service.addAchievement("first-win", "First win", "boolean", 1);
        service.addAchievement("ten-coins", "Ten coins", "integer", 10);
        Console.register(app, AchievementsServiceStandIn.CLASS_NAME, service);
        Console.register(app, MetricsServiceStandIn.CLASS_NAME, new MetricsServiceStandIn());
        // The game's developer key reaches the signer through the store's init.
        Bundle developerInfo = new Bundle();
        developerInfo.putString("tv.zalvetra.developer_id", "dev-1");
        developerInfo.putByteArray("tv.zalvetra.developer_public_key", developerKeys.getPublic().getEncoded());
        OuyaFacade.getInstance().init(app, developerInfo);
        achievements.init(app);
        // Runs queued main-thread work so the service binding started by both init calls completes
        // before a test calls in.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null if the load failed, or if the listener had not been called by the time
     * getAchievement returned, because found is only filled by onAchievementLoaded.
     */
    private OuyaAchievement get(String id) {
        // A one-element array lets the anonymous listener write the result.
        final OuyaAchievement[] found = new OuyaAchievement[1];
        achievements.getAchievement(null, id, new OuyaAchievements.GetAchievementListener() {
            public void onAchievementLoaded(OuyaProfile profile, OuyaAchievement achievement) { found[0] = achievement; }
            public void onAchievementLoadFailed(OuyaProfile profile, String id, int errorCode, String errorMessage) { }
        });
        return found[0];
    }

    @Test
    public void lockedAchievementKeepsItsSignatureAndUnlockCompletesIt() {
        OuyaAchievement locked = get("first-win");
        assertTrue(achievements.isAvailable());
        assertFalse(locked.isUnlocked());
        assertEquals(OuyaAchievement.ValueType.Boolean, locked.getValueType());
        // Even while locked, the achievement carries a non-empty signature from the service.
        assertTrue(locked.getSignature() != null && !locked.getSignature().isEmpty());

        achievements.unlockAchievement(null, "first-win", unlockListener);
        assertEquals(List.of("unlocked first-win"), events);
        assertTrue(get("first-win").isUnlocked());
    }

    @Test
    public void incrementReportsTheValueThenCompletionAndRefusesNonPositiveAmounts() {
        achievements.incrementAchievement(null, "ten-coins", 4, incrementListener);
        achievements.incrementAchievement(null, "ten-coins", 0, incrementListener);
        achievements.incrementAchievement(null, "ten-coins", 7, incrementListener);
        // Trace: 4 gives value 4. A 0 is refused with 4004 and changes nothing. Adding 7 would
        // give 11, but 10 is reported and then completion, so the value stops at the target.
        assertEquals(List.of("value 4", "error 4004", "value 10", "completed ten-coins"), events);
        assertEquals(10, get("ten-coins").getCurrentValue());
    }

    @Test
    public void payloadSignedWithAnotherKeyFails() throws Exception {
        // A fresh pair's public key cannot verify the service's signatures, so the unlock reports
        // BAD_SIGNATURE and the achievement stays locked.
        AchievementSigner.getInstance().setPublicKey(Console.newDeveloperKeys().getPublic());
        achievements.unlockAchievement(null, "first-win", unlockListener);
        assertEquals(List.of("error " + AchievementsServiceStandIn.BAD_SIGNATURE), events);
        assertFalse(get("first-win").isUnlocked());
    }
}
