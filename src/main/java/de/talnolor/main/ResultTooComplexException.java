package de.talnolor.main;

/**
 * Exception that indicates that the response reported the result as too
 * complex.
 */
class ResultTooComplexException extends Exception {

    /**
     * Handlers can reach the parser that reported the result as too complex.
     */
    final SuggestionParser parser;

    ResultTooComplexException(SuggestionParser parser) {
        this.parser = parser;
    }
}
