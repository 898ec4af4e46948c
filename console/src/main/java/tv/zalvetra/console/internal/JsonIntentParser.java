/*
 * Builds an Android Intent from a JSON description and returns null when the description is null
 * or cannot be read. parse calls parseIntent, which fills a new Intent in a fixed order: action,
 * categories, flags, data, component, selector, then extras. A JSONException from any step
 * discards the partly built Intent. The selector is parsed by a recursive call with
 * includeSelector false, so a selector may not carry its own selector. Unknown flag names are only
 * logged, so they never fail the parse.
 */
package tv.zalvetra.console.internal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JsonIntentParser
{
    /**
     * Entry point. Selectors are allowed one level deep.
     */
    public static Intent parse(JSONObject obj) {
        return parseIntent(obj, true);
    }

    /**
     * includeSelector is false only for the nested selector call, which stops recursion after one
     * level.
     */
    private static Intent parseIntent(JSONObject obj, final boolean includeSelector) {
        Intent i = null;

        if (obj != null) {
            try {
                i = new Intent();
                applyAction(i, obj);
                applyCategories(i, obj);
                applyFlags(i, obj);
                applyData(i, obj);
                applyComponent(i, obj);
                applySelector(i, obj, includeSelector);
                applyExtras(i, obj);
            } catch (JSONException e) {
                Log.e("JsonIntentParser", "Unable to parse", e);
                // Drops the partly filled Intent so callers see either a complete result or null,
                // never a half-applied one.
                i = null;
            }
        }

        return i;
    }

    private static void applyAction(final Intent intent, final JSONObject obj)
        throws JSONException
    {
        // getString throws when "action" is missing, so an object such as {"categories":["x"]}
        // with no action yields null from parseIntent.
        String action = obj.getString("action");
        intent.setAction(action);
        Log.d("JsonIntentParser", "Setting action: " + action);
    }

    private static void applyData(final Intent intent, final JSONObject obj)
    {
        JSONObject data = obj.optJSONObject("data");
        if (data != null) {
            // optString returns an empty string when the key is absent, so a missing and an empty
            // "uri" both skip the data step.
            final String uri = data.optString("uri");
            if (!uri.isEmpty()) {
                Uri dataUri = Uri.parse(uri);
                Log.d("JsonIntentParser", "Setting data uri: " + dataUri);
                intent.setDataAndNormalize(dataUri);

                // If the data was there, check to see if the mime type was there.
                final String mimeType = data.optString("mimeDataType");
                // A mime type is read only inside the uri branch; a "mimeDataType" without a "uri"
                // is ignored.
                if (!mimeType.isEmpty()) {
                    Log.d("JsonIntentParser", "Setting mime type: " + mimeType);
                    // Setting the type alone would clear the data set above.
                    intent.setDataAndTypeAndNormalize(dataUri, mimeType);
                }
            }
        }
    }

    private static void applyCategories(final Intent intent, final JSONObject obj)
        throws JSONException
    {
        // An absent "categories" array adds no categories.
        final JSONArray categories = obj.optJSONArray("categories");
        if (categories != null) {
            for (int i = 0; i < categories.length(); i++) {
                Log.d("JsonIntentParser", "Adding category: " + categories.getString(i));
                intent.addCategory(categories.getString(i));
            }
        }
    }

    private static void applyFlags(final Intent intent, final JSONObject obj)
        throws JSONException
    {
        final JSONArray addedFlags = obj.optJSONArray("addedFlags");
        if (addedFlags != null) {
            for (int i = 0; i < addedFlags.length(); i++) {
                String flagName = addedFlags.getString(i);

                try {
                    // Looks up a public static int field on Intent by name, such as
                    // "FLAG_ACTIVITY_NEW_TASK", and reads it with a null receiver because it is
                    // static. addFlags ORs each value in, so the order of names does not matter.
                    int flag = Intent.class.getField(flagName).getInt(null);
                    intent.addFlags(flag);
                    Log.d("JsonIntentParser", "Adding flag: Intent." + flagName);

                } catch (NoSuchFieldException e) {
                    // An unknown name is logged and skipped, and the loop goes on with the next
                    // flag.
                    Log.e("JsonIntentParser", "Unable to handle flag " + flagName, e);
                } catch (IllegalAccessException e) {
                    Log.e("JsonIntentParser", "Unable to read flag " + flagName, e);
                }
            }
        }
    }

    private static void applyComponent(final Intent intent, final JSONObject obj)
    {
        final JSONObject component = obj.optJSONObject("componentName");
        if (component != null) {
            final String packageName = component.optString("packageName");
            final String className = component.optString("className");

            // A packageName with a className makes the Intent explicit. A packageName alone only
            // restricts it to that package. A className without a package is ignored.
            if (!packageName.isEmpty()) {
                if (!className.isEmpty()) {
                    Log.d("JsonIntentParser", "Setting pkg " + packageName + " and class " + className);
                    intent.setClassName(packageName, className);
                } else {
                    Log.d("JsonIntentParser", "Setting pkg" + packageName);
                    intent.setPackage(packageName);
                }
            }
        }
    }

    /**
     * The selector is set only when parsing succeeds.
     */
    private static void applySelector(final Intent i, final JSONObject obj, final boolean includeSelector)
    {
        if (!includeSelector)
            return;

        final JSONObject selectorObj = obj.optJSONObject("selector");
        if (selectorObj == null)
            return;

        Log.d("JsonIntentParser", "BEGIN Reading selector intent");
        // parseIntent catches its own JSONException, so a bad selector returns null here and the
        // outer Intent still succeeds without a selector.
        final Intent selector = parseIntent(selectorObj, false);
        Log.d("JsonIntentParser", "END Reading selector intent");

        if (selector != null) {
            Log.d("JsonIntentParser", "Setting selector intent");
            i.setSelector(selector);
        }
    }

    private static void applyExtras(final Intent intent, final JSONObject obj)
        throws JSONException
    {
        final JSONArray extras = obj.optJSONArray("extras");
       if (extras != null) {
           final Bundle bundle = new Bundle();

           for (int i = 0; i < extras.length(); i++) {
               // Each element must be an object with "name" and "type"; a missing key throws and
               // voids the whole Intent.
               final JSONObject extra = extras.getJSONObject(i);
               final String name = extra.getString("name");
               final String type = extra.getString("type");

               applyExtra(intent, extra, name, type);
           }

           intent.putExtras(bundle);
       }
    }

    /**
     * The type string picks the typed putExtra overload and the matching typed getter. For
     * example, {"name":"n","type":"int","value":3} stores the int 3. An unrecognised type stores
     * nothing.
     */
    private static void applyExtra(final Intent intent, final JSONObject extra, final String name, final String type)
        throws JSONException
    {
        if ("int".equals(type)) {
            intent.putExtra(name, extra.getInt("value"));
        } else if ("long".equals(type)) {
            intent.putExtra(name, extra.getLong("value"));
        } else if ("string".equals(type)) {
            intent.putExtra(name, extra.getString("value"));
        } else if ("boolean".equals(type)) {
            intent.putExtra(name, extra.getBoolean("value"));
        } else if ("double".equals(type)) {
            intent.putExtra(name, extra.getDouble("value"));
        }

        // getString("value") runs for every type, including unrecognised ones, so an extra without
        // "value" throws here.
        Log.d("JsonIntentParser", "Adding extra '" + name + "': '" + extra.getString("value") + "' as type " + type);
    }
}
