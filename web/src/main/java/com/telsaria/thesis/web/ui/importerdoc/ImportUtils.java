/*
 * Reads the first sheet of a legacy Excel (HSSF) workbook and turns it into property maps for an
 * import data type. init opens the workbook, parses row 0 into a column index to column name head,
 * and then maps each column name to the ImportDataAttr whose cellName matches. parseRow uses that
 * head and mapping to convert one data row into a property name to typed value map. The column
 * index to name and name to attribute maps are shared instance state, so init must run before
 * parseRow, getMaxRow or getHead(). Static and stream-based helpers validate headers and resolve
 * metadata properties without that state.
 */
package com.telsaria.thesis.web.ui.importerdoc;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.ImportDataAttr;
import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.global.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;

public class ImportUtils {
    private Log log = LogFactory.getLog(ImportUtils.class);

    protected InputStream parserStream;
    protected HSSFWorkbook workbook;
    protected ImportDataType importDataType;
    /**
     * Column index to header text, as filled by parseHead from row 0.
     */
    protected Map<Integer, String> head = new HashMap<Integer, String>();
    /**
     * Header text to the attribute it maps to; columns with no matching attribute are absent.
     */
    protected Map<String, ImportDataAttr> propertyMapping = new HashMap<>();

    /**
     * Meta class searched as a fallback when the import entity's own meta class has no property of
     * the given name.
     */
    protected static final String DOC_OFFICE_DATA_META_CLASS = "df$DocOfficeData";

    // Проверка, что каждой колонке заголовка соответствует атрибут со свойством
    public boolean isValidHead(ImportDataType type, Map<Integer, String> head) {
        List<ImportDataAttr> attrs = type.getAttrs();

        if (head.isEmpty())
            return false;
        for (Map.Entry<Integer,String> entry: head.entrySet()){
            ImportDataAttr attr = getDataAttrByCellValue(attrs, "cellName", entry.getValue());
           if (attr == null || StringUtils.isBlank(attr.getPropertyName()))
               return false;
        }
        return true;
    }

    // Проверка заголовка по шаблонному файлу по наименованиям колонок
    public boolean isValidByPattern(ImportDataType importDataType, File verifiableFile) {
        boolean result = false;
        try {
            FileStorageService fss = AppBeans.get(FileStorageService.NAME);
            FileDescriptor pattern = importDataType.getPatternFile();
            if (pattern == null)
                throw new IllegalArgumentException("Pattern file is not specified");
            byte[] bytes = fss.loadFile(pattern);
            Map<Integer, String> templateHead = getHead(new ByteArrayInputStream(bytes));
            Map<Integer, String> verifiableHead = getHead(new FileInputStream(verifiableFile));
            // A differing column count rejects the file before any name is compared.
            if (templateHead.size() != verifiableHead.size()){
                return false;
            }
            // The template must itself be a valid head for the type, and each of its names must
            // equal the verifiable name at the same index.
            Boolean valid = isValidHead(importDataType, templateHead);
            for (Map.Entry<Integer, String> entry: templateHead.entrySet()){
                if (!entry.getValue().equals(verifiableHead.get(entry.getKey()))) {
                    valid = false;
                    break;
                }
            } result = valid;
        } catch (FileNotFoundException|FileStorageException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the first attribute whose named property equals the value; a null value never
     * matches.
     */
    protected ImportDataAttr getDataAttrByCellValue(List<ImportDataAttr> attributes, String property, Object value) {
        if (attributes == null) {
            return null;
        }
        for (ImportDataAttr attr : attributes) {
            if (value != null && value.equals(attr.getValue(property))) {
                return attr;
            }
        }
        return null;
    }



    // создание MAP для соответствия excelHead=>propertyCode
    protected void generatePropertyMapping() {
        // Cleared first so a repeated init does not keep entries from an earlier file.
        propertyMapping.clear();
        if (CollectionUtils.isEmpty(head.entrySet()) && !isValidHead(importDataType, head)) {
            throw new IllegalArgumentException("File header is invalid");
        }
        List<ImportDataAttr> attrs = importDataType.getAttrs();
        if (CollectionUtils.isNotEmpty(attrs)) {
            // Keys are the header texts, so two columns with the same name share one entry.
            for (Map.Entry<Integer,String> entry: head.entrySet()) {
                ImportDataAttr attr = getDataAttrByCellValue(attrs, "cellName", entry.getValue());
                if (attr != null) {
                     propertyMapping.put(entry.getValue(), attr);
                }
            }
        }
    }

    /**
     * Reads row 0 from cell 0 up to getLastCellNum minus one, so a gap before the last header cell
     * throws. A blank string cell also throws, which means every column needs a name.
     */
    protected  Map<Integer, String> parseHead(HSSFSheet sheet){
        Map<Integer, String> map = new HashMap<>();
        HSSFRow headRow = sheet.getRow(0);
        if (headRow == null)
            throw new IllegalArgumentException("Head row is null");
        for (int i = 0; i< headRow.getLastCellNum(); i++){
            HSSFCell cell = headRow.getCell(i);
            if (cell == null)
                throw new IllegalArgumentException("Head row contains empty cell");
            if (CellType.STRING == cell.getCellType() || CellType.BLANK == cell.getCellType()){
                if (StringUtils.isBlank(cell.getRichStringCellValue().toString()))
                    throw new IllegalArgumentException("IllegalArgumentException");
            }

            map.put(i, cell.getRichStringCellValue().toString());
        }
        return map;
    }

    /**
     * The order matters: the head needs the workbook, and the property mapping needs both the head
     * and the import type.
     */
    public void init(InputStream stream, ImportDataType importDataType) throws IOException {
        this.importDataType = importDataType;
        parserStream = stream;
        workbook = new HSSFWorkbook(parserStream);
        HSSFSheet sheet = workbook.getSheetAt(0);
        head = parseHead(sheet);
        generatePropertyMapping();
    }

    /**
     * An empty map means the row was skipped: the header row, a missing or blank row, or a row
     * wider than the head.
     */
    public Map<String, Object> parseRow(Integer rowIndex, ProgressInfo progressInfo)
    {
        Map<String, Object> entityMap = new HashMap<>();

        if (rowIndex == 0) // пропускаем первую строку - заголовок excelTable
            return entityMap;

        HSSFSheet sheet = workbook.getSheetAt(0);
        HSSFRow row = sheet.getRow(rowIndex);

        if (row == null || isEmptyRow(row)) {
            log.error(String.format("Error at row # %s: row is empty. Ignored.", rowIndex));
            return entityMap;
        }
        // For example, with a 5-column head, a row whose getLastCellNum is 6 is logged and
        // skipped, while shorter rows are read only up to their own last cell.
        if (row.getLastCellNum() > head.size()){
            log.error(String.format("Row # %s : row size differs with header size. Ignored.", rowIndex));
            return entityMap;
        }
        // инициализция мап со значениями свойство - HSSFCell.value
        for (int i = 0; i< row.getLastCellNum(); i++) {
            HSSFCell cell = row.getCell(i);
            // The column index gives the header name, and the header name gives the attribute that
            // supplies the target property and field type.
            ImportDataAttr attr = propertyMapping.get(head.get(i));
            String propertyCode = attr.getPropertyName();
            String dataType = attr.getFieldType();
            Object value = formatCellValueByProperty(cell, progressInfo, dataType);
            entityMap.put(propertyCode, value);
        }
        return entityMap;
    }


    /**
     * The blank check comes first, so an empty cell gives an empty string for String fields and
     * null for every other type. Integer rounds the numeric value, so 2.5 becomes 3. String,
     * Boolean and entity class names switch the cell itself to string type before reading trimmed
     * text. Any failure records a parsing error with the raw cell value on progressInfo and
     * returns null, so the rest of the row is still read.
     */
    protected Object formatCellValueByProperty(HSSFCell cell, ProgressInfo progressInfo, String fieldType){
        if (cell == null)
            return null;
        try {
            if (cell.getCellType() == CellType.BLANK)
                return "String".equals(fieldType) ? "" : null;

            if ("Date".equals(fieldType))
                return cell.getDateCellValue();
            if ("BigDecimal".equals(fieldType))
                return BigDecimal.valueOf(cell.getNumericCellValue());
            if ("Integer".equals(fieldType))
                return (int) Math.round(cell.getNumericCellValue());
            if ("String".equals(fieldType) || "Boolean".equals(fieldType)) {
                cell.setCellType(CellType.STRING);
                return StringUtils.trim(cell.getStringCellValue());
            }
            // A field type that names a meta class in the metadata session is read as text, such
            // as an identifier for a reference.
            Metadata metadata = AppBeans.get(Metadata.class);
            if (metadata.getSession().getClass(fieldType) != null) {
                cell.setCellType(CellType.STRING);
                return StringUtils.trim(cell.getStringCellValue());
            }
            return StringUtils.trim(String.valueOf(getCeilValueByType(cell)));
        } catch (Exception e) {
            progressInfo.setError(getMessage("parsingError") + " " + getCeilValueByType(cell));
            return null;
        }
    }

    /**
     * Gives the raw value for string, numeric and boolean cells and null for any other cell type.
     */
    protected Object getCeilValueByType(HSSFCell cell) {
        if (cell.getCellType() == CellType.STRING)
            return cell.getRichStringCellValue();
        else if (cell.getCellType() == CellType.NUMERIC)
            return cell.getNumericCellValue();
        else if (cell.getCellType() == CellType.BOOLEAN)
            return cell.getBooleanCellValue();
        return null;
    }

    /**
     * The entity's own meta class is searched first, so a property there takes precedence over one
     * with the same name in the fallback class.
     */
    public static MetaProperty getPropertyByPropertyName(String propertyName, ImportDataType importDataType) {
        if (StringUtils.isBlank(propertyName))
            return null;
        String entityMetaClassName = importDataType.getMetaClassName();
        MetaClass entityMetaClass = AppBeans.get(Metadata.class).getClass(entityMetaClassName);
        if (entityMetaClass != null){
            for(MetaProperty entityMetaProperty : entityMetaClass.getProperties()){
                if (propertyName.equals(entityMetaProperty.getName()))
                    return entityMetaProperty;
            }
        }
        MetaClass docOfficeDataMetaClass = AppBeans.get(Metadata.class).getSession().getClass(DOC_OFFICE_DATA_META_CLASS);
        if (docOfficeDataMetaClass != null){
            for(MetaProperty docMetaProperty : docOfficeDataMetaClass.getProperties()){
                if (propertyName.equals(docMetaProperty.getName()))
                    return docMetaProperty;
            }
        }
        return null;
    }

    /**
     * Returns an empty map before init and otherwise parses row 0 again on each call.
     */
    public Map<Integer, String> getHead() {
        if (workbook == null) {
            return new HashMap<>();
        }

        HSSFSheet sheet = workbook.getSheetAt(0);
        return parseHead(sheet);
    }

    /**
     * Opens its own workbook, leaving the instance state untouched; an IOException is printed and
     * gives an empty map.
     */
    public Map<Integer, String> getHead(InputStream stream) {
        try {
            HSSFWorkbook workbook = new HSSFWorkbook(stream);
            HSSFSheet sheet = workbook.getSheetAt(0);
            return parseHead(sheet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new LinkedHashMap<>();
    }


    protected String getMessage(String key){
        return AppBeans.get(Messages.class).getMessage(getClass(), key);
    }

    /**
     * Scans upward from the last physical row. For example, if rows 4 and 5 hold only blank cells,
     * the result is 3, and it is 0 when every row is empty.
     */
    public Integer getMaxRow() {
        HSSFSheet sheet = workbook.getSheetAt(0);
        HSSFRow lastRow;
        for (int num = sheet.getLastRowNum(); num >= sheet.getFirstRowNum(); num--) {
            lastRow = sheet.getRow(num);
            if (!isEmptyRow(lastRow)) {
                return num;
            }
        }
        return 0;
    }

    /**
     * A missing row or one whose cells are all missing or BLANK counts as empty.
     */
    protected boolean isEmptyRow(HSSFRow row) {
        if (row == null)
            return true;
        for (int c = row.getFirstCellNum(); c <= row.getLastCellNum(); c++) {
            HSSFCell cell = row.getCell(c);
            if (cell != null && cell.getCellType() != CellType.BLANK)
                return false;
        }
        return true;
    }
}
