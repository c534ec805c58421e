package com.renreria.mate.connectivity;

import static com.renreria.mate.connectivity.Pads.ADDRESS;
import static com.renreria.mate.connectivity.Pads.app;
import static com.renreria.mate.connectivity.Pads.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.renreria.cdl.enums.InkDeviceType;
import com.renreria.mate.LibraryActivity;
import com.renreria.mate.MateTestRunner;
import com.renreria.mate.onboarding.OnboardingActivity;
import com.renreria.mate.R;
import com.renreria.mate.pairing.PairDeviceActivity;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.util.Activities;
import com.renreria.mate.util.ActivityHelper;
import com.renreria.mate.view.DeviceConnectionView;
import com.renreria.smartpad.clients.StandInPad;
import com.renreria.smartpad.enums.DeviceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(MateTestRunner.class)
public class PairDeviceTest {

    /**
     * Each test assigns this before calling any screen helper; every lookup below goes through it.
     */
    private FragmentActivity activity;
    /**
     * Not final because the onboarding test hosts the same pairing screens under a different nav
     * host and switches to it part-way through.
     */
    private int navHost = R.id.pair_nav_host_fragment;

    private NavController nav() {
        return Navigation.findNavController(activity, navHost);
    }

    /**
     * The primary navigation fragment of the nav host is the destination on show, so looking it up
     * from the host each time stays correct after every navigation replaces the fragment.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(navHost).getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private View screen() {
        // requireView throws if the fragment has no view yet, which is why callers wait for the
        // destination first.
        return current().requireView();
    }

    /**
     * Matching the destination id is not enough: the new fragment's views are built by tasks still
     * queued on the main looper, so one more idle runs them before the caller looks up buttons.
     */
    private void waitForScreen(int destination) throws Exception {
        waitFor(() -> nav().getCurrentDestination().getId() == destination);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before // too: a service start that an earlier test left on its way does not count for this one
    @After
    public void stopServiceAndPads() {
        Pads.stopServiceAndPads();
    }

    /** From the app to the scan: the first device type (Augmented Paper), orientation, turned on. */
    private void scan() throws Exception {
        // The permission, location and Bluetooth conditions are put in place before anything
        // launches.
        Pads.satisfyPreconditions();
        Pads.launchApp();
        // The pairing activity is built directly from the intent the app's helper makes for it,
        // after the launcher has run.
        activity = Robolectric.buildActivity(PairDeviceActivity.class, ActivityHelper.intentTo(Activities.PairDevice.INSTANCE)).setup().get();
        chooseAndScan();
    }

    /**
     * Shared by the scan and onboarding paths: it picks the first row (position 0) of the device
     * list, then goes through orientation and turn-on to the scan screen. It relies on the idle in
     * waitForScreen having laid out that row, since findViewHolderForAdapterPosition returns null
     * for a row not yet bound.
     */
    private void chooseAndScan() throws Exception {
        waitForScreen(R.id.choose_device_dest);
        RecyclerView devices = screen().findViewById(R.id.devicesRecyclerView);
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        screen().findViewById(R.id.nextButton).performClick();
        waitForScreen(R.id.device_orientation_dest);
        screen().findViewById(R.id.nextButton).performClick();
        waitForScreen(R.id.turn_on_device_dest);
        ((DeviceConnectionView) screen().findViewById(R.id.deviceConnectionView)).getPrimaryButton().performClick();
        waitForScreen(R.id.scan_for_devices_dest);
    }

    /**
     * Success is checked on both sides: the app stored the pad's address, and the pad itself
     * reports being paired.
     */
    private void tapToConfirm(StandInPad pad) throws Exception {
        waitForScreen(R.id.tap_to_confirm_dest);
        assertTrue(pad.isAwaitingTap());
        pad.pressButton();
        waitForScreen(R.id.pairing_success_dest);
        assertEquals(pad.address, Preferences.getDevicePreferences(app()).getDeviceAddress());
        assertTrue(pad.isPaired());
    }

    /** A finger's tap at the middle of the view, through its window: a view of no size takes none. */
    private static void tap(View view) {
        // getLocationInWindow gives the top-left in window coordinates, the frame the root view
        // dispatches in; a 200 by 100 view at (40, 300) is tapped at (140, 350).
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        // Both events share one down time, so the pair reads as a quick tap rather than a held
        // press.
        long now = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click work the view posted before the next tap is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pairsThePadFoundAndResetsItsMemoryOnFiveTaps() throws Exception {
        StandInPad pad = StandInPad.add(ADDRESS, DeviceType.MONT_BLANC, "My pad");
        // Giving the pad one page lets the reset show up as the page count falling from 1 to 0.
        pad.addPage(1000, new int[]{100, 100, 500, 200, 200, 500});
        scan();
        // the one pad found is connected to, and waits for the tap on its button
        tapToConfirm(pad);
        // The saved device type follows from the first row chosen in the device list.
        assertEquals(InkDeviceType.MB_AUGMENTED_PAPER, Preferences.getDevicePreferences(app()).getDeviceType());

        View picture = ((DeviceConnectionView) screen().findViewById(R.id.deviceConnectionView)).getImageView();
        for (int i = 0; i < 5; i++) {
            tap(picture);
        }
        // The confirmation appears only after the taps are handled, so it is polled rather than
        // read at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> pad.getPageCount() == 0);
        waitFor(() -> app().getString(R.string.reset_memory_success).equals(ShadowToast.getTextOfLatestToast()));

        ((DeviceConnectionView) screen().findViewById(R.id.deviceConnectionView)).getPrimaryButton().performClick();
        // Finishing happens on the click itself, while the service start has to be waited for.
        assertTrue(activity.isFinishing());
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
        assertEquals(SmartpadService.class.getName(), shadowOf(app()).peekNextStartedService().getComponent().getClassName());
    }

    /**
     * Pad two is the second one added, so choosing list position 1 is expected to pick it, and
     * tapToConfirm then checks that exact pad.
     */
    @Test
    public void twoPadsFoundAreListedAndTheOneChosenIsPaired() throws Exception {
        StandInPad.add("00:11:22:AA:BB:01", DeviceType.MONT_BLANC, "Pad one");
        StandInPad second = StandInPad.add("00:11:22:AA:BB:02", DeviceType.MONT_BLANC, "Pad two");
        scan();
        Fragment scanScreen = current();
        // The list is a dialog fragment that is a child of the scan screen, found by the tag it is
        // shown with.
        waitFor(() -> scanScreen.getChildFragmentManager().findFragmentByTag("DEVICE_DIALOG_TAG") != null);
        View list = scanScreen.getChildFragmentManager().findFragmentByTag("DEVICE_DIALOG_TAG").requireView();
        ListView names = list.findViewById(R.id.sparkNamesListView);
        // Choosing before both pads are listed could hit an adapter with fewer rows.
        waitFor(() -> names.getCount() == 2);
        // The row view is taken from the adapter, because the list's own row views may not be laid
        // out yet.
        names.performItemClick(names.getAdapter().getView(1, null, names), 1, 1);
        list.findViewById(R.id.confirmButton).performClick();
        tapToConfirm(second);
    }

    @Test
    public void noPadFoundEndsTheScanAndStartingOverGoesBackToTheDeviceChoice() throws Exception {
        scan();
        // the scan gives up after a minute
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForScreen(R.id.choose_device_dest);
    }

    @Test
    public void pairingDuringOnboardingGoesThroughPromoAndDisclaimerToTheLibrary() throws Exception {
        StandInPad pad = StandInPad.add(ADDRESS, DeviceType.MONT_BLANC, "My pad");
        Pads.satisfyPreconditions();
        Pads.launchApp();
        // 600 ms of looper time lets the launcher start its next activity; that recorded intent is
        // then used to build the onboarding activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        activity = Robolectric.buildActivity(OnboardingActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        // From here every screen helper looks under the onboarding nav host.
        navHost = R.id.onboarding_nav_host_fragment;
        activity.findViewById(R.id.agreeButton).performClick();
        waitForScreen(R.id.introduction_dest);
        ((DeviceConnectionView) screen().findViewById(R.id.deviceConnectionView)).getPrimaryButton().performClick();
        chooseAndScan();
        // The pad is pressed without the checks in tapToConfirm, because onboarding shows further
        // screens before success.
        waitForScreen(R.id.tap_to_confirm_dest);
        pad.pressButton();

        waitForScreen(R.id.inkspace_promo_dest);
        screen().findViewById(R.id.loginButton).performClick();
        waitForScreen(R.id.pairing_declaimer_dest);
        screen().findViewById(R.id.useOfflineButton).performClick();
        waitForScreen(R.id.pairing_success_dest);
        assertEquals(ADDRESS, Preferences.getDevicePreferences(app()).getDeviceAddress());
        ((DeviceConnectionView) screen().findViewById(R.id.deviceConnectionView)).getPrimaryButton().performClick();
        // The next activity is read from the onboarding activity's shadow, where it recorded the
        // start.
        assertEquals(LibraryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Preferences.getAppPreferences(app()).isOnBoardingCompleted());
        // The test waits until the service start is recorded, so the cleanup after the test finds
        // it, runs it and destroys it.
        waitFor(() -> shadowOf(app()).peekNextStartedService() != null);
    }
}
