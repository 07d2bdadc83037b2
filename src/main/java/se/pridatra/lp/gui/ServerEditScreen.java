/*
 * Edits a place entry's name, folder, field texts and URL, then either updates the entry if it is
 * already saved or adds it to the favourites store. showEditor calls loadEntry to fill the fields
 * and then navigates here. loadEntry also builds the folder choice list from the folders in the
 * favourites store. On save, validateFields and applyFieldValues write normalised field text back
 * into the entry. isModified compares the same normalised text with the entry to decide whether a
 * back press needs a confirmation dialog. The folder choice drives the layout, because the user
 * field gets bounds only while choice 0 is selected.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.util.AppUtil;
import se.pridatra.lp.util.PlaceEntry2;
import se.pridatra.lp.util.Tokenizer;
import se.pridatra.lp.widget.InputField;
import se.pridatra.lp.widget.TextWidget;

/**
 * Screen for editing a place entry and saving it as a favourite.
 */
public class ServerEditScreen extends TitledScreen {
    /**
     * Set by loadEntry from showEditor. Only the value 1 is checked, and it makes a save show a
     * different message.
     */
    private int editMode;
    /**
     * Set by loadEntry, which must run before any handler reads it. Saving an unsaved entry that
     * is not of kind 4 replaces it with a kind 4 copy.
     */
    private PlaceEntry2 entry = null;
    private InputField nameField = null;
    private InputField profileChoice = null;
    private InputField userField = null;
    private InputField categoryField = null;
    private InputField urlField = null;
    private InputField descriptionField = null;
    private TextWidget extraMenu = null;

    /**
     * Fields are added in the same top-to-bottom order that layout places them. Events 0 and 8,
     * given to setMessage and the bottom widget, are the back and save cases of onCommand.
     */
    public ServerEditScreen(MainCanvas host){
        super(host, 8, 7);
        this.scrollable = true;
        this.nameField = InputField.create(this, StringTable.strings[482], true, InputField.MODE_TEXT);
        this.userField = InputField.create(this, StringTable.strings[528], true, InputField.MODE_TEXT);
        this.categoryField = InputField.create(this, StringTable.strings[35], true, InputField.MODE_TIME_BASE);
        this.urlField = InputField.create(this, StringTable.strings[40], true, InputField.MODE_TEXT);
        this.profileChoice = new InputField(this, StringTable.strings[536], true);
        this.descriptionField = new InputField(this, StringTable.strings[626], true, InputField.MODE_NUMBER);
        this.addWidget(this.nameField);
        this.addWidget(this.profileChoice);
        this.addWidget(this.userField);
        this.addWidget(this.categoryField);
        this.addWidget(this.urlField);
        this.addWidget(this.descriptionField);
        this.setMessage(StringTable.strings[148], (short) 0, StringTable.strings[155], (short) 8);
        this.extraMenu = new TextWidget(this, StringTable.strings[155], (short) 8);
        this.addWidget(this.extraMenu);
    }

    private boolean isModified(){
        if (!this.nameField.getText().trim().equals(this.entry.getName())){
            return true;
        }
        try{
            if (!AppUtil.objectsEqual(this.entry.folder, this.readSelectedName())){
                return true;
            }
        } catch (Exception ignored){
            return true;
        }
        if (!AppUtil.objectsEqual(Tokenizer.mergeTokens(this.categoryField.getText().trim(), this.entry.extras, ';'), this.entry.extras)){
            return true;
        }
        String text = this.urlField.getText().trim();
        String url;
        if (text.length() == 0 || text.equals("www.")){
            url = null;
        } else {
            url = text;
        }
        if (!AppUtil.objectsEqual(url, this.entry.url)){
            return true;
        }
        text = this.descriptionField.getText().trim();
        String snippet;
        if (text.length() == 0) {
            snippet = null;
        } else {
            snippet = text;
        }
        return !AppUtil.objectsEqual(snippet, this.entry.snippet);
    }

    /**
     * Returns false and shows a message for an empty trimmed name, or for choice 0 with an empty
     * user name. Otherwise it returns true and changes nothing.
     */
    private boolean validateFields(){
        if (this.nameField.getText().trim().length() == 0){
            Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[352], null);
            return false;
        }
        try{
            this.readSelectedName();
            return true;
        } catch (IllegalArgumentException ignored){
            Lightpilot.showMessage(StringTable.strings[5], StringTable.strings[353], null);
            return false;
        }
    }

    private void loadEntry(PlaceEntry2 item, String title, int mode){
        this.editMode = mode;
        this.entry = item;
        this.setTitleOnly(title);
        this.nameField.setValue(item.getName());
        // Only the first ';'-separated token of extras is shown; on save the edited text is merged
        // back with the full extras string.
        this.categoryField.setValue(item.extras == null ? "" : new Tokenizer(item.extras, ';').nextToken());
        this.urlField.setValue(item.url == null ? "www." : item.url);
        this.descriptionField.setValue(item.snippet == null ? "" : item.snippet);
        Vector profiles = new Vector();
        profiles.addElement(StringTable.strings[528]);
        profiles.addElement(StringTable.strings[529]);
        int selectedProfile = 1;
        DestinationStore items = FavouritesScreen.getStore();
        int count = items.size();
        for (int i = 0; i < count; i++){
            String folder = items.itemAt(i).folder;
            if (folder != null && !folder.equals("@@received") && !profiles.contains(folder)){
                profiles.addElement(folder);
                if (folder.equals(item.folder)){
                    selectedProfile = profiles.size() - 1;
                }
            }
        }
        // Event 95 is handled in onCommand, which lays out again when the user field must appear
        // or disappear.
        this.profileChoice.setItems(profiles, selectedProfile, (short) 95);
        // Layout runs after the items are set because it reads the selected index to decide
        // whether to place the user field.
        this.layout();
    }

    /**
     * Fills the screen registered as 7 with the entry before navigating to it, so it opens with
     * that entry's values.
     */
    public static void showEditor(PlaceEntry2 place, String title, int mode){
        ServerEditScreen screen = (ServerEditScreen)Lightpilot.getScreen(7);
        screen.loadEntry(place, title, mode);
        Lightpilot.navigateTo(7, true);
    }

    private boolean applyFieldValues(){
        if (!this.validateFields()){
            return false;
        }
        String name = this.nameField.getText().trim();
        // This cannot throw here, because validateFields has just called it successfully on the
        // same field state.
        String folder = this.readSelectedName();
        this.entry.setName(name);
        this.entry.folder = folder;
        this.entry.extras = Tokenizer.mergeTokens(this.categoryField.getText().trim(), this.entry.extras, ';');
        String text = this.urlField.getText().trim();
        if (text.length() == 0 || text.equals("www.")){
            text = null;
        }
        this.entry.url = text;
        text = this.descriptionField.getText().trim();
        if (text.length() == 0){
            text = null;
        }
        this.entry.snippet = text;
        return true;
    }

    /**
     * Choice 0 takes the typed-in user name (which must not be empty),
     * choice 1 means no folder, any other choice is the listed folder.
     */
    private String readSelectedName() throws IllegalArgumentException {
        String text;
        int idx = this.profileChoice.getSelectedIndex();
        if (idx == 0){
            text = this.userField.getText().trim();
            if (text.length() == 0){
                throw new IllegalArgumentException();
            }
        } else if (idx == 1){
            text = null;
        } else {
            text = this.profileChoice.getText();
        }
        return text;
    }

    @Override
    public Vector getMenuItems(){
        // The only entry is event 8, the save case. paintContent uses the number of these items as
        // the layout type.
        Vector<MenuCommand> v = new Vector<MenuCommand>();
        v.addElement(new MenuCommand(StringTable.strings[155], (short) 8));
        return v;
    }

    @Override
    public void onCommand(short eventId, Object param){
        FavouritesScreen favourites = (FavouritesScreen)Lightpilot.getScreen(2);
        switch(eventId){
            case 0:
                // A back press first just drops widget focus, then handleBack gets its chance.
                // Only after that does an unsaved change raise the dialog. The dialog's events 8
                // and 105 lead to the save case and the plain-leave case below.
                if (this.focusedWidget != null){
                    this.focusedWidget = null;
                    this.requestRepaint(false);
                } else if (!this.handleBack()){
                    if (this.isModified()){
                        AlertDialog dialog = new AlertDialog(
                            StringTable.strings[5],
                            StringTable.strings[72],
                            StringTable.strings[150], StringTable.strings[151],
                            this, (short) 8, (short) 105, (short) -1, null);
                        Lightpilot.showDialog(dialog);
                    } else {
                        Lightpilot.popNavigation();
                    }
                }
                break;
            case 8:
                String msg2;
                // An already saved entry is written only when changed. An unchanged one just
                // leaves with the message chosen here.
                if (this.entry.isSaved()){
                    msg2 = StringTable.strings[385];
                    if (this.isModified()){
                        if (this.validateFields() && this.applyFieldValues()){
                            this.entry.updateTime();
                            // When screen 6 came before this one, DetailScreen gets the updated
                            // entry before the favourites list is saved.
                            if (Lightpilot.getPreviousScreen() == 6){
                                DetailScreen.replaceItem(this.entry);
                            }
                            favourites.saveList(true, true);
                        } else {
                            // A failed check has already shown its message, and break keeps this
                            // screen open without popping.
                            break;
                        }
                    }
                } else {
                    msg2 = StringTable.strings[386];
                    if (!this.applyFieldValues()){
                        break;
                    }
                    // An entry of another kind is copied into a new kind 4 entry. The copy is what
                    // is stored, shown on the detail screen and kept for later saves.
                    if (this.entry.kind != 4){
                        this.entry = new PlaceEntry2(this.entry, (byte)4);
                        if (Lightpilot.getPreviousScreen() == 6){
                            DetailScreen.replaceItem(this.entry);
                        }
                    }
                    favourites.addDestination(this.entry);
                    // When the editor was opened from screen 3, the map is given the newly added
                    // entry.
                    if (Lightpilot.getPreviousScreen() == 3){
                        MapScreen map = (MapScreen)Lightpilot.getScreen(3);
                        map.showPlace(this.entry, false);
                    }
                }
                if (this.editMode == 1){
                    msg2 = StringTable.strings[387];
                }
                // Navigation pops before the message is shown, and the message gets a 5000 ms
                // timeout.
                Lightpilot.popNavigation();
                Lightpilot.showMessage(StringTable.strings[5], msg2, null).setTimeout(5000L);
                break;
            case 22:
                this.processKey(8, false);
                break;
            case 95:
                // Layout recomputes userField.enabled from the selection. So this lays out again
                // only when that state is out of date, and it focuses the user field when the
                // field has just appeared.
                boolean isUsername = this.profileChoice.getSelectedIndex() == 0;
                if (this.userField.enabled != isUsername){
                    this.layout();
                    if (isUsername){
                        this.setFocus(this.userField);
                    }
                    this.requestRepaint(false);
                }
                break;
            case 105:
                Lightpilot.popNavigation();
                break;
            default:
                Lightpilot.logMessage("eventId=" + eventId);
                super.onCommand(eventId, param);
        }
    }

    @Override
    public void paintContent(Graphics g){
        this.layoutType = this.getMenuItems().size();
        super.paintContent(g);
    }

    /**
     * Stacks the fields at x = 8 with width - 16, and each field row advances y by fieldHeight +
     * smallFont.lineHeight + 6. With contentTop 30, lineHeight 12 and fieldHeight 20, the name
     * field sits at 50, the choice at 88 and the next field at 126.
     */
    @Override
    public boolean layout(){
        int fieldWidth;
        int width = this.getWidth();
        int y = this.contentTop + Screen.smallFont.lineHeight + 8;
        this.nameField.setBounds(8, y, width - 16, Screen.fieldHeight);
        y += Screen.fieldHeight + Screen.smallFont.lineHeight + 3 + 3;
        this.profileChoice.setBounds(8, y, width - 16, Screen.fieldHeight);
        y += Screen.fieldHeight + Screen.smallFont.lineHeight + 3 + 3;
        // The user field is placed only when the choice list exists and choice 0 is selected.
        // Otherwise the fields below it move up one row.
        this.userField.enabled = this.profileChoice.list != null && this.profileChoice.getSelectedIndex() == 0;
        if (this.userField.enabled){
            this.userField.setBounds(8, y, width - 16, Screen.fieldHeight);
            y += Screen.fieldHeight + Screen.smallFont.lineHeight + 3 + 3;
        }
        this.categoryField.setBounds(8, y, width - 16, Screen.fieldHeight);
        y += Screen.fieldHeight + Screen.smallFont.lineHeight + 3 + 3;
        this.urlField.setBounds(8, y, width - 16, Screen.fieldHeight);
        y += Screen.fieldHeight + Screen.smallFont.lineHeight + 3 + 3;
        this.descriptionField.setBounds(8, y, width - 16, Screen.fieldHeight);
        y += Screen.fieldHeight + 4;
        if (this.extraMenu != null){
            // The bottom widget is centred and is at least a third of the screen wide, or wider if
            // its text plus 6 needs more.
            fieldWidth = Math.max(Screen.titleFont.getTextWidth(this.extraMenu.text) + 6, width / 3);
            y += 7;
            this.extraMenu.setBounds((width - fieldWidth) / 2, y, fieldWidth, Screen.fieldHeight);
            y += 8 + Screen.fieldHeight;
        }
        // When the stacked content runs past the height less topInset, its total height becomes
        // the scroll extent.
        if (y > this.height - this.topInset){
            this.scrollable = true;
            this.contentHeight = y;
        }
        return true;
    }
}
