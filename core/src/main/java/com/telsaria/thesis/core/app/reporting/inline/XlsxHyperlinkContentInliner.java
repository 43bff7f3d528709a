/*
 * Turns a `${xlsxHyperlink}` tag in an XLSX report cell into a clickable external hyperlink,
 * matching the tag case-insensitively. The parameter value is read as "caption|target". The cell
 * gets the caption as its text, and two linked entries are added: a worksheet hyperlink entry and
 * a part relationship holding the target. Both use the same id, which is how the hyperlink finds
 * its target. The XLS, DOC and DOCX entry points all throw UnsupportedOperationException.
 */
package com.telsaria.thesis.core.app.reporting.inline;

import com.telsaria.yarg.formatters.impl.doc.OfficeComponent;
import com.telsaria.yarg.formatters.impl.inline.ContentInliner;
import com.sun.star.text.XText;
import com.sun.star.text.XTextRange;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.relationships.ObjectFactory;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Text;
import org.xlsx4j.sml.CTHyperlink;
import org.xlsx4j.sml.CTHyperlinks;
import org.xlsx4j.sml.Cell;
import org.xlsx4j.sml.STCellType;

public class XlsxHyperlinkContentInliner implements ContentInliner {
    public static final String REGULAR_EXPRESSION = "\\$\\{xlsxHyperlink\\}";
    private Pattern tagPattern = Pattern.compile(REGULAR_EXPRESSION, Pattern.CASE_INSENSITIVE);

    @Override
    public Pattern getTagPattern() {
        return tagPattern;
    }

    @Override
    public void inlineToXlsx(SpreadsheetMLPackage pkg, WorksheetPart worksheetPart, Cell newCell, Object paramValue, Matcher matcher) {
        // The value must be a String, or the cast throws. It is split on a literal pipe, so
        // "Docs|target" gives ["Docs", "target"]. Any further segments are ignored. String.split
        // drops trailing empty strings, so "Docs|" yields a single element.
        String[] values = ((String) paramValue).split("\\|");
        // Without both a caption and a target, the whole raw value is written as plain text and no
        // link is created.
        if (values.length < 2) {
            newCell.setT(STCellType.STR);
            newCell.setV((String) paramValue);
            return;
        }
        String linkCaption = values[0];
        String link = values[1];

        CTHyperlink hyperlink = new CTHyperlink();
        // The id is built from the cell reference, so cell B3 gets "relB3". It must equal the
        // relationship id set below, or the hyperlink has no target.
        hyperlink.setId("rel" + newCell.getR());
        hyperlink.setRef(newCell.getR());
        hyperlink.setDisplay(linkCaption);

        CTHyperlinks hyperlinks = worksheetPart.getJaxbElement().getHyperlinks();
        // A sheet with no links yet has no hyperlinks element. It is created once and attached, so
        // later cells append to the same list.
        if (hyperlinks == null) {
            hyperlinks = new CTHyperlinks();
            worksheetPart.getJaxbElement().setHyperlinks(hyperlinks);
        }
        hyperlinks.getHyperlink().add(hyperlink);

        ObjectFactory factory = new ObjectFactory();

        Relationship rel = factory.createRelationship();
        rel.setId("rel" + newCell.getR());
        rel.setType("http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink");
        rel.setTarget(link);
        // External target mode marks the target as a URI outside the package rather than a part
        // inside it.
        rel.setTargetMode("External");

        worksheetPart.relationships.addRelationship(rel);
        
        // The cell text is set to the same caption used as the hyperlink's display value.
        newCell.setT(STCellType.STR);
        newCell.setV(linkCaption);

    }

    @Override
    public void inlineToXls(HSSFPatriarch patriarch, HSSFCell resultCell, Object paramValue, Matcher paramsMatcher) {
        throw new UnsupportedOperationException("Inline xlsx hyperlink content to XLS is not supported");
    }

    @Override
    public void inlineToDoc(OfficeComponent officeComponent, XTextRange textRange, XText destination, Object paramValue, Matcher paramsMatcher) throws Exception {
        throw new UnsupportedOperationException("Inline xlsx hyperlink content to DOC is not supported");
    }

    @Override
    public void inlineToDocx(WordprocessingMLPackage wordPackage, Text destination, Object paramValue, Matcher paramsMatcher) {
        throw new UnsupportedOperationException("Inline xlsx hyperlink content to DOCX is not supported");
    }
}
