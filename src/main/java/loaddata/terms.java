/*
 * Holds one parsed frequency-file line: the term, its count kept as text, and its code.
 */
package loaddata;

public class terms {

    public String term;
    public String frequency;
    public String code_term;

    public terms(final String term, final String frequency, final String code_term) {
        this.term = term;
        this.frequency = frequency;
        this.code_term = code_term;
    }
}
