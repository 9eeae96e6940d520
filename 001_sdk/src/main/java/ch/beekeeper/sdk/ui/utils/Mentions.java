/*
 * Builds display text in which @-mentions that appear in the given list become clickable names
 * that open that user's profile. Each regex match is either replaced by a clickable span or copied
 * as typed, and the text between matches is copied in order.
 */
package ch.beekeeper.sdk.ui.utils;

import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import ch.beekeeper.sdk.ui.BeekeeperBoard;
import ch.beekeeper.sdk.ui.fragments.BeekeeperProfile;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mentions {
    private static Pattern PATTERN = Pattern.compile("@(\\w+|\\W+)");

    public static CharSequence find(String text, final Map<String, String> mentionsDetails, String[] mentions) {
        CharSequence newText = "";
        Matcher matcher = PATTERN.matcher(text);
        List<String> mentionList = Arrays.asList(mentions);
        final int flags = 0;
        int lastEnd = 0;
        while (matcher.find()) {
            final String key = matcher.group(1);
            if (mentionList.contains(key)) {
                // Shows the details entry for the key if there is one, otherwise '@' plus the key;
                // the click opens a profile built from the raw key.
                Spannable name = Spannable.Factory.getInstance().newSpannable(mentionsDetails.containsKey(key) ? mentionsDetails.get(key) : "@" + key);
                name.setSpan(new ClickableSpan() {
                                 @Override
                                 public void onClick(View widget) {
                                     BeekeeperBoard.getBeekeeperFragment().pushFragment(BeekeeperProfile.newInstance(key));
                                 }
                             },
                        0, name.length(), flags);
                // Copies the text since the last match, then the name in place of the whole
                // '@key'. Example: 'hi @ann!' with mentions ['ann'] and no details gives 'hi ', a
                // clickable '@ann', then '!'.
                newText = TextUtils.concat(newText, text.substring(lastEnd, matcher.start()), name);
            } else {
                // Unlisted matches are copied unchanged, '@' included.
                newText = TextUtils.concat(newText, text.substring(lastEnd, matcher.end()));
            }
            lastEnd = matcher.end();
        }
        newText = TextUtils.concat(newText, text.substring(lastEnd, text.length()));
        return newText;
    }
}
