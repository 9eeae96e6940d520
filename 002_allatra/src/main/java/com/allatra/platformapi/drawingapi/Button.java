/*
 * Turns touch events on an image-backed view into callback messages: each message carries a JSON
 * object whose "callback" field holds an id set by a command, and it goes to the API handler as
 * JavaBridge.DRAWING_CALLBACK. modify reads those ids, and dispatchTouchEvent chooses which id to
 * send from the action and from whether the pointer lies within the layout size. Two static gates
 * are shared by every Button. MultipleClickFilter cancels both presses when a second button goes
 * down while one is held. RepeatedClickFilter blocks further onClick messages until
 * onClickHandleDone is called or 1000 ms pass.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class Button extends Image {

    /**
     * Callback ids sent under "callback"; each stays 0 until a command sets it, and modify only
     * overwrites keys the command contains.
     */
    private int onClick;
    private int onLongClick;
    /**
     * Delay in milliseconds before onLongClick fires, passed straight to postDelayed.
     */
    private int longClickThreshold;
    private int onMouseDown;
    private int onTouchEnd;
    private int onMouseMove;
    private int onMouseOut;
    private int onCancel;

    /**
     * True from ACTION_DOWN until release, cancel, leaving the bounds, a fired long click or
     * cancelClick; both onClick and the long click require it.
     */
    private boolean clickStarted = false;
    /**
     * Kept so the next ACTION_DOWN can remove a long-click runnable that is still pending.
     */
    private Runnable longClickTask;

    public Button(DrawingAPI drawingAPI, ViewGroup parent, JSONObject json) throws JSONException {
        this(drawingAPI, parent, json, false);
    }

    /**
     * Image is told to skip its own modify, so modify runs once here with Button's override;
     * subclasses pass true to run it themselves after their own setup.
     */
    protected Button(DrawingAPI drawingAPI, ViewGroup parent, JSONObject json, boolean skipModify) throws JSONException {
        super(drawingAPI, parent, json, true);

        if (!skipModify) {
            modify(json);
        }
    }

    @Override
    public void modify(JSONObject command) throws JSONException {
        // Image's properties are applied first, then only the callback keys present in this
        // command.
        super.modify(command);

        if (command.has("onClick")) {
            onClick = command.getInt("onClick");
        }
        if (command.has("onLongClick")) {
            onLongClick = command.getInt("onLongClick");
        }
        if (command.has("longClickThreshold")) {
            longClickThreshold = command.getInt("longClickThreshold");
        }
        if (command.has("onMouseDown")) {
            onMouseDown = command.getInt("onMouseDown");
        }
        if (command.has("onTouchEnd")) {
            onTouchEnd = command.getInt("onTouchEnd");
        }
        if (command.has("onMouseMove")) {
            onMouseMove = command.getInt("onMouseMove");
        }
        if (command.has("onMouseOut")) {
            onMouseOut = command.getInt("onMouseOut");
        }
        if (command.has("onCancel")) {
            onCancel = command.getInt("onCancel");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            float x = event.getX();
            float y = event.getY();
            // Bounds come from the layout params; edges count as inside, e.g. x == width with
            // width 100 gives inside true.
            boolean inside = !((event.getX() > this.getLayoutParams().width) || (event.getY() > this.getLayoutParams().height) || (event.getX() < 0) || (event.getY() < 0));
            JSONObject json = new JSONObject();
            json.put("x", x).put("y", y).put("inside", inside);

            // ACTION DOWN
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Set before the filter call below, because onClickActionStarted may call
                // cancelClick, which clears it again; in the other order that cancel would be
                // undone.
                clickStarted = true;
                json.put("callback", onMouseDown);
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
                MultipleClickFilter.onClickActionStarted(this);
                // A long click is scheduled only for a positive callback id, after
                // longClickThreshold ms (0 if never set). One left from an earlier press is dropped.
                mAPI.mHandler.removeCallbacks(longClickTask);
                if (onLongClick > 0) {
                    mAPI.mHandler.postDelayed(longClickTask = new Runnable() {
                        @Override
                        public void run() {
                            // A release, cancel or exit before the delay clears clickStarted, so
                            // nothing is sent.
                            if (clickStarted) {
                                try {
                                    JSONObject json = new JSONObject();
                                    json.put("callback", onLongClick);
                                    mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
                                    // Ends the press so the following ACTION_UP sends onTouchEnd
                                    // but not onClick.
                                    clickStarted = false;
                                    MultipleClickFilter.onClickActionFinished();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, longClickThreshold);
                }
                // Returning true keeps this view receiving the rest of the gesture.
                return true;
            }
            // ACTION UP
            else if (event.getAction() == MotionEvent.ACTION_UP) {
                // onTouchEnd goes only for a release within bounds; onClick below does not check
                // inside.
                if (inside) {
                    json.put("callback", onTouchEnd);
                    mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
                }
                if (clickStarted && RepeatedClickFilter.allowsClick()) {
                    // A copy, because the first object may already be held by the onTouchEnd
                    // message, and changing its callback would change that message too.
                    JSONObject clickJson = new JSONObject(json.toString());
                    clickJson.put("callback", onClick);
                    clickJson.put("x", x).put("y", y).put("inside", inside);
                    // Closes the global gate before sending; it reopens through onClickHandleDone
                    // or after the 1000 ms timeout.
                    RepeatedClickFilter.onClickHandleStarted(this);
                    mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, clickJson));
                }
                clickStarted = false;
                MultipleClickFilter.onClickActionFinished();
                return false;
            }
            // ACTION CANCEL or moved outside
            else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_MOVE && !inside) {
                // && binds tighter than ||, so this branch takes any cancel, or a move outside the
                // bounds; it ends the press, so a later release sends no onClick.
                json.put("callback", onMouseOut);
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
                clickStarted = false;
                MultipleClickFilter.onClickActionFinished();
                return false;
            }
            // CONTINUE CLICK
            else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                // Only moves that stay within bounds reach this branch.
                json.put("callback", onMouseMove);
                mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Other actions, and any JSON failure above, fall through to the default handling.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Static record of the one button currently held, shared by all instances.
     */
    private static class MultipleClickFilter {
        private static Button _buttonDown;

        /**
         * Example: A is held and B goes down; both get onCancel and the slot is emptied, so a
         * third press is recorded normally.
         */
        static void onClickActionStarted(Button buttonDown) {
            if (_buttonDown != null) {
                _buttonDown.cancelClick();
                _buttonDown = null;
                buttonDown.cancelClick();
            }
            else {
                _buttonDown = buttonDown;
            }
        }

        /**
         * Clears the slot whichever button finishes, including one that was never recorded.
         */
        static void onClickActionFinished() {
            _buttonDown = null;
        }
    }

    private static class RepeatedClickFilter {
        /**
         * True means a click may be sent; it starts open.
         */
        private static boolean _clickHandled = true;
        private static int RESTORE_CLICKABILITY_TIMEOUT = 1000;
        private static RestoreClickabilityRunnable restoreClickabilityRunnable;

        static boolean allowsClick() {
            return _clickHandled;
        }

        static void onClickHandleDone() {
            _clickHandled = true;
            disableRestoreClickabilityRunnable();
        }

        static void onClickHandleStarted(Button button) {
            _clickHandled = false;
            postRestoreClickabilityRunnable(button.mAPI.mHandler);
        }

        /**
         * Posts at most one timeout; while the gate is closed allowsClick is false, so no second
         * click gets here.
         */
        private static void postRestoreClickabilityRunnable(Handler handler) {
            if (restoreClickabilityRunnable == null) {
                restoreClickabilityRunnable = new RestoreClickabilityRunnable();
                handler.postDelayed(restoreClickabilityRunnable, RESTORE_CLICKABILITY_TIMEOUT);
            }
        }

        /**
         * The runnable is only flagged because no handler is kept here to remove it; it still
         * runs, but does nothing.
         */
        private static void disableRestoreClickabilityRunnable() {
            if (restoreClickabilityRunnable != null) {
                restoreClickabilityRunnable.cancel();
                restoreClickabilityRunnable = null;
            }
        }

        private static class RestoreClickabilityRunnable implements Runnable {
            private boolean isCancelled = false;

            public void cancel() {
                isCancelled = true;
            }

            @Override
            public void run() {
                // Reached when no onClickHandleDone came within the timeout, so the gate is
                // reopened anyway.
                if (!isCancelled) {
                    Log.i("Allatra", "Restoring clickability, the app must have crashed");
                    RepeatedClickFilter.onClickHandleDone();
                }
            }
        }
    }

    /**
     * Package entry used by DrawingAPI.onClickHandled to reopen the gate.
     */
    static void onClickHandleDone() {
        RepeatedClickFilter.onClickHandleDone();
    }

    /**
     * Sends onCancel with no coordinates and drops the press, so neither onClick nor the long
     * click follows.
     */
    private void cancelClick() {
        try {
            clickStarted = false;
            JSONObject json = new JSONObject();
            json.put("callback", onCancel);
            mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
