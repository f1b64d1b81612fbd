/*
 * Timer task that polls the midlet's choice group; whenever choice 4 is checked it also checks
 * choices 1 and 3 and writes the flags back, keeping 4 selected.
 */
import java.util.TimerTask;

public final class SelectionWatcher extends TimerTask {

    private midlet owner;
    private boolean[] selectedFlags;

    public final void run() {
        owner.testChoices.getSelectedFlags(selectedFlags);
        if (selectedFlags[4]) {
            selectedFlags[1] = true;
            selectedFlags[3] = true;
            owner.testChoices.setSelectedFlags(selectedFlags);
            owner.testChoices.setSelectedIndex(4, true);
        }
    }

    public SelectionWatcher(midlet parent) {
        owner = parent;
        selectedFlags = new boolean[owner.testChoices.size()];
    }
}
