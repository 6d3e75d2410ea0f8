package unnamed;

/** Thrown inside ErrorLogger.parseXmlStream on malformed markup; it ends the parse quietly. */
public final class ParseAbortException extends RuntimeException {
}
