package unnamed;

/** Thrown where a switch meets a value that it has no case for. */
public class UnexpectedBranchException extends RuntimeException {
}
