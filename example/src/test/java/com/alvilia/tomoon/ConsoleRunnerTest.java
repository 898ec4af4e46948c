package com.alvilia.tomoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.api.Product;
import tv.zalvetra.standin.AchievementsServiceStandIn;
import tv.zalvetra.standin.Console;
import tv.zalvetra.standin.ContentServiceStandIn;
import tv.zalvetra.standin.IapServiceStandIn;
import tv.zalvetra.standin.MetricsServiceStandIn;
import tv.zalvetra.standin.UpdateServiceStandIn;

/**
 * Plays the console for the example game: registers the stand-ins for the framework's services,
 * starts the game and prints what each of its calls returned.
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleRunnerTest {

    @Test
    public void gameRunsOnTheConsole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        KeyPair developerKeys = Console.newDeveloperKeys();

        // The framework is installed before the game is built, because onCreate starts
        // FrameworkInstaller straight away.
        UpdateServiceStandIn.installFramework(app, 20);
        Console.register(app, UpdateServiceStandIn.COMPONENT.getClassName(), new UpdateServiceStandIn(app, 20));
        MetricsServiceStandIn metrics = new MetricsServiceStandIn();
        Console.register(app, MetricsServiceStandIn.CLASS_NAME, metrics);
        IapServiceStandIn store = new IapServiceStandIn(developerKeys.getPrivate(), "gamer-1", "Ada");
        store.addProduct(new Product("moon_boots", "Moon Boots", 199, 1.99, "USD", 1.99, 0, "Low gravity",
                null, Product.Type.ENTITLEMENT));
        Console.register(app, IapServiceStandIn.CLASS_NAME, store);
        ContentServiceStandIn content = new ContentServiceStandIn(app, developerKeys.getPrivate(), "Ada");
        // One published mod titled "Crater Run" gives the game's rating search something to
        // return.
        content.addPublished("Crater Run", "levels", 4, "level.json", "{}");
        Console.register(app, ContentServiceStandIn.CLASS_NAME, content);
        AchievementsServiceStandIn achievements = new AchievementsServiceStandIn(developerKeys.getPrivate());
        // Defines first_landing, the achievement the game unlocks, and the success line asserted
        // at the end depends on it.
        achievements.addAchievement("first_landing", "First landing", "boolean", 1);
        Console.register(app, AchievementsServiceStandIn.CLASS_NAME, achievements);
        // Keeps the service connections from getting onServiceDisconnected when the code unbinds
        // them.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), MoonGameActivity.class.getName());
        // Puts the game's activity on top of the task list, which is how ApkInstallerTest also
        // signals that the app is back in front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));

        Bundle developerInfo = new Bundle();
        developerInfo.putString("tv.zalvetra.developer_id", "moon-dev");
        developerInfo.putByteArray("tv.zalvetra.developer_public_key", developerKeys.getPublic().getEncoded());
        Intent launch = new Intent(app, MoonGameActivity.class).putExtra(MoonGameActivity.EXTRA_DEVELOPER_INFO, developerInfo);
        // setup runs the activity through create, start and resume, and onCreate starts every
        // request.
        MoonGameActivity game = Robolectric.buildActivity(MoonGameActivity.class, launch).setup().get();
        // Waits up to 5000 ms for at least eight lines: the framework line, four store answers,
        // the mod search, the achievement and the metric.
        Console.runUntil(5000, () -> game.results.size() >= 8);

        System.out.println("What the example game's calls returned:");
        for (String result : game.results) {
            System.out.println("  " + result);
        }
        System.out.println("  metrics the console received: " + metrics.events);
        assertEquals(8, game.results.size());
        assertTrue(game.results.contains("purchase: failed (" + IapServiceStandIn.UNPAID + ") Payment not made"));
        assertTrue(game.results.contains("achievement: first_landing unlocked"));
    }
}
