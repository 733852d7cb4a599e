/*
 * Turns rows of plain objects into an in-memory .xlsx workbook and returns its bytes.
 * toExcelFormat writes one sheet row per record and one cell per array element, converts each
 * value by its type, and asks an optional CellStyleProvider for each cell's style. The style
 * helpers build each named style lazily and cache it in a map that lives for one export, so a
 * workbook gets each kind at most once.
 */
package com.welridor.support.tools.server.util;

import com.welridor.support.tools.server.SystemException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public final class ExcelUtil {

  /**
   * Picks the style of each cell; styles are created once per workbook and kept in the given map.
   */
  public interface CellStyleProvider {
    /**
     * Returning null leaves the workbook's default style on the cell. The same styles map is
     * passed for every cell of one export, so implementations can reuse styles through it.
     */
    CellStyle getCellStyle(Workbook workbook, Map<String, CellStyle> styles, int rowIndex, int columnIndex, Object value);
  }

  private static final int DEFAULT_COLUMN_WIDTH = 30;
  /**
   * This is an Excel number format, where mm means month after yyyy- and minutes after hh.
   */
  private static final String DATE_FORMAT = "yyyy-mm-dd hh:mm:ss";

  /**
   * Recommendations export: the first row holds labels and the bundle date, the third row the
   * column headers, and the rows after it one recommendation each.
   */
  public static final CellStyleProvider RECOMMENDATIONS_CELL_STYLE_PROVIDER = new CellStyleProvider() {
    // Row indexes start at zero, so HEADER_ROW 2 is the third sheet row. Rows 0 and 1 come out
    // bold, or date-formatted when the value is a Date.
    private static final int HEADER_ROW = 2;

    @Override
    public CellStyle getCellStyle(Workbook workbook, Map<String, CellStyle> styles, int rowIndex, int columnIndex, Object value) {
      if (rowIndex < HEADER_ROW) {
        return value instanceof Date ? dateStyle(workbook, styles) : boldStyle(workbook, styles);
      }
      if (rowIndex == HEADER_ROW) {
        return headerStyle(workbook, styles);
      }
      // Data rows wrap and align to the top; Date values get the date format so they don't show as
      // Excel's raw serial numbers.
      return value instanceof Date ? dateStyle(workbook, styles) : textStyle(workbook, styles);
    }
  };

  private ExcelUtil() {
  }

  public static byte[] toExcelFormat(Collection<Object[]> records, CellStyleProvider styleProvider) throws SystemException {
    // Both resources close after the write; toByteArray runs inside the try, so the bytes are
    // taken before anything closes.
    try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      Sheet sheet = workbook.createSheet();
      sheet.setDefaultColumnWidth(DEFAULT_COLUMN_WIDTH);
      Map<String, CellStyle> styles = new HashMap<>();
      int rowIndex = 0;
      for (Object[] record : records) {
        Row row = sheet.createRow(rowIndex);
        // A null record still gets an empty row, because rowIndex advances anyway. For example,
        // records [labels, null, headers] still put the headers on row 2.
        for (int columnIndex = 0; record != null && columnIndex < record.length; columnIndex++) {
          Object value = record[columnIndex];
          Cell cell = row.createCell(columnIndex);
          setCellValue(cell, value);
          if (styleProvider != null) {
            CellStyle style = styleProvider.getCellStyle(workbook, styles, rowIndex, columnIndex, value);
            if (style != null) {
              cell.setCellStyle(style);
            }
          }
        }
        rowIndex++;
      }
      workbook.write(out);
      return out.toByteArray();
    } catch (IOException e) {
      throw new SystemException("Failed to create the excel document.", e);
    }
  }

  private static void setCellValue(Cell cell, Object value) {
    // Null leaves the cell blank. Numbers are stored as double, so integers above 2^53 are
    // rounded. Anything that is not a number, boolean or date is written through String.valueOf.
    if (value == null) {
      return;
    }
    if (value instanceof Number) {
      cell.setCellValue(((Number) value).doubleValue());
    } else if (value instanceof Boolean) {
      cell.setCellValue((Boolean) value);
    } else if (value instanceof Date) {
      cell.setCellValue((Date) value);
    } else {
      cell.setCellValue(String.valueOf(value));
    }
  }

  private static CellStyle boldStyle(Workbook workbook, Map<String, CellStyle> styles) {
    CellStyle style = styles.get("bold");
    if (style == null) {
      style = workbook.createCellStyle();
      style.setFont(boldFont(workbook));
      styles.put("bold", style);
    }
    return style;
  }

  private static CellStyle headerStyle(Workbook workbook, Map<String, CellStyle> styles) {
    CellStyle style = styles.get("header");
    if (style == null) {
      style = workbook.createCellStyle();
      style.setFont(boldFont(workbook));
      style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
      style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
      style.setWrapText(true);
      style.setVerticalAlignment(VerticalAlignment.TOP);
      styles.put("header", style);
    }
    return style;
  }

  private static CellStyle textStyle(Workbook workbook, Map<String, CellStyle> styles) {
    CellStyle style = styles.get("text");
    if (style == null) {
      style = workbook.createCellStyle();
      style.setWrapText(true);
      style.setVerticalAlignment(VerticalAlignment.TOP);
      styles.put("text", style);
    }
    return style;
  }

  private static CellStyle dateStyle(Workbook workbook, Map<String, CellStyle> styles) {
    CellStyle style = styles.get("date");
    if (style == null) {
      style = workbook.createCellStyle();
      style.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat(DATE_FORMAT));
      style.setVerticalAlignment(VerticalAlignment.TOP);
      styles.put("date", style);
    }
    return style;
  }

  /**
   * Each call adds a new font to the workbook; the style cache limits this to once for bold and
   * once for header.
   */
  private static Font boldFont(Workbook workbook) {
    Font font = workbook.createFont();
    font.setBold(true);
    return font;
  }
}
