/*
 * Checks for the console framework through FrameworkInstaller.start, whose callback reports
 * "framework: ready" and then calls play. play sends the store, mod search, achievement and metric
 * requests one after another without waiting for any answer, so answers arrive in whatever order
 * the services reply. Each answer becomes one line in results through report, which also writes it
 * to the log.
 */
package com.alvilia.tomoon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tv.zalvetra.console.api.GamerInfo;
import tv.zalvetra.console.api.OuyaFacade;
import tv.zalvetra.console.api.OuyaResponseListener;
import tv.zalvetra.console.api.Product;
import tv.zalvetra.console.api.Purchasable;
import tv.zalvetra.console.api.PurchaseResult;
import tv.zalvetra.console.api.Receipt;
import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.api.achievements.OuyaAchievements;
import tv.zalvetra.console.api.content.OuyaContent;
import tv.zalvetra.console.api.content.OuyaMod;
import tv.zalvetra.console.api.metrics.OuyaMetrics;
import tv.zalvetra.console.internal.FrameworkInstaller;

/**
 * The example game. It makes sure the console framework is there, then uses the store, community
 * mods, achievements and metrics, and reports what each call returned. The developer info (id and
 * public key) comes with the launching intent.
 */
public class MoonGameActivity extends Activity {
    /**
     * The intent extra that carries the developer bundle, holding the developer id and the
     * X.509-encoded public key bytes.
     */
    public static final String EXTRA_DEVELOPER_INFO = "developer_info";

    /** What each call returned, in the order the answers came. */
    public final List<String> results = new ArrayList<String>();

    private Bundle developerInfo;

    /**
     * Each line goes both to the log under the "MoonGame" tag and to results. results is public so
     * a test can read it once the calls have finished.
     */
    private void report(String result) {
        Log.i("MoonGame", result);
        results.add(result);
    }

    /** Reports a request's answer under its name. */
    private abstract class Report<T> implements OuyaResponseListener<T> {
        private final String name;

        Report(String name) {
            this.name = name;
        }

        /**
         * Subclasses only describe a successful result. Report formats success as "name:
         * description", failure as "name: failed (code) message" and cancellation as "name:
         * cancelled".
         */
        abstract String describe(T result);

        public void onSuccess(T result) {
            report(name + ": " + describe(result));
        }

        public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
            report(name + ": failed (" + errorCode + ") " + errorMessage);
        }

        public void onCancel() {
            report(name + ": cancelled");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, before FrameworkInstaller.start, so it is already set when the
        // callback later calls play.
        developerInfo = getIntent().getBundleExtra(EXTRA_DEVELOPER_INFO);
        // play runs only from this callback, so no store or content call is made until the
        // framework is ready.
        FrameworkInstaller.start(this, new Runnable() {
            @Override
            public void run() {
                report("framework: ready");
                play();
            }
        });
    }

    private void play() {
        OuyaFacade store = OuyaFacade.getInstance();
        // The store is initialised with the developer bundle before any request below is made.
        store.init(this, developerInfo);
        // Each product adds its name and formatted price followed by a space, and trim drops the
        // final space. One product gives "products: Moon Boots <price>".
        store.requestProductList(this, new String[] {"moon_boots"}, new Report<List<Product>>("products") {
            String describe(List<Product> products) {
                StringBuilder text = new StringBuilder();
                for (Product product : products) {
                    text.append(product.getName()).append(" ").append(product.getFormattedPrice()).append(" ");
                }
                return text.toString().trim();
            }
        });
        // Buys moon_boots under order id "order-1". On success the line carries the order id the
        // result returns.
        store.requestPurchase(this, new Purchasable("moon_boots", "order-1"), new Report<PurchaseResult>("purchase") {
            String describe(PurchaseResult result) {
                return "order " + result.getOrderId();
            }
        });
        store.requestReceipts(this, new Report<Collection<Receipt>>("receipts") {
            String describe(Collection<Receipt> receipts) {
                return receipts.size() + " receipt(s)";
            }
        });
        store.requestGamerInfo(this, new Report<GamerInfo>("gamer") {
            String describe(GamerInfo gamer) {
                return gamer.getUsername() + " (" + gamer.getUuid() + ")";
            }
        });

        final OuyaContent content = OuyaContent.getInstance();
        // The search runs inside onInitialized. OuyaContent sets its availability before telling
        // listeners, so the search sees that final value. If content is unavailable, the search
        // fails at once with CONTENT_NOT_AVAILABLE.
        content.registerInitializedListener(new OuyaContent.InitializedListener() {
            public void onInitialized() {
                content.search(OuyaContent.SortMethod.Rating, new OuyaContent.SearchListener() {
                    public void onResults(List<OuyaMod> mods, int totalResults) {
                        // The line starts with the total count and then lists each returned title,
                        // for example "mods: 1 found, Crater Run".
                        StringBuilder text = new StringBuilder("mods: " + totalResults + " found");
                        for (OuyaMod mod : mods) {
                            text.append(", ").append(mod.getTitle());
                        }
                        report(text.toString());
                    }

                    public void onError(int errorCode, String errorMessage) {
                        report("mods: failed (" + errorCode + ") " + errorMessage);
                    }
                });
            }

            public void onDestroyed() {
            }
        });
        try {
            // KeyFactory rebuilds the RSA public key from its X.509 bytes. If parsing fails,
            // content.init is never reached, so the initialized listener does not fire and no
            // search line is ever added.
            content.init(this, KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(developerInfo.getByteArray("tv.zalvetra.developer_public_key"))));
        } catch (java.security.GeneralSecurityException e) {
            report("mods: bad developer key");
        }

        OuyaAchievements achievements = OuyaAchievements.getInstance();
        achievements.init(this);
        // Only a success produces "achievement: first_landing unlocked". An error adds the code
        // and message instead.
        achievements.unlockAchievement(null, "first_landing", new OuyaAchievements.UnlockAchievementListener() {
            public void onUnlocked(OuyaProfile profile, String id) {
                report("achievement: " + id + " unlocked");
            }

            public void onError(OuyaProfile profile, String id, int errorCode, String errorMessage) {
                report("achievement: " + id + " failed (" + errorCode + ") " + errorMessage);
            }
        });

        OuyaMetrics.getInstance().logMetric(developerInfo.getString("tv.zalvetra.developer_id"), "level_started", null);
        // logMetric takes no listener, so this line is added right after the call whether or not
        // the console received the event.
        report("metric: level_started logged");
    }
}
