/*
 * Builds an XLSX from four rows of mixed cell types and opens the result as a zip to inspect its
 * XML parts. It checks the row count, the shared strings, the numeric and boolean cells and that
 * the styles include bold.
 */
package com.welridor.support.tools.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class ExcelUtilTest {

  @Test
  public void recommendationRowsAreWrittenAsXlsx() throws Exception {
    List<Object[]> records = new ArrayList<>();
    records.add(new Object[]{"Cluster Name: ", null, "c1", null, null, "Recommendations as of: ", new Date()});
    // An empty record still produces a row, which the count of four below relies on.
    records.add(new Object[0]);
    records.add(new Object[]{"Description", "Number of Impacted Hosts", "Auto Apply Available"});
    records.add(new Object[]{"Raise heap", 3, true});

    byte[] data = ExcelUtil.toExcelFormat(records, ExcelUtil.RECOMMENDATIONS_CELL_STYLE_PROVIDER);

    Map<String, String> parts = new HashMap<>();
    // An XLSX file is a zip of XML parts; each entry is read whole into the map under its name.
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        parts.put(entry.getName(), IOUtils.toString(zip, "UTF-8"));
      }
    }
    String sheet = parts.get("xl/worksheets/sheet1.xml");
    String strings = parts.get("xl/sharedStrings.xml");
    // Splitting on "<row " gives one more piece than there are rows, hence the minus one.
    assertEquals(4, sheet.split("<row ").length - 1);
    assertTrue(strings.contains(">c1<") && strings.contains(">Raise heap<") && strings.contains(">Description<"));
    // The int 3 in row 4, column B is stored as the number 3.0, and true in C4 as a boolean cell.
    assertTrue(sheet.contains("<c r=\"B4\"") && sheet.contains("<v>3.0</v>"));
    assertTrue(sheet.contains("<c r=\"C4\"") && sheet.contains("t=\"b\""));
    assertTrue(parts.get("xl/styles.xml").contains("<b"));
  }
}
