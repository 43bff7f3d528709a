/* Stand-in for the framework (fts core tier): the analyzer of indexed text, written from the project's callers. */
package com.telsaria.fts.core.sys;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.standard.StandardTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits text into words (Unicode word boundaries) and lower-cases them. A field marker (see
 * {@link LuceneIndexerBean#FIELD_MARKER}: "^^" and the property path, up to white space) stays one term, as written.
 * Fields other than "all" and "morphologyAll" are split at white space only.
 */
public class EntityAttributeAnalyzer extends Analyzer {

    protected static final Pattern MARKER = Pattern.compile(Pattern.quote(LuceneIndexerBean.FIELD_MARKER) + "\\S+");
    protected static final Pattern NAME = Pattern.compile("\\S+");

    public EntityAttributeAnalyzer() {
        super(PER_FIELD_REUSE_STRATEGY);
    }

    @Override
    protected TokenStreamComponents createComponents(String fieldName) {
        // the other text fields hold entity names ("df$SimpleDoc ts$Card"): each one lower-cased term
        Tokenizer tokenizer = new MarkerTokenizer(!fieldName.equals(LuceneIndexerBean.FLD_ALL)
                && !fieldName.equals(LuceneIndexerBean.FLD_MORPHOLOGY_ALL));
        return new TokenStreamComponents(tokenizer);
    }

    @Override
    protected TokenStream normalize(String fieldName, TokenStream in) {
        return new LowerCaseFilter(in);
    }

    /** The words of the text between the markers, lower-cased, and the markers themselves, in text order. */
    protected static final class MarkerTokenizer extends Tokenizer {

        private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
        private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
        private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
        private final List<String> terms = new ArrayList<>();
        private final List<int[]> offsets = new ArrayList<>();
        private int next;
        private int length;
        private final boolean names;

        MarkerTokenizer(boolean names) {
            this.names = names;
        }

        @Override
        public void reset() throws IOException {
            super.reset();
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[4096];
            for (int n; (n = input.read(buffer)) != -1; )
                sb.append(buffer, 0, n);
            String text = sb.toString();
            terms.clear();
            offsets.clear();
            next = 0;
            length = text.length();
            Matcher m = (names ? NAME : MARKER).matcher(text);
            int pos = 0;
            while (m.find()) {
                words(text, pos, m.start());
                terms.add(names ? m.group().toLowerCase(Locale.ROOT) : m.group());
                offsets.add(new int[]{m.start(), m.end()});
                pos = m.end();
            }
            if (!names)
                words(text, pos, text.length());
        }

        private void words(String text, int from, int to) throws IOException {
            if (from >= to)
                return;
            try (StandardTokenizer words = new StandardTokenizer()) {
                words.setReader(new StringReader(text.substring(from, to)));
                CharTermAttribute term = words.addAttribute(CharTermAttribute.class);
                OffsetAttribute offset = words.addAttribute(OffsetAttribute.class);
                words.reset();
                while (words.incrementToken()) {
                    terms.add(term.toString().toLowerCase(Locale.ROOT));
                    offsets.add(new int[]{from + offset.startOffset(), from + offset.endOffset()});
                }
                words.end();
            }
        }

        @Override
        public boolean incrementToken() {
            if (next >= terms.size())
                return false;
            clearAttributes();
            termAtt.setEmpty().append(terms.get(next));
            offsetAtt.setOffset(correctOffset(offsets.get(next)[0]), correctOffset(offsets.get(next)[1]));
            posIncAtt.setPositionIncrement(1);
            next++;
            return true;
        }

        @Override
        public void end() throws IOException {
            super.end();
            offsetAtt.setOffset(correctOffset(length), correctOffset(length));
        }
    }
}
