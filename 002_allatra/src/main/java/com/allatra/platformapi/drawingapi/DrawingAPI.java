/*
 * Builds and updates a tree of drawing views from JSON commands, under a root view placed in the
 * parent of a host view. drawView either modifies an existing view found by id or creates one
 * under parentId, and createView maps each type string to a view class. createLayout2 builds a
 * whole subtree from nested JSON, deserializing each node before creating its view and recursing
 * into "childViews". The instance holds the handler that views use to post callback messages, a
 * NetworkAPI, an image loader, the screen density and a base URL, all shared by the views it
 * creates.
 */
package com.allatra.platformapi.drawingapi;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.allatra.platformapi.NetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DrawingAPI {

    /**
     * Key strings read from commands; BORDERWIDTH and BORDERCOLOR use the same strings as WIDTH
     * and COLOR.
     */
    public static final class JSONKey {
        public static final String ID = "id";
        public static final String PARENTID = "parentId";
        public static final String COMMANDSARRAY = "commands";
        public static final String X = "x";
        public static final String Y = "y";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";
        public static final String COLOR = "color";
        public static final String BACKGROUNDCOLOR = "backgroundColor";
        public static final String BORDER = "border";
        public static final String BORDERWIDTH = "width";
        public static final String BORDERCOLOR = "color";
        public static final String BORDERRADIUS = "radius";
        public static final String BORDERSHOULDCLIP = "shouldClip";
        public static final String ZINDEX = "zIndex";
        public static final String TEXT = "text";
        public static final String TEXTALIGN = "textAlign";
        public static final String VERTICALTEXTALIGN = "verticalTextAlign";
        public static final String URL = "url";
        public static final String STRETCH = "stretch";
        public static final String ELLIPSIZE = "ellipsize";
        public static final String FONTSIZE = "fontSize";
        public static final String FONTFAMILY = "fontFamily";
        public static final String FONTSTYLE = "fontStyle";
        public static final String OPACITY = "opacity";
        public static final String MULTILINE = "multiline";
        public static final String REPLACECOLORS = "replaceColors";
        public static final String CACHE = "cache";
        public static final String IMAGETYPE = "imageType";
        public static final String VIEWPORT = "viewport";
        public static final String ENABLED = "enabled";
        public static final String FOCUSED = "focused";
        public static final String INPUTTYPE = "inputType";
        public static final String ROWS = "rows";
        public static final String COLS = "cols";
        public static final String PLACEHOLDER = "placeholder";
        public static final String ONCLICKABLECLICKED = "onClickableClicked";
        public static final String SCROLLMODE = "scrollMode";
        public static final String ONITEMDISPLAYED = "onItemDisplayed";
        public static final String ITEMTEMPLATE = "itemTemplate";
        public static final String ITEMHEIGHTS = "itemHeights";
        public static final String SCROLLPOSITION = "scrollPosition";
        public static final String ONSCROLLENDCALLBACK = "onScrollEndCallback";
        public static final String GETSCROLLPOSITIONCALLBACK = "getScrollPositionCallback";
        public static final String HIDESCROLLBAR = "hideScrollBar";
        public static final String STICKYSCROLLPOSITIONS = "stickyScrollPositions";
        public static final String GETCURRENTSTATECALLBACK = "getCurrentStateCallback";
        public static final String ISFLINGENABLED = "isFlingEnabled";
        public static final String SCALEANCHORX = "scaleAnchorX";
        public static final String SCALEANCHORY = "scaleAnchorY";
        public static final String PREVENTSCALE = "preventScale";
        public static final String VISIBILITY = "visibility";
        public static final String ROTATION = "rotation";
        public static final String ONENTERPRESSED = "onEnterPressed";
        public static final String ONTEXTCHANGED = "onTextChanged";
        public static final String ONDRAWN = "onDrawn";
        public static final String SCALEMODE = "scaleMode";
    }

    public enum LOG {
        SILENT,
        INFO,
        VERBOSE
    }

    /**
     * Global log level; ColorReplacer logs replacements only at VERBOSE.
     */
    public static LOG LOGGING = LOG.SILENT;

    final NetworkAPI networkAPI;
    final ImageResourceLoader imageResourceLoader;
    final float DPI;
    final String baseURL;
    /**
     * Handler that receives the views' callback messages, such as Button's DRAWING_CALLBACK.
     */
    final Handler mHandler;
    final BaseView root;
    final ViewGroup parentViewGroup;

    /**
     * The host view's parent must be a FrameLayout or RelativeLayout; any other parent, or none,
     * throws a RuntimeException after logging.
     */
    public DrawingAPI(android.view.View parentView, JSONObject rootJSON, String baseURL, Handler handler) throws JSONException {
        if (!(parentView.getParent() instanceof FrameLayout) && !(parentView.getParent() instanceof RelativeLayout)) {
            Log.e("Allatra", "Parent view of DrawingAPI must be attached to a FrameLayout or RelativeLayout");
            throw new RuntimeException();
        }
        parentViewGroup = (ViewGroup) parentView.getParent();
        // root is built before the fields below are assigned, so they are still unset while the
        // RootView constructor runs.
        root = new RootView(this, parentView, rootJSON);
        // The no-argument Handler binds to the looper of the thread running this constructor.
        networkAPI = new NetworkAPI(parentViewGroup.getContext(), new Handler());
        imageResourceLoader = new ImageResourceLoader(this);
        // densityDpi is an int and is stored here as a float.
        DPI = parentViewGroup.getContext().getResources().getDisplayMetrics().densityDpi;
        this.baseURL = baseURL;
        this.mHandler = handler;
    }

    /**
     * An unknown type string yields null rather than an exception.
     */
    View createView(String type, ViewGroup parent, JSONObject command) throws JSONException {
        return type.equals("view") ? new View(this, parent, command) :
                type.equals("text") ? new Text(this, parent, command) :
                        type.equals("button") ? new Button(this, parent, command) :
                                type.equals("image") ? new Image(this, parent, command) :
                                        type.equals("canvas") ? new NewCanvas(this, parent, command) :
                                                type.equals("scrollView") ? new ScrollView(this, parent, command) :
                                                        type.equals("editText") ? new EditText(this, parent, command) :
                                                                type.equals("draggable") ? new Draggable(this, parent, command) :
                                                                        null;
    }

    public void drawView(JSONObject command) throws JSONException {
        // An existing id means the command is an update, applied to that view through modify.
        BaseView v = getViewById(command.getInt("id"));
        if (v != null) {
            v.modify(command);
        }
        else {
            // Id 0 makes the root the parent; an unknown parentId passes null to the new view.
            BaseView parent = getViewById(command.getInt("parentId"));
            String type = command.getString("type");
            // The returned view is not kept here.
            createView(type, parent, command);
        }
    }

    public void destroy() {
        // Children are cleared first, then the root is detached from its parent; root must still
        // be attached, or the cast result is null.
        root.removeAllViews();
        ((ViewGroup)root.getParent()).removeView(root);
    }

    public void removeView(JSONObject command) throws JSONException {
        int id = command.getInt("id");
        BaseView toRemove = getViewById(id);
        if (toRemove != null) {
            toRemove.remove();
        }
    }

    public BaseView getViewById(int id) {
        // Id 0 always means the root; other ids are searched in root's subtree, and a match that
        // is not a BaseView fails the cast.
        return id == 0 ? root : (BaseView) root.findViewById(id);
    }

    public Context getContext() {
        return parentViewGroup.getContext();
    }

    /**
     * Called once the callback for a click is handled, so Button accepts the next click before its
     * 1000 ms timeout.
     */
    public static void onClickHandled() {
        Button.onClickHandleDone();
    }

    /**
     * Logs the id, which is otherwise unused, then builds the same way as the two-argument form.
     */
    public View createLayout2(int viewId, JSONObject params, BaseView parent) throws JSONException {
        Log.v("MY", "createLayout2(" + viewId + ", " + params + ")");
        return createLayout2(params, parent);
    }

    /**
     * Only "view", "image" and "text" are accepted; any other type, "button" included, throws a
     * JSONException before a view is created.
     */
    public View createLayout2(JSONObject params, BaseView parent) throws JSONException {
        String type = params.getString("type");
        if (type.equals("view")) {
            View.deserialize(params, parent);
        }
        else if (type.equals("image")) {
            View.deserialize(params, parent);
        }
        else if (type.equals("text")) {
            BaseText.deserialize(params, parent);
        }
        else {
            throw new JSONException("View type not supported by createLayout2: " + type);
        }
        // The same params that were deserialized above are passed to the view's constructor.
        View root = createView(type, parent, params);
        if (type.equals("image")) {
            Log.v("MY", root + " created from " + params);
        }
        // Children are built depth first in array order, each under the view just created; the top
        // view is returned.
        JSONArray children = params.optJSONArray("childViews");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                createLayout2(children.getJSONObject(i), root);
            }
        }
        return root;
    }

}
