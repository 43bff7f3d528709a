/*
 * A Lucene fragments builder that, instead of returning highlighted strings, records one hit: the
 * dotted path of the field holding the best match, and a highlighted snippet around it. Text is
 * read from one combined stored field in which sub-field values are marked with ^^ prefixes. A map
 * from offsets to those markers, set through setFields, names the field. The snippet is trimmed to
 * that field's span. createFragments returns null on every path, so callers read the result
 * through getHit.
 */
package com.telsaria.thesis.core.fts.highlighter;

import com.telsaria.bali.datastruct.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.FieldInfo;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.StoredFieldVisitor;
import org.apache.lucene.search.highlight.Encoder;
import org.apache.lucene.search.vectorhighlight.FieldFragList;
import org.apache.lucene.search.vectorhighlight.FieldPhraseList;
import org.apache.lucene.search.vectorhighlight.ScoreOrderFragmentsBuilder;

public class ThesisFragmentsBuilder extends ScoreOrderFragmentsBuilder {

    protected String textField;
    /**
     * Sorted map from start offset in the text field to the ^^ marker of the field starting there.
     * getField reads it, so it must be set before createFragments.
     */
    protected TreeMap<Integer, String> fields;
    protected Pair<String, String> hit;
    /**
     * Filled from the document's stored entity field while getFields runs. It forms the first part
     * of the hit's field path.
     */
    protected String entityName;

    public ThesisFragmentsBuilder(String textField) {
        super();
        this.textField = textField;
    }

    public TreeMap<Integer, String> getFields() {
        return fields;
    }

    public void setFields(TreeMap<Integer, String> fields) {
        this.fields = fields;
    }

    @Override
    public String createFragment(IndexReader reader, int docId,
                                 String fieldName, FieldFragList fieldFragList,
                                 String[] preTags, String[] postTags,
                                 Encoder encoder) throws IOException {
        // Replaces the caller's field name with the configured text field, so fragments always
        // come from the combined text.
        return super.createFragment(reader, docId, textField, fieldFragList, preTags, postTags, encoder);
    }

    @Override
    public String[] createFragments(IndexReader reader, int docId,
                                    String fieldName, FieldFragList fieldFragList, int maxNumFragments,
                                    String[] preTags, String[] postTags,
                                    Encoder encoder) throws IOException {

        List<FieldFragList.WeightedFragInfo> fragInfos = fieldFragList.getFragInfos();

        // Cleared first so that a document with no stored values or no fragments leaves no hit
        // from an earlier call.
        hit = null;
        Field[] values = getFields(reader, docId, fieldName);
        if (values.length == 0) {
            return null;
        }

        // Sorted by the inherited score ordering, so index 0 is the highest-scoring fragment.
        fragInfos = getWeightedFragInfoList(fragInfos);

        if (fragInfos.size() > 0) {
            // only the best fragment is stored as the hit
            StringBuilder buffer = new StringBuilder();
            FieldFragList.WeightedFragInfo fragInfo = fragInfos.get(0);
            // The field is taken from the start offset of the first term of the fragment's first
            // sub-info. A null result means the offset lies before every marker.
            String field = getField(fragInfo.getSubInfos().iterator().next().getTermsOffsets().iterator().next().getStartOffset());
            if (field == null) {
                return null;
            }
            hit = new Pair<>(field, makeFragment(buffer, new int[]{0}, values, fragInfo, preTags, postTags,
                    encoder));
        } else {
            hit = null;
        }

        return null;
    }

    protected String makeFragment(StringBuilder buffer, final int[] index,
                                  final Field[] values, FieldFragList.WeightedFragInfo fragInfo, final String[] preTags,
                                  final String[] postTags, Encoder encoder) {
        StringBuilder fragment = new StringBuilder();
        // modifiedStartOffset is an out-parameter the inherited source lookup may move. All term
        // offsets below are made relative to it.
        final int s = fragInfo.getStartOffset();
        int[] modifiedStartOffset = {s};
        String src = getFragmentSourceMSO(buffer, index, values, s, fragInfo.getEndOffset(), modifiedStartOffset);
        int srcIndex = 0;
        int seqnumSrcIndex = 0;
        // Only the first sub-info with terms is highlighted, since the loop breaks after it.
        // seqnumSrcIndex records where that term starts in the text.
        for (FieldFragList.WeightedFragInfo.SubInfo subInfo : fragInfo.getSubInfos()) {
            Iterator termsIterator = subInfo.getTermsOffsets().iterator();
            if (!termsIterator.hasNext()) {
                continue;
            }
            FieldPhraseList.WeightedPhraseInfo.Toffs to = (FieldPhraseList.WeightedPhraseInfo.Toffs) termsIterator.next();
            // Example: with src "ab^^x foo bar", start 100 and a term at 106-109, this appends
            // "ab^^x ", the pre tag, "foo" and the post tag. srcIndex becomes 9 and seqnumSrcIndex
            // becomes 6.
            fragment.append(encoder.encodeText(src.substring(srcIndex, to.getStartOffset() - modifiedStartOffset[0]))).append(
                    getPreTag(preTags, subInfo.getSeqnum())).append(
                    encoder.encodeText(src.substring(to.getStartOffset() - modifiedStartOffset[0], to.getEndOffset() - modifiedStartOffset[0]))).append(
                    getPostTag(postTags, subInfo.getSeqnum()));
            srcIndex = to.getEndOffset() - modifiedStartOffset[0];
            seqnumSrcIndex = to.getStartOffset() - modifiedStartOffset[0];
            break;
        }
        fragment.append(encoder.encodeText(src.substring(srcIndex)));
        int i = 0;
        boolean field = false;
        int lastFieldIndex = 0;
        // Scans up to the term start for ^^ markers and remembers the space after each one. In the
        // example, the marker at 2 and the space at 5 set lastFieldIndex to 5, which leaves "
        // <b>foo</b> bar" after the cut when the pre tag is <b>.
        do {
            if (field) {
                if (fragment.charAt(i) == ' ') {
                    lastFieldIndex = i;
                    field = false;
                }
            } else if (fragment.charAt(i) == '^' && fragment.length() > i + 1 && fragment.charAt(i + 1) == '^') {
                field = true;
            }
            i++;
        } while (i < fragment.length() && i <= seqnumSrcIndex);
        // Zero means no marker was closed by a space before the term, so nothing is cut.
        if (lastFieldIndex != 0) {
            fragment.delete(0, lastFieldIndex);
        }
        fragment.insert(0, "...");

        // The first ^^ left after the cut is where another field begins. The text from there to
        // the end is dropped, keeping the snippet inside one field.
        int indexOfLastField = fragment.indexOf("^^");
        if (indexOfLastField != -1) {
            fragment.delete(indexOfLastField, fragment.length());
        }
        fragment.append("...");
        return fragment.toString();
    }

    protected Field[] getFields(IndexReader reader, int docId, final String fieldName) throws IOException {
        final List<Field> fields = new ArrayList<>();
        // Only the requested field and the entity field are loaded. The entity value goes to
        // entityName rather than into the array, so a document without the requested stored field
        // gives an empty array.
        reader.document(docId, new StoredFieldVisitor() {
            @Override
            public void stringField(FieldInfo fieldInfo, String value) {
                if (fieldInfo.name.equals("entity")){
                    entityName = value;
                    return;
                }
                final FieldType ft = new FieldType(TextField.TYPE_STORED);
                ft.setStoreTermVectors(fieldInfo.hasVectors());
                fields.add(new Field(fieldInfo.name, value, ft));
            }

            @Override
            public Status needsField(FieldInfo fieldInfo) {
                return (fieldInfo.name.equals(fieldName) || fieldInfo.name.equals("entity")) ? Status.YES : Status.NO;
            }
        });
        return fields.toArray(new Field[fields.size()]);
    }

    protected Pair<String, String> getHit() {
        return hit;
    }

    protected String getField(int offset) {
        // floorEntry picks the marker with the greatest start offset not above the given offset,
        // that is, the field containing it. An offset before the first marker gives null.
        Map.Entry<Integer, String> entry = fields.floorEntry(offset);
        if (entry == null) {
            return null;
        }
        String field = fields.floorEntry(offset).getValue();
        // The text after ^^ becomes the path, with each remaining ^ turned into a dot and
        // entityName in front. For example, entityName "e" and marker "^^a^b" give "e.a.b".
        Pattern r = Pattern.compile("\\^\\^(.*)");
        Matcher m = r.matcher(field);
        m.find();
        return new StringBuilder(entityName).append(".").append(m.group(1).replace("^", ".")).toString();

    }
}
