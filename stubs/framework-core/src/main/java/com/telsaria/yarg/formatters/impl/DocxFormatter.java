/* Stand-in for the framework (yarg): the formatter of DOCX reports, written from the project's callers. */
package com.telsaria.yarg.formatters.impl;

import com.telsaria.yarg.formatters.factory.FormatterFactoryInput;
import com.telsaria.yarg.formatters.impl.docx.TableManager;
import com.telsaria.yarg.structure.BandData;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.finders.ClassFinder;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.wml.P;
import org.docx4j.wml.R;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Text;
import org.docx4j.wml.Tr;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fills a DOCX template (docx4j) from the report's bands: a table row with aliases of a band
 * ("${Band.field}") is repeated for each row of that band, then the aliases left in the document take the
 * values of the first row of their band ("${Root.field}" for the root band).
 */
public class DocxFormatter {

    protected static final Pattern ALIAS_PATTERN = Pattern.compile("\\$\\{([^.}]+)\\.([^}]+)}");

    protected final FormatterFactoryInput input;
    protected final BandData rootBand;
    protected WordprocessingMLPackage wordprocessingMLPackage;
    protected DocumentWrapper documentWrapper;

    public DocxFormatter(FormatterFactoryInput formatterFactoryInput) {
        this.input = formatterFactoryInput;
        this.rootBand = formatterFactoryInput.getRootBand();
    }

    /** Reads the template, fills it and writes the document to the output. */
    public void renderDocument() {
        try {
            wordprocessingMLPackage = WordprocessingMLPackage.load(input.getTemplateStream());
            documentWrapper = new DocumentWrapper();
            fillTables();
            replaceAllAliasesInDocument();
            wordprocessingMLPackage.save(input.getOutputStream());
        } catch (Docx4JException e) {
            throw new RuntimeException("Unable to build the DOCX report", e);
        }
    }

    protected void fillTables() {
        for (TableManager table : documentWrapper.getTables()) {
            for (BandData band : rootBand.findBandsRecursively(table.getBandName())) {
                table.fillRowFromBand(table.copyRow(table.getRowWithAliases()), band);
            }
            table.getTable().getContent().remove(table.getRowWithAliases());
        }
    }

    protected void replaceAllAliasesInDocument() {
        replaceAliases(wordprocessingMLPackage.getMainDocumentPart(), null);
    }

    /**
     * Replaces the aliases in the paragraphs under the node: those of the given band with its values, the
     * others with the values of the first row of their band. A paragraph's runs are joined first, since
     * Word may split an alias over several runs.
     */
    public void replaceAliases(Object node, BandData band) {
        ClassFinder finder = new ClassFinder(P.class);
        new TraversalUtil(node, finder);
        for (Object o : finder.results) {
            List<Text> texts = texts(o);
            StringBuilder sb = new StringBuilder();
            for (Text text : texts) {
                sb.append(text.getValue());
            }
            String value = sb.toString();
            if (texts.isEmpty() || !value.contains("${")) {
                continue;
            }
            Matcher m = ALIAS_PATTERN.matcher(value);
            StringBuffer result = new StringBuffer();
            while (m.find()) {
                BandData source = band != null && band.getName().equals(m.group(1)) ? band : findBand(m.group(1));
                Object fieldValue = source == null ? null : source.getData().get(m.group(2));
                m.appendReplacement(result, Matcher.quoteReplacement(fieldValue == null ? "" : fieldValue.toString()));
            }
            m.appendTail(result);
            texts.get(0).setValue(result.toString());
            texts.get(0).setSpace("preserve");
            for (int i = 1; i < texts.size(); i++) {
                texts.get(i).setValue("");
            }
        }
    }

    protected BandData findBand(String name) {
        if (rootBand.getName().equals(name)) {
            return rootBand;
        }
        List<BandData> bands = rootBand.findBandsRecursively(name);
        return bands.isEmpty() ? null : bands.get(0);
    }

    protected List<Text> texts(Object paragraph) {
        List<Text> result = new ArrayList<>();
        for (Object r : ((P) paragraph).getContent()) {
            Object run = XmlUtils.unwrap(r);
            if (run instanceof R) {
                for (Object t : ((R) run).getContent()) {
                    Object text = XmlUtils.unwrap(t);
                    if (text instanceof Text) {
                        result.add((Text) text);
                    }
                }
            }
        }
        return result;
    }

    /** The tables of the document that have a row with aliases of a band other than the root. */
    protected class DocumentWrapper {

        protected final List<TableManager> tables = new ArrayList<>();

        protected DocumentWrapper() {
            ClassFinder finder = new ClassFinder(Tbl.class);
            new TraversalUtil(wordprocessingMLPackage.getMainDocumentPart().getContent(), finder);
            for (Object o : finder.results) {
                Tbl table = (Tbl) o;
                for (Object r : table.getContent()) {
                    Object row = XmlUtils.unwrap(r);
                    if (row instanceof Tr) {
                        Matcher m = ALIAS_PATTERN.matcher(XmlUtils.marshaltoString(row, true));
                        if (m.find() && !rootBand.getName().equals(m.group(1))) {
                            tables.add(new TableManager(table, (Tr) row, m.group(1), DocxFormatter.this));
                            break;
                        }
                    }
                }
            }
        }

        public List<TableManager> getTables() {
            return tables;
        }
    }
}
