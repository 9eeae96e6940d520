/*
 * Shows the frames of a sprite sheet one by one on an Image target by moving its view port across
 * the sheet, repeating for a set number of loops. Animation.deserialize reads frame rectangles,
 * the duration of one loop and the loop count from JSON. init spreads the frames evenly over one
 * loop as start fractions and sets the total duration to loops times the loop length. update
 * converts the overall normalized time into a position within the current loop and advances at
 * most one frame per call; start rewinds the frame and loop counters.
 */
package com.allatra.platformapi.action;

import android.view.View;

import com.allatra.platformapi.drawingapi.BaseView;
import com.allatra.platformapi.drawingapi.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays sprite sheet frames on an Image target
 */
public class SpriteSheetAnimation extends ActionInterval
{
    protected Animation _animation;
    /**
     * _splitTimes[i] is the fraction of one loop at which frame i is shown; _nextFrame is the
     * index of the next frame to display, and _executedLoops counts the loops begun after the
     * first.
     */
    protected float[] _splitTimes;
    protected SpriteFrame[] _frames;
    protected int _nextFrame = 0;
    protected int _executedLoops = 0;

    static class Rect
    {
        public int x;
        public int y;
        public int width;
        public int height;

        public Rect(int x, int y, int width, int height)
        {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    static class SpriteFrame
    {
        public Rect frame;
        public boolean rotated;
    }

    static class TextureFrameData
    {
        public SpriteFrame[] frames;
    }

    static class Animation
    {
        private TextureFrameData _textureFrameData;
        /**
         * Duration of one loop
         */
        private float _duration;
        private int _loops;

        public Animation(TextureFrameData textureFrameData, float duration, int loops)
        {
            _textureFrameData = textureFrameData;
            _duration = duration;
            _loops = loops;
        }

        public final TextureFrameData getTextureFrameData()
        {
            return _textureFrameData;
        }

        public final float getDuration()
        {
            return _duration;
        }

        public final int getLoops()
        {
            return _loops;
        }

        public final int getFramesCount()
        {
            return _textureFrameData.frames.length;
        }

        //-----------------------------------------------------deserialize----------------------------------------------
        public static Animation deserialize(JSONObject def) throws JSONException
        {
            // Expected shape: textureFrameData.frames[], each with frame {x, y, w, h} and rotated,
            // plus top-level duration and loops; any missing key throws JSONException.
            JSONObject textureFrameDataJson = def.getJSONObject("textureFrameData");
            JSONArray framesJson = textureFrameDataJson.getJSONArray("frames");
            SpriteFrame[] frames = new SpriteFrame[framesJson.length()];
            for (int i = 0; i < frames.length; i++)
            {
                JSONObject frame = framesJson.getJSONObject(i);
                JSONObject rect = frame.getJSONObject("frame");
                int x = rect.getInt("x");
                int y = rect.getInt("y");
                int w = rect.getInt("w");
                int h = rect.getInt("h");
                boolean rotated = frame.getBoolean("rotated");

                SpriteFrame spriteFrame = new SpriteFrame();
                spriteFrame.frame = new Rect(x, y, w, h);
                spriteFrame.rotated = rotated;

                frames[i] = spriteFrame;
            }

            TextureFrameData textureFrameData = new TextureFrameData();
            textureFrameData.frames = frames;

            float duration = (float) def.getDouble("duration");
            int loops = def.getInt("loops");
            return new Animation(textureFrameData, duration, loops);
        }
    }

    //-----------------------------------------------------------init--------------------------------------------------
    protected void init(Animation animation)
    {
        _animation = animation;

        float singleDuration = _animation.getDuration();
        super.init(_animation.getLoops() * singleDuration);

        int framesCount = _animation.getFramesCount();
        this._splitTimes = new float[framesCount];
        // The result reduces to i / framesCount, independent of the duration: 4 frames give 0,
        // 0.25, 0.5 and 0.75.
        float interval = singleDuration / framesCount;
        for (int i = 0; i < framesCount; ++i)
        {
            float fireTime = interval * i;
            _splitTimes[i] = 1.0f / singleDuration * fireTime;
        }

        _frames = _animation.getTextureFrameData().frames;
    }

    //-----------------------------------------------------start----------------------------------------------------------
    @Override
    public void start(BaseView view)
    {
        super.start(view);
        _nextFrame = 0;
        _executedLoops = 0;
    }

    //------------------------------------------------------update--------------------------------------------------------
    @Override
    protected void update(float time)
    {
        /**
          current loop
         */
        if (time < 1.0f)
        {
            // Below the end, time spans all loops, so scaling by the loop count gives the loop
            // number plus a fraction. With 2 loops and time 0.6 the value is 1.2: loop 1 has
            // started, so the frame index rewinds, and 0.2 remains as the position within that
            // loop.
            time *= _animation.getLoops();

            int loopNumber = (int) (time);
            if (loopNumber > _executedLoops)
            {
                _nextFrame = 0;
                _executedLoops++;
            }
            time = time % 1.0f;
        }

        // Only one frame is shown per update, so a frame whose start time has passed is displayed
        // on a later call. At time 1 the value is not scaled and is at or above every split time,
        // so the remaining frames are still shown one per call. The target must be an Image.
        if (_nextFrame < _frames.length && time >= _splitTimes[_nextFrame])
        {
            Rect frame = _frames[_nextFrame].frame;
            Image image = (Image) _target;
            //TODO: Reuse ViewPort object!
            image.setViewPort(new Image.ViewPort(frame.x, frame.y, frame.width, frame.height));
            System.out.println("set frame: " + _nextFrame);
            _nextFrame++;
        }
    }

    //-----------------------------------------------------------create-----------------------------------------------
    public static SpriteSheetAnimation create(Animation animation)
    {
        SpriteSheetAnimation ret = new SpriteSheetAnimation();
        ret.init(animation);
        return ret;
    }

    //-----------------------------------------------------deserialize-----------------------------------------------
    public static SpriteSheetAnimation deserialize(View view, JSONObject def) throws JSONException
    {
        JSONObject animationJson = def.getJSONObject("animation");
        Animation animation = Animation.deserialize(animationJson);

        return SpriteSheetAnimation.create(animation);
    }
}
