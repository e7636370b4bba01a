/*
 * Checked exception for shell failures, wrapping the cause and tagging it with an ErrorType
 * category chosen by the thrower.
 */
package nextapp.shell;

public class ShellException
extends Exception {

  public enum ErrorType { 
    INTERNAL_ERROR,
    UNKNOWN,
    FILE_EXISTS,
    NO_SUCH_DEVICE,
    READ_ONLY,
    NOT_PERMITTED,
    INTERACTIVE_SHELL_ERROR
  }
  
  private final ErrorType errorType;
  
  public ShellException(ErrorType type, Throwable e) {
    super(e);
    this.errorType = type;
  }
}
