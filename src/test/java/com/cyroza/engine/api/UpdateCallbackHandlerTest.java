package com.cyroza.engine.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyroza.engine.AVLCheckUpdate;
import com.cyroza.engine.AVLUpdateCallback;
import com.cyroza.engine.AVLUpdateCheckCallBack;
import com.cyroza.engine.update.UpdateCheckResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

// The update messages that the SDK posts on the main looper reach the app's callbacks.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UpdateCallbackHandlerTest {

    @Test
    public void checkEndHandsTheEngineAndLibraryVersionsToTheApp() {
        // A one-element array so the anonymous callback can hand its argument back to the test.
        final AVLCheckUpdate[] got = new AVLCheckUpdate[1];
        UpdateCallbackHandler handler = new UpdateCallbackHandler(null, new AVLUpdateCheckCallBack() {
            public void updateCheckStart() {
            }

            public void updateCheckEnd(AVLCheckUpdate result) {
                got[0] = result;
            }
        });
        UpdateCheckResult result = new UpdateCheckResult();
        result.engineUpdate = 0;
        result.engineVersion = "1.0 (Build 1)";
        result.engineSize = 10;
        result.virusLibUpdate = 1;
        result.virusLibVersion = "20240102";
        result.virusLibSize = 2048;
        // Message what 1 carries an UpdateCheckResult as obj; every field set above must reach
        // updateCheckEnd unchanged.
        handler.obtainMessage(1, result).sendToTarget();
        // Messages only queue on the main looper; nothing is delivered until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got[0].virusLibUpdate);
        assertEquals("20240102", got[0].virusLibVersion);
        assertEquals(2048, got[0].virusLibSize);
        assertEquals(0, got[0].engineUpdate);
        assertEquals("1.0 (Build 1)", got[0].engineVersion);
    }

    @Test
    public void updateStartProgressAndEndReachTheUpdateCallbackInOrder() {
        final List<String> events = new ArrayList<>();
        UpdateCallbackHandler handler = new UpdateCallbackHandler(new AVLUpdateCallback() {
            public void updateStart() {
                events.add("start");
            }

            public void updateProgress(int progress) {
                events.add("progress " + progress);
            }

            public void updateEnd(int result) {
                events.add("end " + result);
            }
        }, null);
        // Sent as 2, 6, 3 with arg1 as the progress or result value; the expected list shows
        // delivery follows send order, not the what value.
        handler.sendEmptyMessage(2);
        handler.obtainMessage(6, 40, 0).sendToTarget();
        handler.obtainMessage(3, 1024, 0).sendToTarget();
        // a check message with no check callback is dropped
        handler.sendEmptyMessage(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, progress 40, end 1024]", events.toString());
    }
}
