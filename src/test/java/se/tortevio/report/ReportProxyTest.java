package se.tortevio.report;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;

import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.Remote.RemoteScheduledJobRecord;
import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.dbaccess.DBConnectionManager;
import se.tortevio.job.SchedulableJobType;
import se.tortevio.job.jobs.Jobs;
import se.tortevio.pricerlabel.service.PricerLabelDao;
import se.tortevio.services.email.EMailInformationParser;
import se.tortevio.stubs.SmtpStandIn;

/**
 * The shipped reports of ReportNameConfiguration.xml are filled from the database into the
 * report folder; the GenerateReport job prints, mails and saves one.
 */
public class ReportProxyTest {

  private static String text(File file) throws Exception {
    // ISO-8859-1 maps each byte to one char, so a binary PDF can be read as text without decoding
    // errors and its "%PDF" header checked.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void everyShippedReportIsGeneratedFromTheDatabaseAndSaved() throws Exception {
    ReportProxy reports = RunningServer.bean(ReportProxy.class);
    // A label of its own, linked and acknowledged first so that its acknowledgement cannot set it back to OK.
    ValidESLBarcode failed = TestLabels.link(TestLabels.DM, "report-" + System.nanoTime());
    TestLabels.awaitState(failed, ESLState.OK);
    Connection con = DBConnectionManager.getSingleton().getConnection();
    try {
      // Marks the label failed through the DAO on a pooled connection, which the finally block
      // returns to the pool.
      RunningServer.bean(PricerLabelDao.class).failEsl(con, failed);
    } finally {
      DBConnectionManager.getSingleton().freeConnection(con);
    }
    File folder = R3ServerFileUtil.R3Folder.JASPER_REPORTS.getFolder();

    // The shipped configuration lists exactly seven report names.
    assertThat(reports.getReportNames()).hasSize(7);
    for (String name : reports.getReportNames()) {
      List<JasperPrint> filled = new ArrayList<>();
      // generateNewReport returns a file name relative to the reports folder and adds each filled
      // JasperPrint to the list.
      File pdf = new File(folder, reports.generateNewReport(name, Locale.getDefault(), filled));
      assertThat(pdf).as(name).exists();
      assertThat(text(pdf)).as(name).startsWith("%PDF");
      if (name.equals("CreateErrorReport")) {
        // The error report's first page must contain a text element whose full text is the failed
        // label's barcode.
        assertThat(filled.get(0).getPages().get(0).getElements()).as(name)
            .anyMatch(e -> e instanceof JRPrintText && failed.getBarcode().equals(((JRPrintText) e).getFullText()));
      }
    }

    File target = Files.createTempDirectory("reports").toFile();
    reports.saveReport("ESL_SUMMARY_REPORT.pdf", target.getPath());
    // Saving moves the file: it is gone from the reports folder and appears once in the target,
    // with a name starting "ESL_SUMMARY_REPORT_".
    assertThat(new File(folder, "ESL_SUMMARY_REPORT.pdf")).doesNotExist();
    assertThat(target.list()).singleElement().asString().startsWith("ESL_SUMMARY_REPORT_").endsWith(".pdf");
    // Names that leave the report folder are refused.
    reports.saveReport("../../config/DatabaseConfiguration.xml", target.getPath());
    // The refused name adds nothing, so the target still holds one file.
    assertThat(target.list()).hasSize(1);
  }

  @Test
  public void aReportThatCannotBeCreatedIsReportedAndNotNamed() {
    ReportProxy reports = RunningServer.bean(ReportProxy.class);
    assertThatThrownBy(() -> reports.generateReportUsingDefaultLocale("NoSuchReport")).isInstanceOf(ReportException.class);
  }

  @Test
  public void generateReportJobPrintsMailsAndSavesTheReport() throws Exception {
    RunningServer.start();
    new EMailInformationParser().parseMailInformation();
    GreenMail smtp = SmtpStandIn.start(EMailInformationParser.getMailInfoDTO().getSMTPPort(),
        Files.createTempDirectory("mail").toFile());
    File printed = new File(System.getenv().getOrDefault("CUPS_PDF_OUT", "/var/spool/cups-pdf/out"));
    // The printer's output count taken before the job, so that one new file can be detected.
    int printedBefore = printed.list().length;
    File target = Files.createTempDirectory("reports").toFile();
    try {
      Map<String, String> extra = new HashMap<>();
      extra.put("REPORT_TYPE", "CreateESLStatusReport");
      extra.put("PRINTER", "PDF");
      extra.put("EMAIL", "manager@localhost");
      extra.put("PATH", target.getPath());
      RemoteScheduledJobRecord record = Jobs.run(SchedulableJobType.GenerateReport, null, extra);

      assertThat(record.getStatus()).isEqualTo("SUCCEEDED");
      assertThat(target.list()).singleElement().asString().startsWith("PRICERLABEL_STATUS_REPORT_");
      assertThat(smtp.waitForIncomingEmail(10000, 1)).isTrue();
      MimeMessage mail = smtp.getReceivedMessages()[0];
      assertThat(mail.getAllRecipients()[0].toString()).isEqualTo("manager@localhost");
      assertThat(((Multipart) mail.getContent()).getBodyPart(1).getFileName()).isEqualTo("PRICERLABEL_STATUS_REPORT.pdf");
      // Polls every 100 ms, at most 300 times (30 s), until the printer output folder grows.
      for (int i = 0; i < 300 && printed.list().length == printedBefore; i++) {
        Thread.sleep(100);
      }
      assertThat(printed.list()).hasSize(printedBefore + 1);
    } finally {
      smtp.stop();
    }
  }
}
