/*
 * Shows a dialog containing a SoundSlider that starts at Settings.brightness and sits below the
 * title. Keys 1 and 5 and keys 2 and 6 are mapped onto the two key codes the slider handles, and
 * any other key closes the dialog. The timeout starts at 3000 ms and is set to 2000 ms after each
 * pointer event and each slider key.
 */
package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Settings;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lp.widget.SoundSlider;

public class SplashScreen extends BaseScreen {
    private SoundSlider splashView;

    public SplashScreen() {
        super(1, StringTable.strings[550]);
        splashView = new SoundSlider(this, null);
        splashView.setVolume(Settings.brightness);
        splashView.width = width;
        splashView.height = splashView.getSliderHeight();
        splashView.top = BaseScreen.titleHeight + 2;
        // The dialog height is just the title plus the slider.
        height = BaseScreen.titleHeight + splashView.height;
        addWidget(splashView);
        layoutButtons();
        addLeftButton(StringTable.strings[152], (short) 0);
        setTimeout(3000L);
    }

    @Override
    public void handlePointer(int x, int y, int action) {
        super.handlePointer(x, y, action);
        setTimeout(2000L);
    }

    @Override
    public boolean processKey(int keyCode, boolean repeated) {
        int mappedKey;
        // Codes 1 and 5 turn into 268435208, and codes 2 and 6 into 268435209, before being passed
        // to super.
        switch (keyCode) {
            case 1:
            case 5:
            case 268435208:
                mappedKey = 268435208;
                break;

            case 2:
            case 6:
            case 268435209:
                mappedKey = 268435209;
                break;

            // Any other key closes the dialog without going to super and returns false.
            default:
                Lightpilot.closeCurrentDialog();
                return false;
        }
        boolean handled = super.processKey(mappedKey, repeated);
        requestRepaint(true);
        setTimeout(2000L);
        return handled;
    }

    @Override
    public void onCommand(short command, Object arg) {
        // Only commands 0, 189 and 901 reach the close below; others are ignored and never go to
        // super.
        switch (command) {
            case 0:
            case 189:
            case 901:
                break;

            default:
                return;
        }
        // The dialog closes only while it is the current screen, so a command arriving later
        // closes nothing else.
        if (Lightpilot.currentScreen == this)
            Lightpilot.closeCurrentDialog();
    }
}
