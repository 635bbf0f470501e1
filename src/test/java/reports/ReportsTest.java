/*
 * Runs Reports.main end to end on the example states report, passing parameters as comma-separated
 * name-type-value entries, then reads back the PDF, XLS or HTML output and checks which state
 * names appear. Each test writes into its own temporary folder through run. The connection test
 * launches a separate JVM in that folder with an altered connection file so the exit code can be
 * observed.
 */
package reports;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class ReportsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the output File without checking that it was written, so callers can also assert
     * that it is absent.
     */
    private File run(String output, String parameters) throws Exception {
        File file = new File(tmp.getRoot(), output);
        Reports.main(new String[] {"example/states.jrxml", file.getPath(), parameters});
        return file;
    }

    /**
     * The extracted text is the assertion message, so a failure prints it. With stateid set to 2,
     * Aguascalientes must be missing.
     */
    private static void assertFromSecondState(String text) {
        assertTrue(text, text.contains("Estados") && text.contains("Baja California") && text.contains("Campeche"));
        assertFalse(text, text.contains("Aguascalientes"));
    }

    private String html(String parameters) throws Exception {
        return Files.readString(run("states.html", parameters).toPath());
    }

    @Test
    public void exportsPdf() throws Exception {
        PdfReader pdf = new PdfReader(run("states.pdf", "stateid-int-2,title-str-Estados").getPath());
        assertFromSecondState(new PdfTextExtractor(pdf).getTextFromPage(1));
    }

    @Test
    public void exportsXls() throws Exception {
        try (FileInputStream in = new FileInputStream(run("states.xls", "stateid-int-2,title-str-Estados"))) {
            assertFromSecondState(new ExcelExtractor(new HSSFWorkbook(in)).getText());
        }
    }

    @Test
    public void exportsHtml() throws Exception {
        assertFromSecondState(html("stateid-int-2,title-str-Estados"));
    }

    @Test
    public void defaultsStateIdAndSkipsOtherTypes() throws Exception {
        // Without stateid the report still lists Aguascalientes, and the date-typed entry is
        // skipped rather than failing.
        assertTrue(html("title-str-Estados,when-date-x").contains("Aguascalientes"));
    }

    @Test
    public void badArgumentsThrow() {
        assertThrows(NumberFormatException.class, () -> run("states.pdf", "stateid-int-x"));
        assertThrows(ArrayIndexOutOfBoundsException.class,
                () -> Reports.main(new String[] {"example/states.jrxml", "states.pdf"}));
    }

    @Test
    public void writesNothingForOtherExtension() throws Exception {
        // The extension match is case-sensitive, so ".PDF" produces no file.
        assertFalse(run("out.PDF", "title-str-Estados").exists());
    }

    @Test
    public void connectionFailureExitsWithFour() throws Exception {
        // The altered copy goes in the child's working directory, where a relative lookup of
        // conection.xml finds it.
        Files.writeString(new File(tmp.getRoot(), "conection.xml").toPath(),
                Files.readString(new File("conection.xml").toPath()).replace("5432", "1"));
        // The report path is absolute because the working directory changes.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "reports.Reports",
                new File("example/states.jrxml").getAbsolutePath(), "out.pdf", "title-str-Estados")
                .directory(tmp.getRoot()).redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 4, process.waitFor());
        assertTrue(output, output.contains("Error de conexión"));
    }
}
