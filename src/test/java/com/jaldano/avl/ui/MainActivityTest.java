/*
 * Checks how MainActivity answers its inputs on a launched instance: a returned file selection, a
 * menu sector chosen with no network, the risk-count broadcast and the sizing of its custom
 * widgets. Each test calls the activity's callbacks directly rather than clicking through. It then
 * reads toasts, dialogs, started intents or drawable resource ids back from Robolectric's shadows.
 */
package com.jaldano.avl.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;

import com.jaldano.avl.AppHost;
import com.jaldano.avl.R;
import com.jaldano.avl.data.AppPreferences;
import com.jaldano.avl.widgets.CircleMenuView;
import com.jaldano.avl.widgets.CircleProgressBar;
import com.jaldano.avl.widgets.dialog.CommonDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void anEmptySelectionOfFilesShowsTheNoFilesMessage() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // SelectFileActivity returns an empty selection
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_paths", new ArrayList<String>()));
        assertEquals(main.getString(R.string.no_files), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoNetworkTheUpdateSectorOffersTheNetworkSettings() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) main.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Sector 3, offline, shows a dialog whose yes button opens the wireless settings.
        main.onSectorSelected(3);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_yes).performClick();
        assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void theResultButtonTakesTheColourOfTheWorstRisk() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // The button is checked only after the APP_INSTALL_REMOVE broadcast and a looper idle, so
        // each count change is followed by both.
        AppPreferences.getInstance().setGrayCount(1);
        main.sendBroadcast(new Intent("com.jaldano.avl.APP_INSTALL_REMOVE"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.scan_result_gray_selector,
                shadowOf(main.findViewById(R.id.scan_result).getBackground()).getCreatedFromResId());
        // With a gray count and a black count both set, black wins as the worse risk.
        AppPreferences.getInstance().setBlackCount(1);
        main.sendBroadcast(new Intent("com.jaldano.avl.APP_INSTALL_REMOVE"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.scan_result_black_selector,
                shadowOf(main.findViewById(R.id.scan_result).getBackground()).getCreatedFromResId());
    }

    @Test
    public void theWidgetsDrawAndPlaceThemselvesAsTheyAreAsked() throws Exception {
        MainActivity main = (MainActivity) AppHost.launch();
        // a small screen: the progress ring takes the small diameter
        CircleProgressBar ring = (CircleProgressBar) main.findViewById(R.id.scan_progressbar);
        // The diameter is private, so it is read by reflection.
        assertEquals(ring.dp(90), (int) ReflectionHelpers.getField(ring, "diameter"));
        // a menu with no picture yet draws nothing, and does not crash
        new CircleMenuView(main, null).draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
        // a dialog asked not to come from the bottom stays in the centre
        CommonDialog dialog = new CommonDialog.Builder(main).setLayout(R.layout.avl_dialog).setFromBottom(false).create();
        assertEquals(Gravity.CENTER, dialog.getWindow().getAttributes().gravity);
    }
}
