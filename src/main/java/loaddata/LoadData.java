/*
 * Loads tab-separated term-frequency files into a MySQL database and then recomputes occurrence
 * weights. main opens one shared static Connection and reads each regular file under
 * user.dir/frequencies, where each line holds a term, a count and a code. It takes the document
 * URL from the first line of the file with the same name under annotatedFiles. insertURL passes
 * the parsed terms to insertDocument, which writes document, term and occurrence rows in one
 * transaction. When that reports a change, updateWeight resets the weight of every occurrence in
 * the database, so each database method needs conn to have been opened by main first.
 */
package loaddata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All settings and the connection are static, so every method shares one set of them however many
 * instances exist.
 */
public class LoadData {

    /*Database connection*/
    static String db_driver = null;
    static String db_userName = null;
    static String db_password = null;
    static String db_url = null;
    /**
     * Set only by check_object, so the constructor runs once per process.
     */
    static LoadData obj = null;
    /**
     * Opened in main and used by insertDocument and updateWeight; both assume it is already open.
     */
    static Connection conn = null;

    /**
     * The assignments through this write the static fields shared by all instances. The driver
     * class is loaded and instantiated, and a missing class is only logged, not rethrown.
     */
    public LoadData(String db_driver, String db_userName, String db_password, String db_url) throws InstantiationException, IllegalAccessException {
        try {

            this.db_driver = db_driver;

            this.db_userName = db_userName;

            this.db_password = db_password;

            this.db_url = db_url;

            Class.forName(db_driver).newInstance();

        } catch (ClassNotFoundException ex) {
            Logger.getLogger(LoadData.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Only the first call builds the instance; later calls with other settings are ignored and the
     * first values stay in the static fields.
     */
    public static void check_object(String db_driver, String db_userName, String db_password, String db_url) throws InstantiationException, IllegalAccessException {
        /*check if db manager is null*/
        if (obj == null) {
            obj = new LoadData(db_driver, db_userName, db_password, db_url);
        }
    }

    public static void main(String[] args) throws IOException {
        String category = "UMLS";
        String param1 = "";
        String param2 = "";
        String agentFlag = "patient";
        int result = 0;
        HashMap<String, List<String>> map = new HashMap<String, List<String>>();

        // connect to the database
        try {
            // Only the user name, password and URL can be changed, through -D system properties;
            // the driver class is fixed.
            check_object("com.mysql.jdbc.Driver", System.getProperty("db_userName", "root"), System.getProperty("db_password", ""), System.getProperty("db_url", "jdbc:mysql://db.example:3306/db_ehealthmonitor"));
            // A failed connection is printed and ends the run.
            conn = DriverManager.getConnection(db_url, db_userName, db_password);
        } catch (Exception ex) {
            System.out.println("Error: " + ex);
            return;
        }

        String workingDir = System.getProperty("user.dir");

        // The frequencies folder must exist as a directory, since listFiles returns null
        // otherwise.
        final File folder = new File(workingDir + "/frequencies");

        final File[] listOfFiles = folder.listFiles();

        // The order of files from listFiles is unspecified, and subdirectories are skipped.
        for (final File file : listOfFiles) {
            if (file.isFile()) {
                System.out.println(file.getName());

                try {
                    //read frequency file per line
                    FileReader namereader = new FileReader(file);
                    BufferedReader reader = new BufferedReader(namereader);
                    String lineReader = reader.readLine();

                    String[] tokens;

                    // A new list is built for each file, while map is shared by all files, so a
                    // later line with the same key replaces the earlier entry.
                    List<terms> termsList = new ArrayList();

                    while (lineReader != null) {

                        List<String> myList = new ArrayList();

                        // Each line needs at least three tab-separated fields, e.g. "cough\t3\tX1"
                        // gives key "cough", frequency "3" and code "X1". tokens[1] must parse as
                        // an int, because the NumberFormatException from Integer.valueOf is not
                        // caught here and ends main.
                        tokens = lineReader.split("\\t");
                        String key = tokens[0];
                        myList.add(tokens[1]);
                        myList.add(tokens[2]);
                        Integer freq = Integer.valueOf(tokens[1]);
                        map.put(key, myList);

                        //Terms: term, frequency, code_term
                        termsList.add(new terms(key, tokens[1], tokens[2]));

                        lineReader = reader.readLine();
                    }
                    reader.close();

                    // The annotated file shares its name with the frequency file, and its first
                    // line serves as both the URL and the title.
                    String link = LoadData.getFilesUrl(file.getName());
                    String title = link;
                    System.out.println(link);
                    // Result 0 means nothing changed or the list was empty, and 1 means rows were
                    // written and weights recomputed.
                    result = LoadData.insertURL(termsList, link, title, category, param1, param2, agentFlag);
                    if (result == 0) {
                        System.out.println(link + "- has already been inserted with respect to " + category);
                    } else if (result == 1) {
                        System.out.println("The database has been updated sucessfully.");
                    } else if (result == -1) {
                        System.out.println("In the content of url -" + link + "- hasn't been localised terms of  " + category + " category.");
                    } else if (result == -2) {
                        System.out.println("An error occurred  during the annotation procedure. ");
                    }
                } catch (FileNotFoundException ex) {
                    System.out.println("Error: " + ex);
                } catch (IOException ex) {
                    Logger.getLogger(LoadData.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        }
    }

    /* get url of total files*/
    static String getFilesUrl(String file) throws FileNotFoundException {
        // Only the first line is read, so the result is null when the annotated file is empty.
        String workingDir = System.getProperty("user.dir");
        String url_document = null;

        try {

            //get url of web document that is located in annotatedFiles/
            FileReader namereader = new FileReader(workingDir + "/annotatedFiles/" + file);
            BufferedReader reader = new BufferedReader(namereader);
            try {
                url_document = reader.readLine();
                reader.close();
            } catch (IOException ex) {
                Logger.getLogger(LoadData.class.getName()).log(Level.SEVERE, null, ex);
            }

        } catch (FileNotFoundException ex) {
            Logger.getLogger(LoadData.class.getName()).log(Level.SEVERE, null, ex);
            // main reports it and goes on with the next file.
            throw ex;
        }
        return url_document;

    }

    /**
     * Returns 1 when insertDocument reports a change and 0 otherwise, including for a null or
     * empty list, where insertDocument is not called at all. The ontology is always "UMLS",
     * whatever category is passed.
     */
    private static int insertURL(List<terms> classList, String url, String title, String category, String param1, String param2, String agentFlag_status) {

        String ontologyName = "UMLS";
        boolean result = false;
        int finalResult = -1;
        int annotated = 0;

        System.out.println("* inserted url: " + url);

        if (classList != null && !classList.isEmpty()) {

            result = insertDocument(classList, url, ontologyName, category, title, param1, param2, agentFlag_status);

        }
        // Trace: insertDocument returns false, so annotated becomes 1 and the result is 0; true
        // leaves annotated at 0 and gives 1.
        if (!result) {
            annotated++;
        }

        if (annotated == 1) {
            finalResult = 0;
        } else {
            finalResult = 1;
        }

        // Weights are only recomputed after a change, since they depend on the document count and
        // every df.
        if (finalResult == 1) {
            updateWeight();
        }
        return finalResult;

    }

    /**
     * Returns true when a document was added or its category or agentFlag changed, and false when
     * nothing changed or on an SQL error, which rolls back all this call wrote. Updating an existing
     * document returns early and leaves term and occurrence rows as they are.
     */
    public static boolean insertDocument(List<terms> classes, String url, String ontology, String category, String title, String param1, String param2, String status) {
        ResultSet resultSet = null;
        Statement statement = null;
        Statement statement2 = null;
        String term = null;
        String insertedCategory = null;
        String insertedStatus = null;
        String updateDocuments = null;
        String code_existTerm = null;
        Integer frequency = 0;
        int id_document = 0;
        int id_term = 0;
        int id_occurrence = 0;
        int id_existTerm = 0;
        int df_existTerm = 0;
        int final_idTerm = 0;
        String code_term = " ";

        try {
            // With auto-commit off, the document, term and occurrence writes form one transaction
            // that the rollback in the catch can undo.
            conn.setAutoCommit(false);
            statement = conn.createStatement();
            statement2 = conn.createStatement();

            // title, url, param1 and param2 must be non-null, since each is trimmed.
            String insertedTitle = title.trim();
            String insertedURL = url.trim();
            String parameter1 = param1.trim();
            String parameter2 = param2.trim();

            // The match uses the trimmed URL, so the same address with surrounding spaces maps to
            // the same row.
            String docCheck = "SELECT id_document,category,agentFlag FROM documents WHERE url=? AND  ontology=? ";
            PreparedStatement docCheckStatement = conn.prepareStatement(docCheck);
            docCheckStatement.setString(1, insertedURL);
            docCheckStatement.setString(2, ontology);
            resultSet = docCheckStatement.executeQuery();
            if (resultSet.next()) {
                //document,category or/and agent-status have to be updated because this document is classified to main-category or/and is classified by different agent
                id_document = resultSet.getInt("id_document");
                insertedCategory = resultSet.getString("category");
                insertedStatus = resultSet.getString("agentFlag");
                // contains is a substring test, so a category already appearing inside the stored
                // text counts as present. Otherwise it is appended after a space, e.g. stored "A"
                // plus "B" gives "A B".
                if (!insertedCategory.contains(category)) {
                    insertedCategory = insertedCategory + " " + category;
                    // agentFlag is kept when the caller's status matches it or it is already
                    // "UMLS"; otherwise it becomes 'patient' together with the category change.
                    if (status.equals(insertedStatus) || insertedStatus.equals("UMLS")) {
                        updateDocuments = "UPDATE documents SET category=? WHERE id_document=?";
                    } else {
                        updateDocuments = "UPDATE documents SET category=?, agentFlag='patient' WHERE id_document=?";
                    }
                    PreparedStatement updateDocumentsStatement = conn.prepareStatement(updateDocuments);
                    updateDocumentsStatement.setString(1, insertedCategory);
                    updateDocumentsStatement.setInt(2, id_document);
                    updateDocumentsStatement.executeUpdate();
                    return true;
                } else if (!status.equals(insertedStatus) && !insertedStatus.equals("UMLS")) {
                    updateDocuments = "UPDATE documents SET agentFlag='UMLS' WHERE id_document=" + id_document;
                    statement2.executeUpdate(updateDocuments);
                    return true;

                } else {
                    // Nothing differs, so no row is written; the finally block still turns
                    // auto-commit back on.
                    return false;

                }

            } else {
                //id_document unique

                String queryMaxDoc = "SELECT MAX(id_document) FROM documents";
                resultSet = statement.executeQuery(queryMaxDoc);
                resultSet.next();
                id_document = resultSet.getInt(1) + 1;

                // The values are positional, so the parameter order must match the column order of
                // the documents table.
                String query1 = "INSERT INTO documents VALUES (?,?,?,?,?,?,?,?)";
                PreparedStatement insertDocumentStatement = conn.prepareStatement(query1);
                insertDocumentStatement.setInt(1, id_document);
                insertDocumentStatement.setString(2, insertedURL);
                insertDocumentStatement.setString(3, ontology);
                insertDocumentStatement.setString(4, category);
                insertDocumentStatement.setString(5, insertedTitle);
                insertDocumentStatement.setString(6, parameter1);
                insertDocumentStatement.setString(7, parameter2);
                insertDocumentStatement.setString(8, status);
                insertDocumentStatement.executeUpdate();

            }

            // The next ids are read once and then advanced locally, so new rows in this call get
            // consecutive ids: with MAX(id_term) 41, new terms get 42, 43 and so on.
            String queryMaxTerm = "SELECT MAX(id_term) FROM terms";
            resultSet = statement.executeQuery(queryMaxTerm);
            resultSet.next();
            id_term = resultSet.getInt(1) + 1;

            String queryOccur = "SELECT MAX(id) FROM occurrence";
            resultSet = statement.executeQuery(queryOccur);
            resultSet.next();
            id_occurrence = resultSet.getInt(1) + 1;

            for (terms elem : classes) {
                term = elem.term;
                frequency = Integer.parseInt(elem.frequency);
                code_term = elem.code_term;

                //insert into terms
                term = term.trim();

                // A term is reused only when term text, code and ontology all match; the same text
                // with another code becomes a new row.
                String termCheck = "SELECT id_term,df,code_term  FROM terms WHERE term=? AND code_term=? AND ontology=? ";
                PreparedStatement termCheckStatement = conn.prepareStatement(termCheck);
                termCheckStatement.setString(1, term);
                termCheckStatement.setString(2, code_term);
                termCheckStatement.setString(3, ontology);

                resultSet = termCheckStatement.executeQuery();

                // An existing term gets df plus one, e.g. 3 becomes 4. A term repeated in the same
                // list finds the row written earlier in this transaction, so its df rises again
                // and a second occurrence row is written.
                if (resultSet.next()) {
                    //update term(df)
                    id_existTerm = resultSet.getInt("id_term");
                    df_existTerm = resultSet.getInt("df") + 1;
                    code_existTerm = resultSet.getString("code_term");

                    String updateTerm = "UPDATE terms SET df=? WHERE id_term=? AND code_term=?";
                    PreparedStatement updateTermStatement = conn.prepareStatement(updateTerm);
                    updateTermStatement.setInt(1, df_existTerm);
                    updateTermStatement.setInt(2, id_existTerm);
                    updateTermStatement.setString(3, code_existTerm);
                    updateTermStatement.executeUpdate();
                    updateTermStatement.close();
                    final_idTerm = id_existTerm;

                } //insert new term
                else {
                    // id_term advances only for new rows, so reused terms consume no id.
                    df_existTerm = 1;
                    String query2 = "INSERT INTO terms VALUES (?,?,?,?,?)";
                    PreparedStatement insertTermStatement = conn.prepareStatement(query2);
                    insertTermStatement.setInt(1, id_term);
                    insertTermStatement.setString(2, term);
                    insertTermStatement.setString(3, ontology);
                    insertTermStatement.setInt(4, df_existTerm);
                    insertTermStatement.setString(5, code_term);
                    insertTermStatement.executeUpdate();
                    insertTermStatement.close();
                    final_idTerm = id_term;
                    id_term++;

                }
                termCheckStatement.close();

                //insert into occurence
                String query3 = "INSERT INTO occurrence VALUES (?,?,?,?,?,?)";
                PreparedStatement insertOccurrenceStatement = conn.prepareStatement(query3);
                insertOccurrenceStatement.setInt(1, id_occurrence);
                insertOccurrenceStatement.setInt(2, final_idTerm);
                insertOccurrenceStatement.setInt(3, id_document);
                insertOccurrenceStatement.setString(4, ontology);
                insertOccurrenceStatement.setInt(5, frequency);
                insertOccurrenceStatement.setInt(6, 0);
                insertOccurrenceStatement.executeUpdate();
                insertOccurrenceStatement.close();
                id_occurrence++;

            }
            return true;

        } catch (SQLException ex) {
            System.out.println(ex);
            try {
                conn.rollback();
            } catch (SQLException e) {
                System.out.println(e);
            }
            return false;
        } finally {
            // Turning auto-commit back on commits what the call wrote.
            try {
                conn.setAutoCommit(true);
            } catch (SQLException ex) {
                System.out.println(ex);
            }
        }

    }

    /**
     * Recomputes the weight of every occurrence row. This runs with auto-commit on, so each update
     * commits on its own, and an SQLException stops the loop with earlier rows already updated.
     */
    public static void updateWeight() {

        ResultSet resultSet = null;
        Statement statement = null;
        Statement statement1 = null;
        Statement statement2 = null;

        try {
            // Three statements are needed because executing a Statement again closes its open
            // ResultSet: statement walks the terms, statement1 the occurrences of each term, and
            // statement2 runs the updates.
            statement = conn.createStatement();
            statement1 = conn.createStatement();
            statement2 = conn.createStatement();

            String countDocument = "SELECT COUNT(*) FROM documents; ";
            resultSet = statement.executeQuery(countDocument);
            resultSet.next();
            // The count covers every document in the table, not only those loaded in this run.
            int countDoc = resultSet.getInt(1);

            String terms = "SELECT id_term,df,code_term  FROM terms ";

            resultSet = statement.executeQuery(terms);
            while (resultSet.next()) {
                int idTerm = resultSet.getInt("id_term");
                int df = resultSet.getInt("df");
                String code_term = resultSet.getString("code_term");

                // countDoc is cast to double so the division is not truncated: 100 / 30 gives
                // 3.33, not 3.
                double idf = Math.log((double) countDoc / df);

                String tfTerm = "SELECT id,tf  FROM occurrence WHERE id_term='" + idTerm + "' ";
                ResultSet resultSetTF = statement1.executeQuery(tfTerm);
                while (resultSetTF.next()) {
                    int id = resultSetTF.getInt("id");
                    int tf = resultSetTF.getInt("tf");

                    // With idf ≈ 1.386 and tf 3, the stored weight is ≈ 4.159.
                    double weight = idf * tf;

                    // The weight goes into the SQL text as Java's decimal form of the double.
                    String updateOccurrence = "UPDATE occurrence SET weight='" + weight + "' WHERE id=" + id;
                    statement2.executeUpdate(updateOccurrence);

                }
                resultSetTF.close();

            }

        } catch (SQLException ex) {
            System.out.println(ex);
        }

    }

    /**
     * Reads the whole file into memory and decodes it with the given charset, which replaces
     * malformed bytes rather than throwing.
     */
    static String readFile(String path, Charset encoding)
            throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return encoding.decode(ByteBuffer.wrap(encoded)).toString();
    }
}
