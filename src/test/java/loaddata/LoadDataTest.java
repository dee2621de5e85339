/*
 * Tests LoadData end to end against a live database. Each test writes input files into a temporary
 * directory, runs LoadData.main with user.dir pointed at that directory, and then reads the
 * printed output and the documents, terms and occurrence tables back as text. Some tests also call
 * insertDocument, updateWeight and check_object directly. The shared connection is opened once,
 * and the tables are emptied before and after every test, so no test sees rows from another.
 */
package loaddata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the server named by the db_url, db_userName and db_password system properties. */
class LoadDataTest {

    /**
     * Weights are rounded to three decimals so the expected strings stay stable; rows are ordered
     * by term and then tf, so a term that occurs in several documents gets one row per tf.
     */
    static final String WEIGHTS = "SELECT term, tf, ROUND(weight, 3) FROM occurrence JOIN terms USING (id_term) ORDER BY term, tf";
    /**
     * Opened once for the whole class and shared by every test and helper.
     */
    static Connection db;

    /**
     * JUnit makes a new directory for each test, so the input files of one test are not seen by
     * the next.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void connect() throws SQLException {
        db = DriverManager.getConnection(System.getProperty("db_url"), System.getProperty("db_userName"), System.getProperty("db_password"));
    }

    @BeforeEach
    @AfterEach
    void emptyTables() throws SQLException {
        // Rows are deleted from occurrence first, since it joins to terms by id_term.
        for (String table : new String[] {"occurrence", "terms", "documents"}) {
            db.createStatement().executeUpdate("DELETE FROM " + table);
        }
    }

    /** Writes frequencies/name with the given lines and annotatedFiles/name holding http://example.org/name. */
    void document(String name, String... lines) throws IOException {
        Files.createDirectories(dir.resolve("frequencies"));
        Files.createDirectories(dir.resolve("annotatedFiles"));
        // Each string becomes one line of the form term, tab, tf, tab, code; with no lines the
        // file is created empty.
        Files.write(dir.resolve("frequencies").resolve(name), List.of(lines));
        Files.writeString(dir.resolve("annotatedFiles").resolve(name), "http://example.org/" + name + "\n");
    }

    /** Starts the program in dir and returns what it printed. */
    String runMain() throws IOException {
        String userDir = System.getProperty("user.dir");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // LoadData is expected to find frequencies and annotatedFiles relative to user.dir, which
        // is why this points at the temp directory.
        System.setProperty("user.dir", dir.toString());
        System.setOut(new PrintStream(printed, true));
        try {
            LoadData.main(new String[0]);
        } finally {
            System.setOut(out);
            System.setProperty("user.dir", userDir);
        }
        return printed.toString();
    }

    /** Rows joined by ';', columns by '|'. */
    static String query(String sql) throws SQLException {
        ResultSet rows = db.createStatement().executeQuery(sql);
        List<String> result = new ArrayList<>();
        while (rows.next()) {
            List<String> columns = new ArrayList<>();
            // Every column is read with getString, so numbers and nulls appear in their text form.
            for (int c = 1; c <= rows.getMetaData().getColumnCount(); c++) {
                columns.add(rows.getString(c));
            }
            result.add(String.join("|", columns));
        }
        return String.join(";", result);
    }

    static String allRows() throws SQLException {
        // Empty tables give "//", which tests use to show nothing was stored.
        return query("SELECT * FROM documents") + "/" + query("SELECT * FROM terms") + "/" + query("SELECT * FROM occurrence");
    }

    @Test
    void loadsCorpusWithDfAndWeights() throws Exception {
        document("d1", "fever\t3\tC0015967", "cough\t2\tC0010200");
        document("d2", "fever\t1\tC0015967", "headache\t4\tC0018681");

        String out = runMain();

        assertTrue(out.contains("d1\nhttp://example.org/d1\n"), out);
        // A limit of -1 keeps trailing empty pieces, so pieces minus one counts the messages; here
        // that is one per document.
        assertEquals(2, out.split("The database has been updated sucessfully.", -1).length - 1, out);
        assertEquals("http://example.org/d1|UMLS|UMLS|http://example.org/d1|||patient",
                query("SELECT url, ontology, category, title, param1, param2, agentFlag FROM documents WHERE url = 'http://example.org/d1'"));
        // fever appears in both documents, so its df is 2; cough and headache appear in one
        // document each.
        assertEquals("cough|1;fever|2;headache|1", query("SELECT term, df FROM terms ORDER BY term"));
        // The weight is tf times ln(N/df) with N = 2 documents: cough gives 2 × ln 2 = 1.386,
        // headache gives 4 × ln 2 = 2.773, and fever gives ln(2/2) = 0 at both tf values.
        assertEquals("cough|2|1.386;fever|1|0.0;fever|3|0.0;headache|4|2.773", query(WEIGHTS));
    }

    @Test
    void refusedTermLeavesNothingSoTheFixedFileLoads() throws Exception {
        document("d1", "fever\t3\tC0015967", "x".repeat(300) + "\t2\tC0010200");
        runMain();
        // The 300-character term is refused, and the valid fever line of the same file is not
        // stored either.
        assertEquals("//", allRows());

        document("d1", "fever\t3\tC0015967", "cough\t2\tC0010200");
        assertTrue(runMain().contains("The database has been updated sucessfully."));
        // fever has df 1, not 2, so the failed first run left no count behind.
        assertEquals("cough|1;fever|1", query("SELECT term, df FROM terms ORDER BY term"));
    }

    @Test
    void fileWithoutUrlIsReportedAndTheOthersLoad() throws Exception {
        document("d1", "fever\t3\tC0015967");
        document("d2", "cough\t2\tC0010200");
        Files.delete(dir.resolve("annotatedFiles").resolve("d1"));

        assertTrue(runMain().contains("Error: java.io.FileNotFoundException"));
        // The missing URL file is reported, and d2 is still stored.
        assertEquals("http://example.org/d2", query("SELECT url FROM documents"));
    }

    @Test
    void secondRunAndEmptyFileWriteNothing() throws Exception {
        document("d1", "fever\t3\tC0015967");
        document("empty");

        String first = runMain();
        String rows = allRows();
        String second = runMain();

        // The empty file gets the already-inserted message, yet no documents row is created for
        // it.
        assertTrue(first.contains("http://example.org/empty- has already been inserted with respect to UMLS"), first);
        assertEquals("http://example.org/d1", query("SELECT url FROM documents"));
        assertTrue(second.contains("http://example.org/d1- has already been inserted with respect to UMLS"), second);
        assertFalse(second.contains("sucessfully"), second);
        // The second run changes no row in any table.
        assertEquals(rows, allRows());
    }

    @Test
    void reclassifyAppendsCategoryAndKeepsRows() throws Exception {
        document("d1", "fever\t3\tC0015967");
        runMain();
        String termsAndOccurrences = query("SELECT * FROM terms") + "/" + query("SELECT * FROM occurrence");
        List<terms> list = List.of(new terms("cough", "2", "C0010200"));

        // An existing URL with a new category appends that category after a space and returns
        // true; the cough term passed in is not stored.
        assertTrue(LoadData.insertDocument(list, "http://example.org/d1", "UMLS", "MeSH", "t", "", "", "patient"));
        assertEquals("UMLS MeSH|patient", query("SELECT category, agentFlag FROM documents"));
        assertEquals(termsAndOccurrences, query("SELECT * FROM terms") + "/" + query("SELECT * FROM occurrence"));
        // The same call again finds MeSH already present and returns false.
        assertFalse(LoadData.insertDocument(list, "http://example.org/d1", "UMLS", "MeSH", "t", "", "", "patient"));
    }

    @Test
    void reclassifySetsAgentFlagByBranch() throws Exception {
        document("d1", "fever\t3\tC0015967");
        runMain();
        List<terms> list = List.of(new terms("cough", "2", "C0010200"));
        String d1 = "SELECT category, agentFlag FROM documents WHERE url = 'http://example.org/d1'";

        // Same category, another agent: the flag becomes UMLS.
        assertTrue(LoadData.insertDocument(list, "http://example.org/d1", "UMLS", "UMLS", "t", "", "", "doctor"));
        assertEquals("UMLS|UMLS", query(d1));
        // A UMLS flag is kept when a category is added, and nothing changes once the category is there.
        assertTrue(LoadData.insertDocument(list, "http://example.org/d1", "UMLS", "MeSH", "t", "", "", "doctor"));
        assertEquals("UMLS MeSH|UMLS", query(d1));
        assertFalse(LoadData.insertDocument(list, "http://example.org/d1", "UMLS", "MeSH", "t", "", "", "nurse"));
        // A new category from another agent resets any other flag to patient.
        assertTrue(LoadData.insertDocument(list, "http://example.org/d2", "UMLS", "UMLS", "t", "", "", "doctor"));
        // d2 has no files, so the call just above created it with category UMLS.
        assertTrue(LoadData.insertDocument(list, "http://example.org/d2", "UMLS", "MeSH", "t", "", "", "nurse"));
        assertEquals("UMLS MeSH|patient", query("SELECT category, agentFlag FROM documents WHERE url = 'http://example.org/d2'"));
    }

    @Test
    void dfCountsEachLineOfTheSameTermAndCode() throws Exception {
        document("d1", "fever\t3\tC0015967", "fever\t1\tC0015967", "fever\t2\tOTHER");

        runMain();

        // Two lines with the same term and code count twice toward df, even within one document;
        // the same term with another code gets its own row.
        assertEquals("fever|C0015967|2;fever|OTHER|1", query("SELECT term, code_term, df FROM terms ORDER BY code_term"));
    }

    @Test
    void updateWeightRecomputesFromCurrentTables() throws Exception {
        document("d1", "fever\t3\tC0015967", "cough\t2\tC0010200");
        document("d2", "fever\t1\tC0015967", "headache\t4\tC0018681");
        runMain();
        LoadData.insertDocument(List.of(new terms("cough", "1", "C0010200")), "http://example.org/d3", "UMLS", "UMLS", "t", "", "", "patient");

        // Now N = 3 and cough has df 2: cough tf 2 gives 2 × ln 1.5 = 0.811, fever tf 3 gives
        // 1.216, and headache gives 4 × ln 3 = 4.394.
        LoadData.updateWeight();

        assertEquals("cough|1|0.405;cough|2|0.811;fever|1|0.405;fever|3|1.216;headache|4|4.394", query(WEIGHTS));
    }

    @Test
    void connectionIsOpenedWithTheSettingsHeldByTheFirstInstance() throws Exception {
        Files.createDirectories(dir.resolve("frequencies"));
        // Clearing obj makes check_object build the first instance, and the finally block clears
        // it again so later tests start fresh.
        LoadData.obj = null;
        try {
            // A missing driver class is only logged; main's own settings then come too late.
            LoadData.check_object("no.such.Driver", System.getProperty("db_userName"), "wrong", System.getProperty("db_url"));
            // main connects with the wrong password stored by the first instance rather than with
            // its own settings.
            assertTrue(runMain().contains("Error: java.sql.SQLException: Access denied"));
        } finally {
            LoadData.obj = null;
        }
    }
}
