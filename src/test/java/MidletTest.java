/*
 * Runs a midlet in MicroEmulator's headless device and checks its main form, soft keys, alert,
 * help and about screens, saved ticks and the text of its test results. The midlet switches
 * screens on its own thread, so every step polls the current Displayable by title or by soft-key
 * label. Tests run in name order: the job tests use the first launch, then the test2 tests
 * relaunch through runTests. The static results and legend are shared, so the run with all five
 * tests ticked happens once. The emulator's record store carries ticks from one launch to the
 * next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Runs the real midlet in MicroEmulator's headless device (one emulator per JVM, in-memory
 * record store) and presses its soft keys by label, in the order of the method names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest {

    /**
     * Expected choice labels in display order; its length of five sizes every flag array passed to
     * the choice group.
     */
    private static final String[] TESTS = {"Выделенный heap", "Максимальный heap",
        "Информация о видео", "Видео память", "Тип памяти"};
    /**
     * Text of the main form's item 0 and of the Помощь screen, both taken after the latest
     * runTests call; null until the first one.
     */
    private static String results, legend;

    @BeforeClass
    public static void launch() throws Exception {
        // MicroEmulator's own loader swaps in its MIDletTimer, which can miss the first schedule:
        // with the system class loader java.util.Timer stays the JDK's and the watcher always runs.
        Headless.main(new String[] {"--usesystemclassloader", "midlet"});
        // Waiting for the main form ensures a current MIDlet exists before its class is read on
        // the next line.
        mainForm();
        // Started by class name, the launcher lists no suite: give it the midlet class as loaded.
        Launcher.addMIDletEntry(new MIDletEntry("MemoryMagic", MIDletBridge.getCurrentMIDlet().getClass()));
    }

    private static DisplayAccess display() {
        // Fetched afresh on each call because a relaunch creates a new MIDlet with its own display
        // access.
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Polls, up to 20 s, until the current screen has the given title. */
    private static Displayable await(String title) throws InterruptedException {
        // 400 rounds of 50 ms give the 20 s limit; the sleep is in the update part, so it only
        // follows a failed check.
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            try {
                Displayable d = display().getCurrent();
                // Calling equals on the wanted title means a screen with a null title simply fails
                // to match.
                if (d != null && title.equals(d.getTitle())) return d;
            } catch (NullPointerException e) { } // between two MIDlets
        }
        throw new AssertionError("no screen " + title + ", now " + display().getCurrent());
    }

    private static Form mainForm() throws InterruptedException {
        return (Form) await("MemoryMagic");
    }

    /** The text of item 0 of the form with the given title, once it shows. */
    private static String text(String title) throws InterruptedException {
        // Item 0 of the screen must be a StringItem, or the cast throws.
        return ((StringItem) ((Form) await(title)).get(0)).getText();
    }

    private static ChoiceGroup choices() throws InterruptedException {
        // The choice group is item 0 of the main form only before a run, since a run puts its
        // results at item 0.
        return (ChoiceGroup) mainForm().get(0);
    }

    /** Polls, up to 20 s, until the current screen offers the soft key, then presses it. */
    private static void press(String label) throws InterruptedException {
        for (int i = 0; i < 400; i++, Thread.sleep(50)) {
            try {
                DisplayAccess da = display();
                for (Object ui : da.getCurrentUI().getCommandsUI()) {
                    Command c = ((CommandUI) ui).getCommand();
                    // Invokes the command as a soft-key press would, with the current screen as
                    // the source; the first command with a matching label wins.
                    if (c.getLabel().equals(label)) { da.commandAction(c, da.getCurrent()); return; }
                }
            } catch (NullPointerException e) { } // between two MIDlets
        }
        throw new AssertionError("no soft key " + label + " on " + display().getCurrent().getTitle());
    }

    private static boolean hasKey(String label) {
        // Unlike press there is no polling and no NullPointerException guard, so call it only
        // while a screen is known to be current.
        for (Object ui : display().getCurrentUI().getCommandsUI())
            if (((CommandUI) ui).getCommand().getLabel().equals(label)) return true;
        return false;
    }

    private static boolean[] ticks() throws InterruptedException {
        boolean[] flags = new boolean[TESTS.length];
        choices().getSelectedFlags(flags);
        return flags;
    }

    private static void tick(boolean... flags) throws InterruptedException {
        // MIDP requires the array length to equal the number of choices, so callers pass exactly
        // five flags.
        choices().setSelectedFlags(flags);
    }

    /** Выход, then the launcher's Start: a new midlet over the same record store. */
    private static void relaunch() throws InterruptedException {
        // Exiting is what stores the ticks, as job6 checks, before the launcher offers Start.
        press("Выход");
        await("Launcher");
        press("Start");
        mainForm();
    }

    /** Relaunches, ticks the given tests, presses Тест and waits for the results and legend. */
    private static void runTests(boolean... flags) throws InterruptedException {
        relaunch();
        tick(flags);
        press("Тест");
        Form form = mainForm();
        // Waits up to 1200 times 50 ms, 60 s, for the results StringItem to replace the choice
        // group at item 0.
        for (int i = 0; i < 1200 && !(form.size() > 0 && form.get(0) instanceof StringItem); i++)
            Thread.sleep(50);
        results = ((StringItem) form.get(0)).getText();
        // The legend is read after each run because the help text depends on which tests ran, as
        // job5 and test2f show.
        press("Помощь");
        legend = text("Помощь");
        press("Назад");
        mainForm();
    }

    /** The five tests, run once with all of them ticked. */
    private static String allResults() throws InterruptedException {
        // A cached run that lacks the Тип памяти line, or no run yet, forces a fresh run with
        // every test ticked.
        if (results == null || !results.contains("Тип памяти"))
            runTests(true, true, true, true, true);
        return results;
    }

    private static Matcher find(String regex) throws InterruptedException {
        // No MULTILINE flag is set, so ^ and $ match only the start and end of the whole text,
        // which pins first and last lines.
        Matcher m = Pattern.compile(regex).matcher(allResults());
        assertTrue(regex + " in " + results, m.find());
        return m;
    }

    @Test
    public void job1LaunchShowsFiveTestsAllTicked() throws Exception {
        assertEquals("Тесты:", choices().getLabel());
        for (int i = 0; i < TESTS.length; i++) assertEquals(TESTS[i], choices().getString(i));
        // On the first launch, with an empty record store, every test starts ticked.
        assertTrue(Arrays.equals(new boolean[] {true, true, true, true, true}, ticks()));
        for (String key : new String[] {"Тест", "Помощь", "О программе", "Выход"})
            assertTrue(key, hasKey(key));
    }

    @Test
    public void job3NothingTickedAlertsAndOkReturns() throws Exception {
        tick(false, false, false, false, false);
        press("Тест");
        Alert alert = (Alert) await("Выполнение невозможно");
        assertEquals("Выберите хотя бы один тест", alert.getString());
        press("Ок");
        // Ок returns to the main form with the five-item choice group still in place.
        assertEquals(TESTS.length, choices().size());
    }

    @Test
    public void job4AboutAndBack() throws Exception {
        press("О программе");
        assertTrue(text("О программе").endsWith("Автор программы: JohnDoe"));
        press("Назад");
        mainForm();
    }

    @Test
    public void job5HelpBeforeRunAsksForRestartAndBack() throws Exception {
        press("Помощь");
        assertTrue(text("Помощь").contains("перезапустить мобильный телефон"));
        press("Назад");
        mainForm();
    }

    @Test
    public void job6ExitSavesTicksAndRelaunchRestoresThem() throws Exception {
        boolean[] pattern = {true, false, true, false, false};
        tick(pattern);
        relaunch();
        // The pattern set before Выход must come back unchanged on the new launch.
        assertTrue(Arrays.toString(ticks()), Arrays.equals(pattern, ticks()));
    }

    @Test
    public void job7TickingMemoryTypeTicksMaxHeapAndVideoMemory() throws Exception {
        tick(false, false, false, false, true);
        boolean[] expected = {false, true, false, true, true};
        // The midlet adds the dependent ticks on its own, so this polls for up to 40 times 50 ms,
        // 2 s.
        for (int i = 0; i < 40 && !Arrays.equals(expected, ticks()); i++) Thread.sleep(50);
        assertTrue(Arrays.toString(ticks()), Arrays.equals(expected, ticks()));
    }

    @Test
    public void test2aAllocatedHeapIsTheFirstLine() throws Exception {
        Matcher m = find("^Выделенный heap: (\\d+)Kb \\((\\d+)\\)\n");
        // Kb is bytes divided by 1024 with truncation, e.g. 2097152 bytes gives 2048.
        assertEquals(Long.parseLong(m.group(2)) / 1024, Long.parseLong(m.group(1)));
    }

    @Test
    public void test2bMaximalHeapFollowsTheAllocatedHeap() throws Exception {
        // The optional minus sign lets the maximum be reported as a negative number.
        Matcher m = find("^Выделенный heap: [^\n]*\nМаксимальный heap: (-?\\d+)Kb \\((-?\\d+)\\)\n");
        assertEquals(Integer.parseInt(m.group(2)) / 1024, Integer.parseInt(m.group(1)));
    }

    @Test
    public void test2cVideoInfoGivesLevelsAndBitsOfEachChannel() throws Exception {
        // Each channel shows 256 levels over 8 bits; the total of 24 bits gives 16777216 levels.
        find("\n\nАльфа канал: 256/8\nКрасный цвет: 256/8\nЗеленый цвет: 256/8\n"
             + "Синий цвет: 256/8\nОбщая цветность: 16777216/24\n");
    }

    @Test
    public void test2dVideoMemoryIsBitmapSizeTimesBitsPerPixel() throws Exception {
        // Anchored on the /24 that ends the colour total line, so this block must follow the video
        // info.
        Matcher m = find("/24\n\nСвободная видео память: (\\d+)Kb \\((\\d+)\\)\nРазмер BitMap: (\\d+)\n");
        int bytes = Integer.parseInt(m.group(2)), pixels = Integer.parseInt(m.group(3));
        assertTrue(pixels > 0 && pixels % 4096 == 0);
        // At 32 bits per pixel each pixel takes 4 bytes, e.g. 4096 pixels give 16384 bytes, which
        // is 16 Kb.
        assertEquals(pixels * 32 / 8, bytes);
        assertEquals(bytes / 1024, Integer.parseInt(m.group(1)));
    }

    @Test
    public void test2eMemoryTypeIsTheLastLineAndLegendMatches() throws Exception {
        find("\nРазмер BitMap: \\d+\n\nТип памяти: (Раздельная|Единая)$");
        String[] lines = legend.split("\n");
        assertTrue(legend, lines[0].startsWith("Выделенный heap: <")
                   && lines[1].startsWith("Максимальный heap: <") && lines[3].startsWith("<Цвет>:")
                   && lines[5].startsWith("Свободная видео память: <")
                   && lines[8].startsWith("Тип памяти: <") && lines.length == 9);
    }

    @Test
    public void test2fOnlyTickedTestsReportWithTheirLegend() throws Exception {
        // Only the allocated heap and video info tests are ticked, so both the results and the
        // legend shrink.
        runTests(true, false, true, false, false);
        assertTrue(results, results.matches("Выделенный heap: \\d+Kb \\(\\d+\\)\n\nАльфа[^:]*: [\\s\\S]*"));
        // These words would appear only in the maximum heap and video memory lines.
        assertFalse(results, results.contains("Максимальный") || results.contains("память"));
        assertEquals("Выделенный heap: <Размер в килобайтах> (<Размер в байтах>)\n"
                     + "\n<Цвет>: <Кол-во уровней>/<Кол-во бит>\n", legend);
        // Once a run has shown results, the main form no longer offers Тест.
        assertFalse(hasKey("Тест"));
    }
}
