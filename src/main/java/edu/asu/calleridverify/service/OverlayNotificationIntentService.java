package edu.asu.calleridverify.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import edu.asu.calleridverify.R;
import edu.asu.calleridverify.activity.dashboard.DashboardCursorRecyclerViewAdapter;

/**
 * Shows a dashboard item as a system overlay window for call-related messages. Work arrives on the
 * IntentService worker thread, but all window changes are posted to the main looper.
 */
public class OverlayNotificationIntentService extends IntentService {

    private static final String ACTION_startOverlayNotification =
            "edu.asu.calleridverify.service.action.startOverlayNotification";
    private static final String ACTION_stopOverlayNotification =
            "edu.asu.calleridverify.service.action.stopOverlayNotification";

    private static final String EXTRA_message_type = "edu.asu.calleridverify.service.extra.message_type";
    private static final String EXTRA_message_title = "edu.asu.calleridverify.service.extra.message_title";
    private static final String EXTRA_message_body = "edu.asu.calleridverify.service.extra.message_body";
    private static final String EXTRA_message_time = "edu.asu.calleridverify.service.extra.message_time";

    /**
     * Static so that a later stop intent can reach the window added by an earlier start intent.
     * Only the most recent overlay is held in mLinearLayout; a stop clears it.
     */
    private static WindowManager mWm;
    /**
     * Set by startOverlayNotification and used to build the overlay. That call must come before a
     * start action is handled.
     */
    private static Context mContext;
    private static LinearLayout mLinearLayout;

    /**
     * Bound to the main looper so posted runnables still run after onHandleIntent returns and the
     * service stops itself.
     */
    private Handler looperHandler = new Handler(Looper.getMainLooper());

    public OverlayNotificationIntentService() {
        super("OverlayNotificationIntentService");
    }

    public static void startOverlayNotification(Context context, int message_type, String message_title,
                                                String message_body, long message_time) {
        mContext = context;
        Intent intent = new Intent(context, OverlayNotificationIntentService.class);
        intent.setAction(ACTION_startOverlayNotification);
        intent.putExtra(EXTRA_message_type, message_type);
        intent.putExtra(EXTRA_message_title, message_title);
        intent.putExtra(EXTRA_message_body, message_body);
        intent.putExtra(EXTRA_message_time, message_time);
        context.startService(intent);
    }

    public static void stopOverlayNotification(Context context) {
        Intent intent = new Intent(context, OverlayNotificationIntentService.class);
        intent.setAction(ACTION_stopOverlayNotification);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_startOverlayNotification.equals(action)) {
                // A missing type gives -1, which shows no overlay.
                int message_type = intent.getIntExtra(EXTRA_message_type, -1);
                String message_title = intent.getStringExtra(EXTRA_message_title);
                String message_body = intent.getStringExtra(EXTRA_message_body);
                // A missing time falls back to the moment the intent is handled.
                long message_time = intent.getLongExtra(EXTRA_message_time, System.currentTimeMillis());
                handleActionStartOverlayNotification(message_type, message_title, message_body, message_time);
            } else if (ACTION_stopOverlayNotification.equals(action)) {
                handleActionStopOverlayNotification();
            }
        }
    }

    private void handleActionStartOverlayNotification(int message_type, String message_title,
                                                      String message_body, long message_time) {
        // Only call-related message types (1, 2, 3) get an overlay
        if (message_type == 3
                || message_type == 2
                || message_type == 1) {

            // One overlay at a time: the one still shown or waiting to show gives way to this one.
            handleActionStopOverlayNotification();
            mWm = (WindowManager) mContext.getSystemService(WINDOW_SERVICE);
            // The window is not focusable and not touchable, so input passes through to the call
            // screen. It also wakes the screen and shows over the lock screen.
            final WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON, PixelFormat.TRANSPARENT);
            params.gravity = Gravity.CENTER;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.windowAnimations = android.R.style.Animation_Toast;

            mLinearLayout = new LinearLayout(mContext);
            // The timers below act on this alert's own layout, not on whichever is newest.
            final LinearLayout linearLayout = mLinearLayout;
            mLinearLayout.setOrientation(LinearLayout.VERTICAL);

            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated with no parent, so the item's root layout params are dropped. The wrapper
            // supplies WRAP_CONTENT instead.
            View toastLayout = inflater.inflate(R.layout.layout_dashboard_item, null);
            DashboardCursorRecyclerViewAdapter.setViews(mContext, toastLayout, message_type, message_title, message_body,
                    message_time);
            mLinearLayout.addView(toastLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            // The view is added at 1 s and removed at 15 s, so it is visible for about 14 s. It is
            // added only while it is still the current overlay, not after a stop or a newer alert.
            looperHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mLinearLayout == linearLayout) {
                        mWm.addView(linearLayout, params);
                    }
                }
            }, 1 * DateUtils.SECOND_IN_MILLIS);

            looperHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Only a layout still in a window is removed, so removal happens once.
                        // Whichever of this timer or a stop action runs first wins, and the other
                        // does nothing.
                        if (linearLayout.getParent() != null) {
                            mWm.removeViewImmediate(linearLayout);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 15 * DateUtils.SECOND_IN_MILLIS);
        }
    }

    private void handleActionStopOverlayNotification() {
        // Cleared at once, so a pending add of this layout no longer shows it.
        final LinearLayout linearLayout = mLinearLayout;
        mLinearLayout = null;
        looperHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    if (linearLayout != null && linearLayout.getParent() != null) {
                        mWm.removeViewImmediate(linearLayout);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
