/*
 * Shell kinds, each with the program ProcessBuilder launches and a display label.
 */
package nextapp.shell;

public enum ShellType {
  
  USER("sh", "User"), 
  ROOT("su", "Root");
  
  public final String command;
  public final String label;
  
  private ShellType(String command, String label) {
    this.command = command;
    this.label = label;
  }
}
