/*
 * Wraps the native MIDP TextBox for full-screen text entry. configure() sets the title, size,
 * constraints, text and commands and puts the box on the display. commandAction passes the text to
 * the owner's onCommand under resultType, then returns the display to the main canvas.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.widget.ActionListener;

public class TextInputBox extends TextBox implements CommandListener {
  private ActionListener owner = null;
  private short resultType = 0;
  /**
   * Commands are rebuilt only when the action tag differs from the tag used last.
   */
  private String lastTag = "tmp";
  private String errorMessage = null;
  private MenuCommand[] commands = null;
  
  public TextInputBox() {
    // Placeholder title, text and size, all replaced by configure().
    super ("title", "text", 40, 0);
    setCommandListener(this);
  }

  public void configure(ActionListener resultHandler, short resultType, 
      String title, int controlSet, int maxSize, String actionTag, String errorMessage, String content) {
    
    this.owner = resultHandler;
    this.resultType = resultType;

    this.errorMessage = errorMessage;
    
    // Configure this box to suit the requested query.
    setTitle(title);
    setMaxSize(maxSize);
    // The text is emptied before the constraints change so that the old text is never checked
    // against the new constraints.
    if(getConstraints() != controlSet) {
      setString("");
      setConstraints(controlSet);
    }
    if (content == null)
      content = "";
    
    setString(content);
    
    getCaretPosition();
    
    if(!lastTag.equals(actionTag)) {
      
      // The commands are created once; later calls remove them, rebuild the OK command for the
      // new tag and re-add them, and the unused third slot stays null.
      if(commands == null) {
        commands = new MenuCommand[3];

        commands[0] = MenuCommand.createCommand (StringTable.strings[158], 
            (short) 7, 1, Command.BACK);
        commands[1] = MenuCommand.createCommand (
            actionTag, (short) 6, 1, Command.OK);
      } // if
      else {
        for (int i = 0; i < commands.length; i++) {
          if (commands[i] != null) removeCommand(commands[i]); // MIDP: null does nothing; MicroEmulator throws
        }
        commands[1] = MenuCommand.createCommand (
            actionTag, (short) 6, 1, Command.OK);
      } // else
      for(int i=0;i<commands.length;i++) {
        if(commands[i]!=null)
          addCommand(commands[i]);
      } // for
      lastTag = actionTag;
    } // if
    
    Lightpilot.instance.display.setCurrent(this);
  } // configure

  @Override
  public void commandAction(Command form, Displayable d) {
    MenuCommand command;
    if(form instanceof MenuCommand)
      command = (MenuCommand) form;
    else if(form instanceof Command)
      command = MenuCommand.createCommand(form.getLabel(), (short) 6, form.getPriority(), form.getCommandType());
    else 
      command = (MenuCommand) form;

    try {
      if(command.commandId == 6) {
        String s = getString();
        if(errorMessage != null && s.trim().length() == 0) {
          Lightpilot.instance.display.setCurrent(new Alert(errorMessage));
          return;
        }
        else
          owner.onCommand (resultType, s);
      }
      else if(command.commandId == 19) {
        setString("");
        return;
      }
      else if(command.commandId == 37) {
        Lightpilot.getScreen (0).onCommand((short) 37, null);
      }
    } // try
    catch(Throwable th) {
      Lightpilot.logError("commandAction", th);
    }

    Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
  } // commandAction
}
