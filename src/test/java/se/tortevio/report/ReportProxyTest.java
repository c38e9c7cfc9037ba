package se.tortevio.report;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.JRSaver;
import se.tortevio.RunningServer;
import se.tortevio.basesupport.util.R3ServerFileUtil;

/**
 * J21: a report named in ReportNameConfiguration.xml is filled from the database into the
 * report folder, then saved elsewhere. The installation ships no compiled reports, so the test
 * compiles a small one under the configured file name.
 */
public class ReportProxyTest {

  private static final String JRXML = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"t\""
      + " pageWidth=\"300\" pageHeight=\"200\" columnWidth=\"300\" leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\">"
      + "<parameter name=\"storeName\" class=\"java.lang.String\"/>"
      + "<queryString><![CDATA[select count(*) as N from item]]></queryString>"
      + "<field name=\"N\" class=\"java.lang.Long\"/>"
      + "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
      + "<textFieldExpression><![CDATA[$P{storeName} + \" \" + $F{N}]]></textFieldExpression></textField></band></detail>"
      + "</jasperReport>";

  @Test
  public void configuredReportIsGeneratedAndSaved() throws Exception {
    ReportProxy reports = RunningServer.bean(ReportProxy.class);
    assertThat(reports.getReportNames()).contains("CreateSummaryReport", "CreateESLLowBatteryReport");

    File folder = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getFolder();
    folder.mkdirs();
    File jasper = new File(folder, "ESL_SUMMARY_REPORT.jasper");
    JRSaver.saveObject(JasperCompileManager.compileReport(new ByteArrayInputStream(JRXML.getBytes(StandardCharsets.UTF_8))), jasper);
    try {
      String name = reports.generateReportUsingDefaultLocale("CreateSummaryReport");
      File pdf = new File(folder, name);
      assertThat(name).isEqualTo("ESL_SUMMARY_REPORT.pdf");
      assertThat(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1)).startsWith("%PDF");

      File target = Files.createTempDirectory("reports").toFile();
      reports.saveReport(name, target.getPath());
      assertThat(pdf).doesNotExist();
      assertThat(target.list()).singleElement().asString().startsWith("ESL_SUMMARY_REPORT_").endsWith(".pdf");
      // Names that leave the report folder are refused.
      reports.saveReport("../../config/DatabaseConfiguration.xml", target.getPath());
      assertThat(target.list()).hasSize(1);
    } finally {
      jasper.delete();
    }
  }
}
