/*
 * Loads a picture by URL through the API's ImageResourceLoader and shows it inside this drawing
 * node through an ImageViewWrapper. modify reads JSON keys for size, scale mode, viewport,
 * caching, image type and URL. When a load succeeds, the callback puts the wrapper's view in at
 * child index 0, then sizes and places it with repositionImage. If an onDrawn id is set, it also
 * posts a callback message to the API handler. Because the image view sits in slot 0 when present,
 * the child-index overrides shift by one so callers only see their own children.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import com.allatra.platformapi.JavaBridge;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class Image extends View
{
	/**
	 * A source rectangle in image pixels, given as x/y plus width/height and stored as
	 * left/top/right/bottom. For example, x 10, y 20, width 30, height 40 gives right 40 and
	 * bottom 60.
	 */
	static public class ViewPort extends RectF {
		public ViewPort(JSONObject vp) throws JSONException {
			float x = (float) vp.getDouble("x");
			float y = (float) vp.getDouble("y");
			set(x, y, x + (float) vp.getDouble("width"), y + (float) vp.getDouble("height"));
		}

		public ViewPort(int x, int y, int w, int h) {
			set(x, y, x+w, y+h);
		}
	}

	protected ViewPort mViewPort;
	/**
	 * -1 means no onDrawn callback is wanted. Any other value is sent back as "callback" once an
	 * image has been placed.
	 */
	protected int mOnDrawn = -1;
	protected boolean shouldCache = true;

    protected ImageViewWrapper mImageWrapper;

	/**
	 * The empty string matches none of the named modes, so repositionImage falls back to the
	 * viewport or to plain stretching. The anchors are percentages: clipToFit divides them by 100.
	 */
	protected String scaleMode = "";
	protected float scaleAnchorX;
	protected float scaleAnchorY;

	protected Image(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify) throws JSONException
	{
		super(api, parent, args, true);
        mImageWrapper = new ImageViewWrapper(api.parentViewGroup.getContext());
		// The wrapper must exist before modify runs, because modify dereferences it. With
		// skipModify true the args are not applied here.
		if (!skipModify) {
			modify(args);
		}
	}
	
	public Image(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException
	{
		this(api, parent, args, false);
	}

	@Override
	public void modify(final JSONObject args) throws JSONException {
		super.modify(args);

		boolean needRedraw = false;
		// A size change forces a relayout, and any existing image view is invalidated at once.
		if (args.has("width") || args.has("height")) {
			needRedraw = true;

            if (mImageWrapper.getView() != null) {
                mImageWrapper.getView().invalidate();
            }
		}

		if (args.has("onDrawn")) {
			mOnDrawn = args.getInt("onDrawn");
		}

		if (args.has("scaleMode")) {
			scaleMode = args.getString("scaleMode");
			// Both anchors are required whenever scaleMode is given: getDouble throws
			// JSONException if either is missing.
			scaleAnchorX = (float) args.getDouble("scaleAnchorX");
			scaleAnchorY = (float) args.getDouble("scaleAnchorY");
			needRedraw = true;
		}

		if (args.has("viewport")) {
			JSONObject vp = args.getJSONObject("viewport");
			// An empty viewport object clears the viewport, so the full image is laid out again.
			if (vp.length() == 0) {
				mViewPort = null;
			} else {
				mViewPort = new ViewPort(vp);
			}
			needRedraw = true;
		}

		if (args.has("cache")) {
			shouldCache = args.getBoolean("cache");
		}

		// Null lets the loader infer the type from the URL extension. Unknown imageType strings
		// also leave it null.
		ImageResourceLoader.ImageType imageType = null;
		if (args.has("imageType")) {
			String value = args.getString("imageType");
			if (value.equals("raster")) {
				imageType = ImageResourceLoader.ImageType.RASTER;
			} else if (value.equals("bin")) {
				imageType = ImageResourceLoader.ImageType.BIN;
			}
		}

		if (args.has("url")) {
			final String url = args.getString("url");
			// An empty URL removes the current image view and empties the wrapper, and nothing is
			// loaded.
			if (url.equals("")) {
				this.removeView(mImageWrapper.getView());
                mImageWrapper.clear();
			}
			else {
				// This listener may run synchronously, on a cache hit or a local file, or later
				// after a network download. It captures args, so replaceColors is read when the
				// image is delivered.
				ImageResourceLoader.ImageResourceResultListener onImageReady = new ImageResourceLoader.ImageResourceResultListener() {
					@Override
					public void onImageResourceReady(ImageResource resource) {
                        if(mImageWrapper.getView() != null)   {
                            removeView(mImageWrapper.getView());
                        }

						ColorReplacer colorReplacer = null;
						if (args.has("replaceColors")) {
							try {
								colorReplacer = new ColorReplacer();
								JSONObject replaceColors = args.getJSONObject("replaceColors");
								Iterator<String> keyIterator = replaceColors.keys();
								while (keyIterator.hasNext()) {
									String key = keyIterator.next();
									// Keys are parsed as long and then narrowed to int, so
									// unsigned decimal ARGB values fit: "4294901760" (0xFFFF0000)
									// becomes -65536. If parsing fails, the exception is printed
									// and the loop stops, but the replacer keeps the entries added
									// so far and is still used.
									int colorKey = (int)Long.parseLong(key);
									colorReplacer.replaceColor(colorKey, replaceColors.getInt(key));
								}
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
							catch (Exception e) {
								e.printStackTrace();
							}

						}

						mImageWrapper.setResource(resource, colorReplacer);

						// Index 0 puts the image behind every other child, which is the slot that
						// getChildIndexDiff skips.
						addView(mImageWrapper.getView(), 0);
						Utils.setSize(mImageWrapper.getView(), width, height);
						repositionImage();

						// The callback reports the resource's own pixel size, not the size it is
						// displayed at.
						if (mOnDrawn != -1) {
							try {
								JSONObject returnJson = new JSONObject();
								returnJson.put("callback", mOnDrawn);
								returnJson.put("width", resource.getWidth());
								returnJson.put("height", resource.getHeight());

								Handler h = mAPI.mHandler;
								h.sendMessage(h.obtainMessage(JavaBridge.DRAWING_CALLBACK, returnJson));
							}
							catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onError(int error) {
						Log.e("Allatra", "Error preparing image: " + error + " URL:" + url);
					}

				};

				// Without an explicit type, the loader picks one from the URL extension. An
				// unsupported or missing extension is only logged.
				if (imageType == null) {
					mAPI.imageResourceLoader.prepareImage(url, onImageReady, shouldCache);
				} else {
					mAPI.imageResourceLoader.prepareImage(url, onImageReady, shouldCache, imageType);
				}
			}
		}
		if (args.has("border")) {
			needRedraw = true;
		}
		// Layout only happens here if an image view already exists. A load that is still pending
		// repositions itself in its callback.
		if (needRedraw && mImageWrapper.getView() != null) {
			repositionImage();
		}
	}

	/**
	 * Computes the image view's size w×h and offset x,y inside this node. By default the image
	 * fills width×height at the origin.
	 */
	private void repositionImage() {
		int w = width;
		int h = height;
		int x = 0;
		int y = 0;

		ViewPort v = null;
		if (scaleMode.equals("center")) {
            // Center mode fits the whole image inside the node and keeps its aspect ratio.
            // Example: node 200×100, image 400×100 gives koef = min(0.5, 1) = 0.5, size 200×50 and
            // offset (0, 25).
            ImageResource res = mImageWrapper.getResource();
            w = res.getWidth();
            h = res.getHeight();
			// Calculate scale factor
			float koef = Math.min((float)width / w, (float)height /  h);
			w *= koef;
			h *= koef;

			// The image should be centered in the allocated space
			x = (width - w) / 2;
			y = (height - h) / 2;
		} else if (scaleMode.equals("noScale")) {
            // noScale mode uses the natural size, centered. If the image is larger than the node,
            // the offsets go negative and the edges fall outside.
            ImageResource res = mImageWrapper.getResource();
            w = res.getWidth();
            h = res.getHeight();

			// The image should be centered in the allocated space
			x = (width - w) / 2;
			y = (height - h) / 2;
		} else if (scaleMode.equals("clipToFit")) {
            // clipToFit fills the node and keeps the aspect ratio by cropping along the longer
            // axis, with the anchor choosing where the crop falls. Example: node 100×100, image
            // 400×200 gives resAR 2 > ar 1, scaleFactor 0.5, vw 200; anchor X 50 gives l =
            // (400−200)·50/100 = 100, so the viewport is (100, 0, 200, 200).
            ImageResource res = mImageWrapper.getResource();

			float resAR = (float) res.getWidth() / res.getHeight();
			float ar = (float)width / height;

			if (resAR > ar) {
				float scaleFactor = (float) height / res.getHeight();
				float vw = (float) width / scaleFactor;
				float l = (res.getWidth() - vw) * scaleAnchorX / 100;
				v = new ViewPort((int)l, 0, (int)vw, res.getHeight());
			}
			else {
				float scaleFactor = (float) width / res.getWidth();
				float vh = (float) height / scaleFactor;
				float t = (res.getHeight() - vh) * scaleAnchorY / 100;
				v = new ViewPort(0, (int)t, res.getWidth(), (int)vh);
			}
		}
		else if (mViewPort != null) {
			v = mViewPort;
		}
		// The viewport region is stretched to fill the node, and the whole image is scaled by the
		// same factors and shifted. With viewport (100, 0, 200, 200) in a 100×100 node, koefX =
		// koefY = 0.5, so a 400×200 image becomes 200×100 at x = −50, y = 0.
		if (v != null) {
			float koefX = (float) width / v.width();
			float koefY = (float) height / v.height();

            ImageResource res = mImageWrapper.getResource();
            if(res != null) {
                w = (int) (res.getWidth() * koefX);
                h = (int) (res.getHeight() * koefY);
                x = (int) (-v.left * koefX);
                y = (int) (-v.top * koefY);
            }
		}

		Utils.setSize(mImageWrapper.getView(), w, h);
		repositionChild(mImageWrapper.getView(), x, y);
	}
	
	/**
	 * Returns 1 while the image view exists, because it then occupies child index 0. The three
	 * overrides below use it to hide that slot.
	 */
	private int getChildIndexDiff() {
        return (mImageWrapper.getView() == null) ? 0 : 1;
	}
	
	@Override
	protected View getChildViewAt(int index) {
		return super.getChildViewAt(getChildIndexDiff() + index);
	}

	@Override
	protected int getChildViewCount() {
		return super.getChildViewCount() - getChildIndexDiff();
	}
	
	@Override
	protected void addChildView(View v, int index)
	{
		super.addChildView(v, getChildIndexDiff() + index);
	}

	/**
	 * The viewport is only applied when scaleMode is none of the named modes, since those modes
	 * build their own viewport.
	 */
	public void setViewPort(ViewPort vp) {
		mViewPort = vp;
        if (mImageWrapper.getView() != null) {
            repositionImage();
        }
	}
}
