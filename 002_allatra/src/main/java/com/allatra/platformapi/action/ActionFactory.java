/*
 * Builds an action tree from JSON by reading the object's "type" string and handing the whole
 * object, with the target view, to the matching class's deserialize method. Container types such
 * as Repeat, Cyclic, EaseIn and EaseOut call create again for their nested objects, so nested JSON
 * is built recursively from the leaves up. An unknown type yields null rather than an exception,
 * and the containers shown check for that null and return null themselves.
 */
package com.allatra.platformapi.action;

import com.allatra.platformapi.drawingapi.BaseView;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionFactory {

    /**
     * These strings must match the JSON "type" values exactly, because create compares them with
     * case-sensitive equals.
     */
    private static final String SEQUENCE = "Sequence";
    private static final String SPAWN = "Spawn";
    private static final String REPEAT = "Repeat";
    private static final String CYCLIC = "Cyclic";

    private static final String MOVE_BY = "MoveBy";
    private static final String MOVE_TO = "MoveTo";
    private static final String ROTATE_TO = "RotateTo";
    private static final String ROTATE_BY = "RotateBy";
    private static final String RESIZE_TO = "ResizeTo";
    private static final String RESIZE_BY = "ResizeBy";
    private static final String FADE_IN = "FadeIn";
    private static final String FADE_OUT = "FadeOut";
    private static final String FADE_TO = "FadeTo";
    private static final String EASE_IN = "EaseIn";
    private static final String EASE_OUT = "EaseOut";
    private static final String NOP = "Nop";
    private static final String SPEED = "Speed";
    private static final String SPRITE_SHEET_ANIMATION = "SpriteSheetAnimation";
    private static final String CALL_FUNC = "CallFunc";

    /**
     * Only static factory methods are offered, so the constructor is private.
     */
    private ActionFactory() {
    }

    public static Action create(JSONObject actionJson, BaseView target) throws JSONException {
        // getString throws JSONException when the "type" key is absent, and that exception reaches
        // the caller of create.
        String type = actionJson.getString("type");

        // The types are tested one after another and the first match wins. A type not listed here
        // falls through to null, which ActionManager.runAction skips without running anything.
        return
            type.equals(SEQUENCE) ? Sequence.deserialize(target, actionJson) :
                type.equals(SPAWN) ? Spawn.deserialize(target, actionJson) :
                    type.equals(REPEAT) ? Repeat.deserialize(target, actionJson) :
                        type.equals(CYCLIC) ? Cyclic.deserialize(target, actionJson) :

                    type.equals(MOVE_BY) ? MoveBy.deserialize(target, actionJson) :
                    type.equals(MOVE_TO)? MoveTo.deserialize(target, actionJson) :
                    type.equals(ROTATE_TO) ? RotateTo.deserialize(target, actionJson) :
                    type.equals(ROTATE_BY)? RotateBy.deserialize(target, actionJson) :
                    type.equals(RESIZE_TO)? ResizeTo.deserialize(target, actionJson) :
                    type.equals(RESIZE_BY) ? ResizeBy.deserialize(target, actionJson) :
                    type.equals(FADE_IN) ? FadeIn.deserialize(target, actionJson) :
                    type.equals(FADE_OUT)? FadeOut.deserialize(target, actionJson) :
                    type.equals(FADE_TO)? FadeTo.deserialize(target, actionJson) :
                    type.equals(EASE_IN) ? EaseIn.deserialize(target, actionJson) :
                    type.equals(EASE_OUT)? EaseOut.deserialize(target, actionJson) :
                    type.equals(NOP) ? Nop.deserialize(target, actionJson) :
                    type.equals(SPEED) ? Speed.deserialize(target, actionJson) :
                    type.equals(CALL_FUNC) ? CallFunc.deserialize(target, actionJson) :
                    type.equals(SPRITE_SHEET_ANIMATION) ? SpriteSheetAnimation.deserialize(target, actionJson) :
                    null;

    }


}
