/*
 * Shows a string in a TextView inside a drawing-API view. modify reads JSON arguments, turns the
 * custom markup (newlines, color tags, clickable tags) into HTML, and fits the font size to the
 * view's width and height. Clickable tags become spans that report clicks through the API handler,
 * with the tag id and the tag's offsets in the raw text. For single-line text without stretch, the
 * size is fitted at once; otherwise adaptTextSize is posted to run after layout, and in stretch
 * mode it posts one more check that passes any overflow back to modify. The flags and size persist
 * across modify calls and are shared with these posted runnables.
 */
package com.allatra.platformapi.drawingapi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allatra.platformapi.JavaBridge;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.XMLReader;

@SuppressLint("ViewConstructor")
public class Text extends BaseText {

  /**
   * Callback id sent with each click; zero turns off parsing of clickable tags in later text. The
   * value is read at click time, so a later modify that changes it affects clickables already on
   * screen.
   */
  private int     onClickableClicked;
  private boolean multiLine;
  private boolean stretch;
  private boolean ellipsize;
  private float   size;

  /**
   * Caches whether the current text contains Han or Thai script. It is null until adaptTextSize
   * checks, and it is reset whenever the text changes.
   */
  Boolean langWithoutSpaces = null;

  protected Text(DrawingAPI api, ViewGroup parent, JSONObject args, boolean skipModify)
      throws JSONException {
    // Super is given true and modify runs here only after mTextView is created and added, because
    // modify writes to mTextView.
    super(api, parent, args, true);
    mTextView = new TextView(api.parentViewGroup.getContext());
    addView(mTextView);
    mTextView.setIncludeFontPadding(false);
    if (!skipModify) {
      modify(args);
    }
  }

  public Text(DrawingAPI api, ViewGroup parent, JSONObject args) throws JSONException {
    this(api, parent, args, false);
  }

  @Override public void modify(JSONObject args) throws JSONException {
    super.modify(args);

    // Read before the text, so a single call that sets both parses the clickables in that text.
    if (args.has("onClickableClicked")) onClickableClicked = args.getInt("onClickableClicked");

    if (args.has("text")) {
      boolean parseClickable = onClickableClicked != 0;
      String text = args.getString("text");

      LinkedList<Integer> indices = null;
      LinkedList<Integer> textIndices = null;

      if (parseClickable) {
        indices = new LinkedList<Integer>();
        textIndices = new LinkedList<Integer>();

        // Runs on the raw text before newlines and colors are rewritten, so the recorded offsets
        // refer to the text as the caller sent it.
        Pattern pat = Pattern.compile("<clickable\\s+id=([^>]+)>");
        Matcher matcher = pat.matcher(text);

        while (matcher.find()) {
          // For "<clickable id=a><b>Hi" the index is 16, just past the opening tag. The inner loop
          // then skips "<b>", so textIndex becomes 19, where the visible text starts.
          int index = matcher.end();
          indices.add(index);

          while (index < text.length() && text.charAt(index) == '<') {
            index = text.indexOf('>', index) + 1;
          }

          textIndices.add(index);
        }
      }

      // Fix newlines and colors
      text = text
          .replaceAll("\n", "<br/>")
          .replaceAll("<color\\s+(\\w+)>", "<font color=#$1>")
          .replaceAll("<\\/\\s*color>", "</font>");

      if (text.contains("<a")) {
        mTextView.setMovementMethod(LinkMovementMethod.getInstance());
      }

      Spanned html;
      if (parseClickable) {
        // Nesting is handled by the stack: a closing tag pops the most recently opened clickable.
        final Stack<Clickable> spans = new Stack<Clickable>();
        final LinkedList<Integer> finalIndices = indices;
        final LinkedList<Integer> finalTextIndices = textIndices;

        html =
            Html.fromHtml(text, null, new Html.TagHandler() {
              @Override public void handleTag(boolean opening, String tag, Editable output,
                  XMLReader xmlReader) {
                if (tag.equalsIgnoreCase("clickable")) {
                  // Offset in the spanned output built so far, not in the raw text, so start and
                  // end bound the visible characters.
                  int where = output.length();
                  if (opening) {
                    String id = processAttributes(xmlReader).get("id");
                    Clickable clickable = new Clickable(id, where);
                    // Opening tags are paired with the regex matches by document order, so the nth
                    // clickable the parser opens takes the nth recorded offsets.
                    clickable.index = finalIndices.poll();
                    clickable.textIndex = finalTextIndices.poll();
                    spans.add(clickable);
                  } else {
                    Clickable clickable = spans.pop();
                    clickable.text = output.toString().substring(clickable.start, where);
                    output.setSpan(clickable, clickable.start, where, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                  }
                }
              }

              // Reads the attributes of the element being opened from the parser's internal fields
              // by reflection. If any step throws, the stack trace is printed and the map holds
              // only the attributes read so far, possibly none.
              private HashMap<String, String> processAttributes(XMLReader xmlReader) {
                HashMap<String, String> res = new HashMap<String, String>();
                try {
                  Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
                  elementField.setAccessible(true);
                  Object element = elementField.get(xmlReader);
                  Field attsField = element.getClass().getDeclaredField("theAtts");
                  attsField.setAccessible(true);
                  Object atts = attsField.get(element);
                  Field dataField = atts.getClass().getDeclaredField("data");
                  dataField.setAccessible(true);
                  String[] data = (String[]) dataField.get(atts);
                  Field lengthField = atts.getClass().getDeclaredField("length");
                  lengthField.setAccessible(true);
                  int len = (Integer) lengthField.get(atts);

                  for (int i = 0; i < len; i++) {
                    // The attribute data is stored in groups of five values per attribute:
                    // index 1 holds the name and index 4 holds the value
                    res.put(data[i * 5 + 1], data[i * 5 + 4]);
                  }
                } catch (Exception e) {
                  e.printStackTrace();
                }
                return res;
              }
            });

        mTextView.post(new Runnable() {
          @Override public void run() {
            mTextView.setMovementMethod(LinkMovementMethod.getInstance()); // We need to enable
            // LinkMovementMethod otherwise ClickableSpans won't handle onClick for us. We are not
            // actually
            // using links, it's link movement method who's doing all the job for us.
          }
        });
      } else {
        html = Html.fromHtml(text);
      }

      mTextView.setText(html);

      // Clears the cached script check so adaptTextSize detects it again for the new text.
      langWithoutSpaces = null;
    }

    if (args.has("multiline")) multiLine = args.getBoolean("multiline");

    if (args.has("stretch")) stretch = args.getBoolean("stretch");

    if (args.has("ellipsize")) ellipsize = args.getBoolean("ellipsize");

    // Sizing runs only when fontSize is present, using the multiline, stretch and ellipsize values
    // set in this call or earlier ones.
    if (args.has("fontSize")) {
      size = (float) args.getDouble("fontSize");
      mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
      mTextView.setSingleLine(!multiLine);
      mTextView.setEllipsize(ellipsize ? TextUtils.TruncateAt.END : null);
      if (!ellipsize) {
        if (stretch || multiLine) {
          mTextView.post(adaptTextSize);
        } else {
          Paint paint = mTextView.getPaint();
          String text = "" + mTextView.getText();
          // Adds a 5% margin. With a width of 200 and a measured width of 250, w is 262.5, so size
          // is scaled by about 0.762. The result is then capped at 75% of the height.
          float w = paint.measureText(text) * 1.05f;
          if (w > width) size *= width / w;
          float maxFontHeight = height * 0.75f;
          if (size > maxFontHeight) {
            size = maxFontHeight;
          }
          mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
      }
      mTextView.setText(mTextView.getText(), TextView.BufferType.SPANNABLE);
    }
  }

  public float getFontSize() {
    return mTextView.getTextSize();
  }

  public int getRealHeight() {
    return mTextView.getHeight();
  }

  /**
   * Posted so that line counts and bounds come from a finished layout. Without stretch, only
   * multi-line text is resized here; with stretch, each case also schedules a check that reports
   * overflow.
   */
  private Runnable adaptTextSize = new Runnable() {
    @Override public void run() {
      if (!stretch) {
        if (multiLine) {
          int lineCount = mTextView.getLineCount();
          // Shrink the lines until all of them fit vertically

          Rect bounds = new Rect();
          mTextView.getLineBounds(0, bounds);
          int lineH = bounds.height();
          int curLineCount = lineCount;
          int curLineW = width;
          int curLineH = lineH;

          // Models shrinking the text. koefToReduceLinesCount is the factor that would fit one
          // more line-width unit per line (2 while curLineW equals width). If that factor is
          // smaller than the ratio needed to fit the height, lines shrink by it and merge;
          // otherwise both dimensions shrink by the height ratio, which ends the loop. Example:
          // height 100 with 30 lines of 20 gives 15 lines of 10, then lines of 6 (int truncation),
          // so size is scaled by 0.3.
          while (curLineCount * curLineH > height) {
            float koefToFitH = (float) (curLineCount * curLineH) / height;
            float koefToReduceLinesCount = (width / curLineW + 1) / ((float) width / curLineW);

            if (koefToReduceLinesCount < koefToFitH) {
              curLineW = width;
              curLineH /= koefToReduceLinesCount;
              float newLineCount = (float) curLineCount / koefToReduceLinesCount;
              // The new line count rounds up unless its fraction is 0.1 or less, so 7.05 becomes 7
              // and 7.2 becomes 8.
              curLineCount =
                  (int) ((newLineCount - (int) newLineCount) > 0.1 ? Math.ceil(newLineCount)
                      : Math.floor(newLineCount));
            } else {
              curLineW /= koefToFitH;
              curLineH /= koefToFitH;
            }
          }

          // Scales the font by the same factor as the simulated line height.
          size *= (float) curLineH / lineH;
          mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
      } else { // stretch option

        if (multiLine) {
          // The script check runs once per text; the first pattern that matches stops the loop.
          if (langWithoutSpaces == null) {
            String[] langPatterns = { "\\p{script=Han}", "\\p{script=Thai}" };

            for (int i = 0; i < langPatterns.length; i++) {
              Pattern pattern = Pattern.compile(langPatterns[i]);
              Matcher matcher = pattern.matcher(mTextView.getText());
              langWithoutSpaces = matcher.find();
              if (langWithoutSpaces) break;
            }
          }

          // In text without spaces a split gives no word boundaries, so the longest-word check is
          // skipped.
          if (!langWithoutSpaces) { // otherwise it doesn't matter if the word
            // divided incorrectly
            // Find the longest word and make sure that it fits horizontally
            String text = "" + mTextView.getText();
            Paint paint = mTextView.getPaint();
            float measure = 0;
            for (String s : text.split(" ")) {
              float newMeasure = paint.measureText(s);
              if (newMeasure > measure) {
                measure = newMeasure;
              }
            }

            if (measure > width) {
              // Keeps a 1% margin. With a width of 300 and a longest word of 400, size is
              // multiplied by 0.7425.
              size *= width / measure * 0.99;
              mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
          }
        } else {
          // At least prevent the font size from being equal to the view height
          float maxFontHeight = height * 0.75f;
          if (size > maxFontHeight) {
            size = maxFontHeight;
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
          }
        }

        // Check after layout whether the text fits in width and height
        mTextView.post(new Runnable() {
          @Override public void run() {
            try {
              JSONObject modifyArg = new JSONObject();

              Rect bounds = new Rect();
              int h;
              // The bottom of the last line is the full text height, measured from the top of the
              // first line.
              mTextView.getLineBounds(mTextView.getLineCount() - 1, bounds);
              h = bounds.bottom;
              if (!multiLine) {
                float w = mTextView.getPaint().measureText("" + mTextView.getText());
                if (w > width) {
                  modifyArg.put("width", w);
                }
              }
              if (h > height) {
                modifyArg.put("height", h);
              }

              // modifyArg holds only the dimensions that overflow; if neither overflows it is
              // empty.
              if (mTextView.getText().length() > 0 && h == 0) { // h==0 means the text
                // has not been laid out yet, check again later
                mTextView.post(this);
              } else {
                mTextView.setBackgroundColor(Color.TRANSPARENT);
                modify(modifyArg);
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        });
      }
    }
  };

  @Override JSONObject getCurrentState() {
    JSONObject res = new JSONObject();

    // A single line is measured with the paint, because its line bounds span the whole view.
    // Wrapped text uses the widest line's width.
    boolean treatAsSingleLine = !multiLine || mTextView.getLineCount() == 1;

    int w = 0;
    if (treatAsSingleLine) {
      Paint paint = mTextView.getPaint();
      String text = "" + mTextView.getText();
      w = (int) paint.measureText(text);
    }

    int h = 0;
    int lineCount = mTextView.getLineCount();

    Rect bounds = new Rect();
    // The height is the sum of the line heights. Width comes either from the paint measurement or
    // from the widest layout line, as the comment above describes.
    for (int line = 0; line < lineCount; line++) {
      mTextView.getLineBounds(line, bounds);
      h += Math.abs(bounds.height());
      if (!treatAsSingleLine) w = Math.max(w, (int) mTextView.getLayout().getLineWidth(line));
    }

    try {
      res.put("width", w);
      res.put("height", h);
      // Reports the size field, which may differ from getFontSize if the TextView's size was
      // changed elsewhere.
      res.put("fontSize", size);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return res;
  }

  /**
   * Span for one clickable tag. start is its offset in the spanned text, text is its visible
   * content, and index and textIndex are the raw-text offsets recorded before parsing.
   */
  protected class Clickable extends ClickableSpan {
    String id;
    int start;
    int index;
    int textIndex;
    String text;

    Clickable(String id, int start) {
      this.id = id;
      this.start = start;
    }

    @Override public void onClick(android.view.View widget) {
      Handler h = mAPI.mHandler;
      final JSONObject json = new JSONObject();
      try {
        json.put("callback", onClickableClicked);
        json.put("id", id);
        json.put("index", index);
        json.put("text", text);
        json.put("textIndex", textIndex);
        // The click is not handled directly; the JSON is sent through the API handler as a
        // DRAWING_CALLBACK message.
        h.sendMessage(h.obtainMessage(JavaBridge.DRAWING_CALLBACK, json));
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
