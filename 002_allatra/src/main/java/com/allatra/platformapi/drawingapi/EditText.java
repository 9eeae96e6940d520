/*
 * Wraps a text field that is configured by commands and limited to a maximum number of rows and
 * columns. modify sets font size, text, limits, hint, input type, enabled and focus state, and
 * trims text given by a command to the limits. RowsColsWatcher keeps typing within those limits
 * and, when an onTextChanged id is set, sends the current text to the API handler on each change.
 * The watcher exists only when the public constructor is used, and it is attached after the first
 * modify.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.allatra.platformapi.JavaBridge;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class EditText extends BaseText {

    /**
     * Integer.MAX_VALUE means no limit; a command with zero or a negative value restores it.
     */
    private int maxRows = Integer.MAX_VALUE;
    private int maxCols = Integer.MAX_VALUE;
    private RowsColsWatcher watcher;
    /**
     * -1 means no callback id has been set.
     */
    private int onEnterPressed = -1;
    private int onTextChanged = -1;

    /**
     * The text field is created and added before modify, because modify writes straight into
     * mTextView.
     */
    protected EditText(DrawingAPI drawingAPI, ViewGroup parent, JSONObject command, boolean skipModify) throws JSONException {
        super(drawingAPI, parent, command, true);
        mTextView = new BorderedEditText(drawingAPI.parentViewGroup.getContext());
        this.addView(mTextView);
        mTextView.setPadding(0, 0, 0, 0);
        if (!skipModify) {
            modify(command);
        }
    }

    public EditText(DrawingAPI drawingAPI, ViewGroup parent, JSONObject command) throws JSONException {
        this(drawingAPI, parent, command, false);
        watcher = new RowsColsWatcher();
        // Attached after the first modify, so the initial text sends no callback; later setText
        // calls in modify do reach the watcher.
        mTextView.addTextChangedListener(watcher);
    }

    @Override
    public void modify(JSONObject command) throws JSONException {
        super.modify(command);

        if (command.has(DrawingAPI.JSONKey.FONTSIZE)) {
            float size = (float) command.getDouble(DrawingAPI.JSONKey.FONTSIZE);
            // The size is taken as raw pixels, not scaled units.
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }

        String newText = null;
        boolean textChanged = false;
        if (command.has(DrawingAPI.JSONKey.TEXT)) {
            newText = command.getString(DrawingAPI.JSONKey.TEXT);
            textChanged = true;
        }
        if (command.has(DrawingAPI.JSONKey.ROWS)) {
            int rows = command.getInt(DrawingAPI.JSONKey.ROWS);
            // Zero or a negative value removes the row limit.
            if (rows > 0) {
                maxRows = rows;
            }
            else {
                maxRows = Integer.MAX_VALUE;
            }
            if (maxRows == 1) {
                mTextView.setSingleLine(true);
                verticalAlign = Gravity.CENTER_VERTICAL;
            }
            else {
                mTextView.setSingleLine(false);
                verticalAlign = Gravity.TOP;
            }

            updateGravity();

            // A new row limit forces the current text to be trimmed again, as a new column limit
            // does below.
            textChanged = true;
        }
        if (command.has(DrawingAPI.JSONKey.COLS)) {
            int cols = command.getInt(DrawingAPI.JSONKey.COLS);
            if (cols > 0) {
                maxCols = cols;
            }
            else {
                maxCols = Integer.MAX_VALUE;
            }
            textChanged = true;
        }
        if (textChanged) {
            // Without new text, the current text is trimmed to the new limits instead.
            mTextView.setText(applyRowsCols(newText == null ? mTextView.getText().toString() : newText));
        }

        if (command.has(DrawingAPI.JSONKey.PLACEHOLDER)) {
            mTextView.setHint(command.getString(DrawingAPI.JSONKey.PLACEHOLDER));
        }
        if (command.has(DrawingAPI.JSONKey.INPUTTYPE)) {
            String inputType = command.getString(DrawingAPI.JSONKey.INPUTTYPE);
            // Combined types are checked first, because each later branch tests only one word.
            if (inputType.contains("password") && inputType.contains("number")) {
                mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
                mTextView.setTransformationMethod(PasswordTransformationMethod.getInstance());
                mTextView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
            else if (inputType.contains("password")) {
                mTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            else if (inputType.contains("number")) {
                mTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            else if (inputType.contains("no_autocorrection")) {
                mTextView.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            }
            else {
                // Reads maxRows after any ROWS in the same command, so a single-row field gets no
                // multi-line flag.
                mTextView.setInputType(InputType.TYPE_CLASS_TEXT | (maxRows == 1 ? 0 : InputType.TYPE_TEXT_FLAG_MULTI_LINE));
            }
        }
        if (command.has(DrawingAPI.JSONKey.ENABLED)) {
            boolean enabled = command.getBoolean(DrawingAPI.JSONKey.ENABLED);
            mTextView.setEnabled(enabled);
        }
        if (command.has(DrawingAPI.JSONKey.FOCUSED)) {
            boolean focused = command.getBoolean(DrawingAPI.JSONKey.FOCUSED);
            if (focused) {
                mTextView.requestFocus();
            }
            else {
                // toggling enabled twice drops the focus
                mTextView.setEnabled(!mTextView.isEnabled());
                mTextView.setEnabled(!mTextView.isEnabled());
            }
        }
        if (command.has(DrawingAPI.JSONKey.ONENTERPRESSED)) {
            onEnterPressed = command.getInt(DrawingAPI.JSONKey.ONENTERPRESSED);
        }
        if (command.has(DrawingAPI.JSONKey.ONTEXTCHANGED)) {
            onTextChanged = command.getInt(DrawingAPI.JSONKey.ONTEXTCHANGED);
        }
    }

    /**
     * Examples: maxRows 2 turns "a\nb\nc" into "a\nb"; maxCols 3 turns "abcdef\nxy" into
     * "abc\nxy", because "." stops at each newline. Text with fewer lines than the limit is left
     * as it is.
     */
    private String applyRowsCols(String text) {
        if (maxRows < Integer.MAX_VALUE) {
            text = text.replaceFirst("(([^\n]*\n){" + (maxRows - 1) + "}.*)[\\s\\S]*", "$1");
        }
        if (maxCols < Integer.MAX_VALUE) {
            text = text.replaceAll("([^\n]{" + maxCols + "}).*", "$1");
        }
        return text;
    }

    @Override
    JSONObject getCurrentState() {
        JSONObject res = new JSONObject();
        try {
            // Holds the field's Editable under the "text" key; on a JSON error the method returns
            // null.
            res.put(DrawingAPI.JSONKey.TEXT, mTextView.getText());
        } catch (JSONException e) {
            e.printStackTrace();
            res = null;
        }
        return res;
    }

    protected class RowsColsWatcher implements TextWatcher {

        private String text;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the text before the edit, used to undo an edit that breaks a limit.
            text = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Sent on every change, including text set by modify.
            if (onTextChanged != -1) {
                try {
                    JSONObject json = getCurrentState();
                    json.put("callback", onTextChanged);
                    mAPI.mHandler.sendMessage(mAPI.mHandler.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Counts lines and the current line's length, stopping at the first one over a limit.
            int lineCount = 1;
            int lineLength = 0;
            boolean exceed = false;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    if (++lineCount > maxRows) {
                        exceed = true;
                        break;
                    }
                    lineLength = 0;
                }
                else if (++lineLength > maxCols) {
                    exceed = true;
                    break;
                }
            }
            // Only edits that made the text longer are undone. Example: maxCols 3, typing "d"
            // after "abc" gives length 4, so "abc" is restored. Restoring re-enters the watcher,
            // but the text is then shorter than the snapshot, so it does not repeat.
            if (exceed && s.length() > text.length()) {
                mTextView.setText(text);
            }
        }
    }
}
