/*
 * Builds a styled CharSequence in two phases. append stores plain text in a StringBuilder and, for
 * each piece that has spans, records its start offset and the spans. build copies the text into a
 * SpannableStringBuilder and applies every recorded span over its range. For example, append("Hi
 * ") then append("there", bold) records start 3, and bold covers characters 3 to 8.
 */
package miveren.hlibs.android.helper;

import android.text.ParcelableSpan;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

public class SimpleSpanBuilder {

    /**
     * Holds only the plain text. toString returns it without any spans.
     */
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Kept in append order. build applies the sections in that order.
     */
    private List<SpanSection> spanSections = new ArrayList<>();

    public SimpleSpanBuilder() {
    }

    /**
     * The start offset is the current length, taken before the text is added, so it points at the
     * first character of the new piece.
     */
    public SimpleSpanBuilder append(String text, ParcelableSpan... spans) {
        // Text appended with no spans is recorded only in the plain text and gets no section.
        if (spans != null && spans.length > 0) {
            spanSections.add(new SpanSection(text, stringBuilder.length(), spans));
        }
        stringBuilder.append(text);
        return this;
    }

    /**
     * Each call makes a new SpannableStringBuilder but reuses the same span objects.
     */
    public SpannableStringBuilder build() {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(stringBuilder.toString());
        for (SpanSection spanSection : spanSections) {
            spanSection.apply(spannableStringBuilder);
        }
        return spannableStringBuilder;
    }

    @Override
    public String toString() {
        return stringBuilder.toString();
    }

    /**
     * Inner class that records one styled range: the appended text, the offset where it starts,
     * and the spans to put on it.
     */
    private class SpanSection {

        private final String text;
        private final int startIndex;
        private final ParcelableSpan[] spans;

        private SpanSection(String text, int startIndex, ParcelableSpan... spans) {
            this.spans = spans;
            this.text = text;
            this.startIndex = startIndex;
        }

        /**
         * A null target is skipped, so build never fails on a null builder.
         */
        private void apply(SpannableStringBuilder spannableStringBuilder) {
             if (spannableStringBuilder == null)
                 return;
            for (ParcelableSpan span : spans) {
                // The end is start plus the text's length. INCLUSIVE_EXCLUSIVE makes text inserted
                // at the start take the style, while text inserted at the end does not.
                spannableStringBuilder.setSpan(span, startIndex, startIndex + text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

    }

}
