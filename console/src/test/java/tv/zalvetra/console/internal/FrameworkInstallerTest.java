/*
 * Tests FrameworkInstaller.start, which compares the installed framework version with an update
 * service and then either continues at once, asks to update, or shows a failure dialog. The start
 * helper installs the given version unless it is 0, registers an update service offering
 * serverVersion, and passes a callback that sets completed[0]; completion means the game may go
 * on. Dialogs are found by polling until the latest AlertDialog has a given title. setUp sets the
 * locale to English, restored after each test, and reports the app's own Game activity as the top
 * task.
 */
package tv.zalvetra.console.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tv.zalvetra.standin.Console;
import tv.zalvetra.standin.UpdateServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FrameworkInstallerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();
    /**
     * A one-element array lets the lambda passed to start set it.
     */
    private final boolean[] completed = new boolean[1];

    @Before
    public void setUp() {
        Locale.setDefault(Locale.ENGLISH);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "Game");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Fails the test if done is still false after 5000 ms.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        assertTrue(Console.runUntil(5000, done));
    }

    private void start(int installedVersion, int serverVersion) throws InterruptedException {
        // A version of 0 or less leaves no framework installed, as in
        // noFrameworkAndNoBundledCopyFails.
        if (installedVersion > 0) {
            UpdateServiceStandIn.installFramework(app, installedVersion);
        }
        Console.register(app, UpdateServiceStandIn.COMPONENT.getClassName(), new UpdateServiceStandIn(app, serverVersion));
        FrameworkInstaller.start(app, () -> completed[0] = true);
    }

    private static AlertDialog dialogTitled(String title) throws InterruptedException {
        // Checks the title as well, because an earlier dialog such as the prompt stays the latest
        // until the next one appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void upToDateFrameworkGoesStraightOn() throws Exception {
        start(20, 20);
        // With equal versions, the callback runs and no dialog is ever shown.
        await(() -> completed[0]);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void olderFrameworkIsUpdatedFromTheServerThenTheGameGoesOn() throws Exception {
        start(10, 15);
        AlertDialog prompt = dialogTitled("Console framework");
        assertEquals("This game needs a newer console framework. Update it now?", shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await(() -> completed[0]);
        // Accepting the prompt installs the server's version 15, read back from the package
        // manager.
        assertEquals(15, app.getPackageManager().getPackageInfo("tv.zalvetra", 0).versionCode);
    }

    @Test
    public void decliningTheUpdateShowsTheLocalisedFailure() throws Exception {
        Locale.setDefault(Locale.FRANCE);
        start(10, 15);
        AlertDialog prompt = dialogTitled("Framework de la console");
        // Under Locale.FRANCE, the prompt's title and button come from French strings.
        assertEquals("Installer", prompt.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // No French text for the failure itself: the English one is shown.
        AlertDialog failure = dialogTitled("Framework not installed");
        assertEquals("The game cannot continue without the framework update.", shadowOf(failure).getMessage());
        assertEquals("OK", failure.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Declining leaves the completion callback uncalled.
        assertFalse(completed[0]);
    }

    @Test
    public void cancellingTheUpdatePromptShowsTheFailure() throws Exception {
        start(10, 15);
        // Cancelling the prompt leads to the same failure as declining it.
        dialogTitled("Console framework").cancel();

        AlertDialog failure = dialogTitled("Framework not installed");
        assertEquals("The game cannot continue without the framework update.", shadowOf(failure).getMessage());
        assertFalse(completed[0]);
    }

    @Test
    public void noFrameworkAndNoBundledCopyFails() throws Exception {
        start(0, 15);
        AlertDialog failure = dialogTitled("Framework not installed");
        // With nothing installed, the message differs from the update failure: it names the
        // framework, not the framework update.
        assertEquals("The game cannot continue without the framework.", shadowOf(failure).getMessage());
        assertFalse(completed[0]);
    }
}
