package dk.allavan.corba.core;

import com.obnefen.util.Command;

import org.apache.log4j.Category;

public class Task implements Command
{
  static Category log = Category.getInstance(Task.class);
  Command command;
  /**
   * command is this, so run must be overridden. Otherwise run calls execute, which calls run again
   * without end.
   */
  protected Task()
  {
    /* Must also have this constructor,
     * execute which is final and run() which is not.
     * run must be called from execute() and/or overriden.
     */
    command = this;
  }

  public Task(Command c)
  {
    command = c;
  }

  public void run()
  {
    command.execute();
  }

  /**
   * Final so that every failure, Error included, is logged here and never reaches the caller.
   */
  public final void execute()
  {
    try {
      run();
    } catch (Throwable ex) {
      log.error( "CORBA task execute", ex);
    }
  }
}
