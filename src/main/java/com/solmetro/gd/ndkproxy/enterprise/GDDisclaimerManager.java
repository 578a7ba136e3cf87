/*
 * Supplies the Enterprise disclaimer text and reports to native code that it was shown, through
 * one lazily created shared instance. The native layer supplies an XML message whose dtext
 * elements carry lang and value attributes, and DisclaimerParser picks the value that best matches
 * the current language. The open instruction stored by setOpenInstruction is shared state:
 * markDisclaimerShown reads its requestId, so the instruction must be set first.
 */
package com.solmetro.gd.ndkproxy.enterprise;

import android.text.TextUtils;

import com.solmetro.gd.service.instruction.OpenInstructionHandler;
import com.solmetro.gd.utils.LanguageUtils;
import com.solmetro.gd.utils.ServiceInstructions;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 *  The class that provides the Enterprise disclaimer text
 *  and records that the disclaimer has been shown.
 *
 */
public class GDDisclaimerManager implements OpenInstructionHandler {

    private static GDDisclaimerManager instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance, and every caller
     * then sees the same stored instruction.
     */
    public static synchronized GDDisclaimerManager getInstance(){
        if (instance == null){
            instance = new GDDisclaimerManager();
        }
        return instance;
    }

    private ServiceInstructions.RequestOpenInstruction instruction;

    /**
     * Marks disclaimer shown to user.
     */
    public final void markDisclaimerShown() {
        // Passes the request id of the most recently stored instruction, so the record is tied to
        // the open request that is currently active.
        setDisclaimerShown(this.instruction.requestId);
    }

    /**
     * Sets the instruction of the opening session dialog.
     *
     * @param mOpenServiceInstruction instruction instance corresponding to opening service.
     */
    @Override
    public void setOpenInstruction(ServiceInstructions.OpenInstruction mOpenServiceInstruction) {
        // The cast throws ClassCastException for any OpenInstruction that is not a
        // RequestOpenInstruction, and in that case the stored instruction stays unchanged.
        this.instruction =  (ServiceInstructions.RequestOpenInstruction) mOpenServiceInstruction;
    }

    /**
     * Gets Enterprise disclaimer text in current user language.
     *
     * @return textual representation of disclaimer message.
     */
    public final String getDisclaimerText() {
        return DisclaimerParser.selectText(getDisclaimerMessage(), LanguageUtils.getCurrentLanguage());
    }

    private native void setDisclaimerShown(long requestId);
    private native String getDisclaimerMessage();

    public static boolean isMarkup(final String text) {
        // The backreference \1 makes the closing tag repeat the opening tag's name, and matches()
        // requires the whole string to fit, so "<b>hi</b>" matches but "<b>hi</b> tail" does not.
        // DOTALL lets the content span line breaks.
        return Pattern
                .compile("<(\\S+?)(.*?)>(.*?)</\\1>",
                        Pattern.DOTALL +
                                Pattern.MULTILINE +
                                Pattern.CASE_INSENSITIVE).matcher(text).matches();
    }

    // A class that deals with parsing localized disclaimer text.
    private static final class DisclaimerParser {

        private static String selectText(final String disclaimer, final String locale) {
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(new StringReader(disclaimer));
                int eventType;

                Map<String, String> localizedStrings = new HashMap<>();
                List<String> textWithoutLang = new ArrayList<>();

                while (
                        (eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (eventType ==
                            XmlPullParser.START_TAG) {
                        String tagName = parser.getName();
                        if ("dtext".equals(tagName)) {
                            String lang = parser.getAttributeValue(null, "lang");
                            String value = parser.getAttributeValue(null, "value");
                            // An element with a non-empty lang goes into the map keyed by
                            // language. An element with no value also goes there, even without a
                            // lang, so its key can be null or empty. Only an element with an empty
                            // lang and a non-null value, such as <dtext value="X"/>, goes to the
                            // list.
                            if (!TextUtils.isEmpty(lang) || value == null) {
                                localizedStrings.put(lang, value);
                            } else {
                                textWithoutLang.add(value);
                            }
                        }
                    }
                }

                // Fallback order: the exact locale, then "en", then the first value without a
                // language, then the raw message. For locale "fr" with only "de" and "en" entries,
                // the "en" value is returned. A matched entry that had no value attribute returns
                // null.
                if (localizedStrings.containsKey(locale)) {
                    return localizedStrings.get(locale);
                } else {
                    if (localizedStrings.containsKey("en")) {
                        return localizedStrings.get("en");
                    } else {
                        if (!textWithoutLang.isEmpty()) {
                            return textWithoutLang.get(0);
                        } else {
                            return disclaimer;
                        }
                    }
                }
            } catch (XmlPullParserException | IOException ex) {
                // Malformed XML or a read error yields the unparsed message unchanged.
                return disclaimer;
            }
        }
    }
}
