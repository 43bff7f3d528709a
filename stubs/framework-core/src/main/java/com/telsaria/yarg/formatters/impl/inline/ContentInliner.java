/* Stand-in for the framework (yarg): an inliner of special content into documents, written from the project's callers. */
package com.telsaria.yarg.formatters.impl.inline;

import com.sun.star.text.XText;
import com.sun.star.text.XTextRange;
import com.telsaria.yarg.formatters.impl.doc.OfficeComponent;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.docx4j.openpackaging.packages.SpreadsheetMLPackage;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.SpreadsheetML.WorksheetPart;
import org.docx4j.wml.Text;
import org.xlsx4j.sml.Cell;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Puts a value into a document in its own way (an image, a hyperlink, ...) where a template field's format
 * matches the inliner's tag pattern, one method per output format.
 */
public interface ContentInliner {

    Pattern getTagPattern();

    void inlineToXlsx(SpreadsheetMLPackage pkg, WorksheetPart worksheetPart, Cell newCell, Object paramValue,
                      Matcher matcher);

    void inlineToXls(HSSFPatriarch patriarch, HSSFCell resultCell, Object paramValue, Matcher paramsMatcher);

    void inlineToDoc(OfficeComponent officeComponent, XTextRange textRange, XText destination, Object paramValue,
                     Matcher paramsMatcher) throws Exception;

    void inlineToDocx(WordprocessingMLPackage wordPackage, Text destination, Object paramValue,
                      Matcher paramsMatcher);
}
