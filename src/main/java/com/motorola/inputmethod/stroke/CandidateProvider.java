package com.motorola.inputmethod.stroke;

/**
 * A source of candidates that the candidate bar reads page by page.
 */
public interface CandidateProvider {

    /**
     * Returns up to maxResults candidates starting at offset, or null when there are none.
     */
    String[] getCandidates(int offset, int maxResults);

    /**
     * Returns whether more candidates follow the first count ones.
     */
    boolean hasMoreCandidates(int count);
}
