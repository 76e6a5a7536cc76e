/*
 * Ends an incoming call whose number is on the stored block list. It acts only when the blocking
 * preference is on and call permissions are held. It ignores outgoing-call broadcasts and every
 * phone state but ringing. The caller's number is checked against the list that RecordTasks loads
 * and delivers to the subscriber's onNext.
 */
package com.jaldano.avl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.jaldano.avl.engine.AppLog;
import com.jaldano.avl.core.rx.SimpleSubscriber;
import com.jaldano.avl.core.block.RecordTasks;
import com.jaldano.avl.data.SettingPreferences;
import com.jaldano.avl.data.dao.gen.BlockingNumber;
import com.jaldano.avl.util.PackageHelper;
import com.jaldano.avl.util.service.ServiceManager;

import java.util.List;

public class CallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Blocking stays off unless the preference was set to true.
        if (!SettingPreferences.getInstance().getBoolean("blocking_numbers", false)
                || !PackageHelper.hasCallPermissions()) {
            AppLog.log("CallReceiver not open blocking or no permission");
            return;
        }
        String action = intent.getAction();
        AppLog.log("CallReceiver action=" + action);
        if (action == null || action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            return;
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return;
        }
        // The state is read from TelephonyManager when the broadcast arrives, not from the intent.
        int state = manager.getCallState();
        AppLog.log("CallReceiver state=" + state);
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                // Final so the anonymous subscriber can still read it when the records arrive
                // later.
                final String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                if (TextUtils.isEmpty(incomingNumber)) {
                    return;
                }
                RecordTasks.loadRecords(new SimpleSubscriber() {
                    @Override
                    public void onNext(Object object) {
                        rejectIfBlocked((List<BlockingNumber>) object);
                    }

                    public void rejectIfBlocked(List<BlockingNumber> numbers) {
                        for (BlockingNumber number : numbers) {
                            // The match is exact string equality, so the same number written with
                            // another format or prefix is not blocked, and the loop keeps going
                            // after a match.
                            if (incomingNumber.equals(number.getNumber())) {
                                AppLog.log("CallReceiver reject call");
                                // A failure to end the call is only printed, so the loop goes on.
                                try {
                                    ServiceManager.getInstance().endCall(context);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
                break;
        }
    }

}
