/*
 * Builds a launcher from an optional JSON object that may hold a version code and an intent
 * description. It starts the parsed intent as an activity, and only when one was parsed.
 */
package tv.zalvetra.console.internal;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

class ActivityLauncher implements Launchable {
  protected Context context = null;
  protected int versionCode = -1;
  protected Intent intent = null;

  public ActivityLauncher(Context context, JSONObject json) {
    this.context = context;

    if (json != null) {
      // optInt yields 0 when the key is absent, so versionCode stays -1 only when json itself is
      // null.
      versionCode = json.optInt("versionCode");
      JSONObject intentJson = json.optJSONObject("intent");
      if (intentJson != null) {
        intent = JsonIntentParser.parse(intentJson);
      }
    }
  }

  @Override
  public boolean isAvailable() {
    return getIntent() != null;
  }

  @Override
  public int getVersionCode() {
    return versionCode;
  }

  @Override
  public void launch(ResultCallback callback) {
    if (isAvailable()) {
      Intent intent = getIntent();
      // Starting an activity from a Context that is not an Activity requires
      // FLAG_ACTIVITY_NEW_TASK; the flag is added to the stored intent itself.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    }
  }

  Intent getIntent() {
    return intent;
  }
}
