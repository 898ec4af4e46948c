/*
 * Holds achievements in an insertion-ordered map keyed by uuid, and calls that name an unknown
 * uuid get UNKNOWN_ACHIEVEMENT through their callbacks. An update takes two calls in order. First,
 * requestUpdatePayload stores 32 fresh random bytes on the achievement. Then unlockAchievement or
 * incrementAchievement hands the signature to checked, which clears that payload before comparing,
 * so each payload allows one attempt and a repeat without a new request gets BAD_SIGNATURE. An
 * increment is capped at the target, and reaching the target completes the achievement with the
 * current milliseconds as its completion time. getAchievement writes the fields into a Parcel and
 * reads the result back through the CREATOR.
 */
package tv.zalvetra.standin;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.api.achievements.OuyaAchievement;
import tv.zalvetra.console.internal.AchievementCallbacks;
import tv.zalvetra.console.internal.AchievementListCallbacks;
import tv.zalvetra.console.internal.AchievementsService;
import tv.zalvetra.console.internal.SignatureCallbacks;
import tv.zalvetra.console.internal.UpdateCallbacks;

/**
 * Stand-in for the console framework's achievements service (tv.zalvetra /
 * tv.zalvetra.console.api.achievements.AchievementsService): keeps each achievement's value, hands
 * out a fresh payload for every update and applies the update only when it comes back encrypted
 * with the developer's public key, which the private key here opens. An achievement's description,
 * points and hidden flag are those a test sets on it.
 */
public class AchievementsServiceStandIn extends AchievementsService.Stub {
    public static final String CLASS_NAME = "tv.zalvetra.console.api.achievements.AchievementsService";
    public static final int UNKNOWN_ACHIEVEMENT = 4001;
    public static final int BAD_SIGNATURE = 4003;

    /** One achievement; a test may set its description, points and hidden flag. */
    public static class Achievement {
        public String description;
        public int points;
        public boolean hidden;
        String name;
        String valueType;
        int target;
        int value;
        String completedAt;
        byte[] pendingPayload;
    }

    private final PrivateKey developerKey;
    private final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();
    private final OuyaProfile profile;

    public AchievementsServiceStandIn(PrivateKey developerKey) {
        this.developerKey = developerKey;
        Bundle values = new Bundle();
        values.putString(OuyaProfile.KEY_INTERNAL_ID, "profile-1");
        values.putString(OuyaProfile.KEY_USERNAME, "Ada");
        profile = new OuyaProfile(values);
    }

    /** valueType is "boolean" or "integer"; target is 1 for a boolean. */
    public Achievement addAchievement(String uuid, String name, String valueType, int target) {
        Achievement achievement = new Achievement();
        achievement.name = name;
        achievement.valueType = valueType;
        achievement.target = target;
        achievements.put(uuid, achievement);
        return achievement;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void loadAchievements(String internalId, AchievementListCallbacks callbacks) throws RemoteException {
        callbacks.onLoaded(profile.getInternalID(), "default");
    }

    @Override
    public void getAchievement(String internalId, String packageName, String uuid, AchievementCallbacks callbacks)
            throws RemoteException {
        Achievement achievement = achievements.get(uuid);
        if (achievement == null) {
            callbacks.onError(profile, UNKNOWN_ACHIEVEMENT, "Unknown achievement " + uuid);
            return;
        }
        // Written in the achievement's parcel order, as the service process would.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(1);
        parcel.writeString(uuid);
        parcel.writeString(achievement.name);
        parcel.writeString(achievement.description);
        parcel.writeInt(achievement.points);
        parcel.writeString(achievement.valueType);
        parcel.writeInt(achievement.target);
        parcel.writeInt(achievement.value);
        parcel.writeByte((byte) (achievement.hidden ? 1 : 0));
        parcel.writeString(packageName);
        parcel.writeByte((byte) (achievement.completedAt != null ? 1 : 0));
        parcel.writeString(achievement.completedAt);
        parcel.writeString(sign(uuid + ":" + achievement.value));
        parcel.setDataPosition(0);
        OuyaAchievement result = OuyaAchievement.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        callbacks.onAchievementLoaded(profile, result);
    }

    @Override
    public void requestUpdatePayload(String internalId, String uuid, int amount, SignatureCallbacks callbacks)
            throws RemoteException {
        Achievement achievement = achievements.get(uuid);
        if (achievement == null) {
            callbacks.onError(profile, UNKNOWN_ACHIEVEMENT, "Unknown achievement " + uuid);
            return;
        }
        achievement.pendingPayload = new byte[32];
        new SecureRandom().nextBytes(achievement.pendingPayload);
        callbacks.onPayloadReady(achievement.pendingPayload);
    }

    @Override
    public void unlockAchievement(String internalId, String uuid, String signature, UpdateCallbacks callbacks)
            throws RemoteException {
        Achievement achievement = checked(uuid, signature, callbacks);
        if (achievement != null) {
            complete(achievement, callbacks);
        }
    }

    @Override
    public void incrementAchievement(String internalId, String uuid, String signature, int amount,
            UpdateCallbacks callbacks) throws RemoteException {
        Achievement achievement = checked(uuid, signature, callbacks);
        if (achievement != null) {
            achievement.value = Math.min(achievement.target, achievement.value + amount);
            callbacks.onValueChanged(profile, achievement.value);
            if (achievement.value >= achievement.target) {
                complete(achievement, callbacks);
            }
        }
    }

    private void complete(Achievement achievement, UpdateCallbacks callbacks) throws RemoteException {
        achievement.value = achievement.target;
        achievement.completedAt = String.valueOf(System.currentTimeMillis());
        callbacks.onCompleted(profile);
    }

    /** The achievement, when the signature opens to its pending payload; else reports an error. */
    private Achievement checked(String uuid, String signature, UpdateCallbacks callbacks) throws RemoteException {
        Achievement achievement = achievements.get(uuid);
        if (achievement == null) {
            callbacks.onError(profile, UNKNOWN_ACHIEVEMENT, "Unknown achievement " + uuid);
            return null;
        }
        byte[] payload = achievement.pendingPayload;
        achievement.pendingPayload = null;
        if (Console.isSignedBy(developerKey, signature, payload)) {
            return achievement;
        }
        callbacks.onError(profile, BAD_SIGNATURE, "Signature does not match the update");
        return null;
    }

    private String sign(String text) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(developerKey);
            signature.update(text.getBytes());
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
