/*
 * Memory-probing MIDlet whose main form offers five tests in a multiple-choice group; the
 * selection is restored from record store "flags" at construction and saved there on a non-forced
 * exit. The Test command needs at least one choice. It then stops the SelectionWatcher timer,
 * shows the MessageCanvas and starts run on a new thread. run executes the chosen tests in a fixed
 * order: colour depth, video memory, allocated heap, maximum heap, memory type. Later tests reuse
 * values measured earlier. run builds result and legend text and puts them in place of the first
 * item of the main and help forms.
 */
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class midlet extends MIDlet implements Runnable, CommandListener {

    private Display   display       = Display.getDisplay(this);
    private Form      mainForm      = new Form("MemoryMagic"),
                      aboutForm,
                      helpForm;
    private Command   okCommand     = new Command("Ок", Command.OK, 0),
                      testCommand   = new Command("Тест", Command.OK, 10),
                      aboutCommand  = new Command("О программе", 
                                                         Command.SCREEN, 20),
                      helpCommand   = new Command("Помощь", Command.SCREEN, 10),
                      backCommand   = new Command("Назад", Command.BACK, 30),
                      exitCommand   = new Command("Выход", Command.EXIT, 99);

    private MessageCanvas canvas;
    ChoiceGroup testChoices;
    private Font font;

    private RecordStore recordStore;

    private Alert alert;
    /**
     * Created in the constructor; cancelled and cleared when tests start, so the selection watcher
     * stops once run begins.
     */
    private Timer timer;

    public final void startApp()    { display.setCurrent(mainForm); }
    public final void pauseApp()    {}
    /**
     * With unconditional false, the selection is packed into one byte and written over record 1.
     * If the store is missing, saving is skipped but exit still happens. Any other
     * RecordStoreException leaves unconditional false, so notifyDestroyed is not called.
     */
    public final void destroyApp(boolean unconditional) {
        if (!unconditional) {
            try {
                try {
                    recordStore = RecordStore.openRecordStore("flags", false);
                    byte[] buf;
                    int flags = 0;
                    // Bit i holds choice i; for example, choices 0 and 2 selected give 0b101 = 5.
                    // The five choices fit in the one byte.
                    for (int i = (testChoices.size() -1); i>= 0; i--)
                        flags |= testChoices.isSelected(i) ? (1 << i) : 0;
                    buf = new byte[] {(byte)flags};
                    recordStore.setRecord(1, buf,
                                          0, buf.length);
                    recordStore.closeRecordStore();
                } catch (RecordStoreNotFoundException rsnfe) { }
                unconditional =true;
            } catch (RecordStoreException rse) { }
        }
        if (unconditional) notifyDestroyed();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == exitCommand) try {
                // Passing false makes destroyApp save the selection before exiting.
                destroyApp(false);
            } catch (Exception e) { }
        else if (c == testCommand) {
            int test = 0;
            // Each selected choice ORs in 0x04, so test ends as either 0 or 4, and test >= 0x04
            // means at least one choice is selected.
            for (int i = 0; i < testChoices.size(); )
                test |= (testChoices.isSelected(i++) ? 0x04 : 0x00);
            if (test>= 0x04) {
                canvas.showMessage("Подготовка...", 0xAFBFCF);
                timer.cancel(); timer = null;
                display.setCurrent(canvas);
                // The tests run on their own thread so commandAction returns and the canvas can be
                // painted while they work.
                new Thread(this).start();
            } else display.setCurrent(alert);
        }
        else if (c == okCommand) display.setCurrent(mainForm);
        else if (c == aboutCommand) display.setCurrent(aboutForm);
        else if (c == helpCommand) display.setCurrent(helpForm);
        else if (c == backCommand) display.setCurrent(mainForm);
    }

    /**
     * Returns floor(log2(value)) by counting halvings to zero; 256 gives 8 and 32 gives 5. 1 gives
     * 0, and 0 or negative gives -1.
     */
    private static int log2(int value) {
        int result = 0;
        while (value > 0) { value/= 2; ++result; }
        return result - 1;
    }

    public final void run() {

        try { synchronized (this) { this.wait(400); } }
        catch (Exception e) { };

        StringBuffer info = new StringBuffer(),
                     help = new StringBuffer();

        Runtime rt = Runtime.getRuntime();

        // Both stay zero unless the video-memory test runs; the memory-type test compares against
        // them.
        int videoMemTest = 0;
        int pixelBitsTest = 0;

        // The colour probe also runs for test 3 alone, because the video-memory size needs the
        // per-channel levels.
        if (testChoices.isSelected(2) || testChoices.isSelected(3)) {
            // информация о цветности/видео памяти
            canvas.showMessage("Тест цветности...", 0xDF001F);
            int[] rgb = new int[256]; // Размером с канал
            int alphaLevels = 0, redLevels = 0,
                greenLevels = 0, blueLevels = 0;
            // Shifts 24, 16, 8 and 0 select alpha, red, green and blue. Non-alpha channels get
            // alpha forced to 0xFF; for example, red value 0x80 becomes 0xFF800000.
            for (int channel = 0, bitShift = 24; channel < 4; 
                 channel++, bitShift-= 8) {
                // Формируем все возможные значения канала

                for (int color = 0; color < 256; color++)
                    rgb[color] = (bitShift < 24) ? ((color<<bitShift) | 0xFF000000)  
                                                  : (color << bitShift);

                // Проверяем генератор RGBImage
                Image fuckMismatch =
                      Image.createRGBImage(rgb, 256, 1, true);
                // Считаем, сколько различных значений канала сохранилось
                fuckMismatch.getRGB(rgb, 0, 256, 0, 0, 256, 1);
                // Counts runs of equal adjacent pixels read back from the image. A device keeping
                // 5 bits of red would return 32 distinct runs.
                int currentColor = rgb[0],
                    levels = 1;

                for (int j = 1; j < 256; j++)
                    if (rgb[j] != currentColor) {
                        levels++;
                        currentColor = rgb[j];
                    }

                switch (channel) {
                    case 0:
                        alphaLevels = levels;
                        break;
                    case 1:
                        redLevels = levels;
                        break;
                    case 2:
                        greenLevels = levels;
                        break;
                    default:
                        blueLevels = levels;
                }
            }
            if (testChoices.isSelected(2)) {
                info.append("\nАльфа канал: ").append(alphaLevels).append('/')
                  .append(log2(alphaLevels))
                  .append("\nКрасный цвет: ").append(redLevels).append('/')
                  .append(log2(redLevels))
                  .append("\nЗеленый цвет: ").append(greenLevels).append('/')
                  .append(log2(greenLevels))
                  .append("\nСиний цвет: ").append(blueLevels).append('/')
                  .append(log2(blueLevels)).append('\n')
                  .append("Общая цветность: ").append(redLevels * greenLevels 
                           * blueLevels).append('/')
                  .append(log2(redLevels * greenLevels * blueLevels))
                  .append('\n');
                help.append("\n<Цвет>: <Кол-во уровней>/<Кол-во бит>\n");
            }
            if (testChoices.isSelected(3)) {
                canvas.showMessage("Тест видео памяти...", 0xDF001F);
                // Total bits per pixel from the four channels; for example, levels 256/32/64/32
                // give 8+5+6+5 = 24.
                pixelBitsTest = log2(alphaLevels)
                              + log2(redLevels)
                              + log2(greenLevels)
                              + log2(blueLevels);

                rt.gc();
                // Allocates up to 4096 images of 64x64. The first Throwable, usually an
                // out-of-memory error, stops the loop and leaves count at the number created. The
                // images are then released so the results have room.
                Image[] pic = new Image[64 * 64];
                // All zeros, so every test image is fully transparent black.
                int[] testImg = new int[64 * 64];
                int count = 0;
                try {
                    for (; count < 64 * 64; count++)
                        pic[count]= Image.createRGBImage(testImg, 64, 64, true);
                } catch (Throwable t) { }
                pic = null;
                // Bytes in the images created; for example, 100 images at 16 bits give
                // 100*4096*16/8 = 819200 bytes, shown as 800Kb.
                videoMemTest = (count * 64 * 64 * pixelBitsTest) / 8;
                info.append("\nСвободная видео память: ")
                    .append(videoMemTest/1024).append("Kb (")
                    .append(videoMemTest).append(")\n")
                    .append("Размер BitMap: ").append(count * 64 * 64)
                    .append('\n');
                help.append("\nСвободная видео память: <Размер в килобайтах> ")
                    .append("(<Размер в байтах>)\n")
                    .append("<Размер BitMap определяется: Ширина картинки * ")
                    .append("Высота картинки>: <Кол-во пикселов>\n");
            } 
        }
        
        // purHeap stays 0 unless test 0 runs, which also controls whether its line is added below.
        long purHeap = 0; int maxHeap;

        if (testChoices.isSelected(0)) {
            canvas.showMessage("Выделенный heap...", 0xDF);
            // Выделенный heap
            purHeap = rt.totalMemory();
        }
            
        if (testChoices.isSelected(1)) {
            canvas.showMessage("Максимальный heap...", 0xDF);
            // Тест на максимально возможное кол-во выделяемой памяти
            Object[] objHolder = new Object[32 * 1024];
            int count = 0;
            while (true) {
                try {
                    objHolder[count++]= new int[10 * 256];
                } catch (Throwable t) { break; }
            }
            // Read after the heap has grown under the allocations, so it reflects the largest
            // total reached.
            maxHeap = (int)rt.totalMemory();
            // When test 4 follows, the first ten blocks are released so its image allocations have
            // some room; otherwise all of them are released so the results have room.
            if (testChoices.isSelected(4))
                for (int j = 0; j < 10; objHolder[j++] = null);
            else objHolder = null;
            
            rt.gc();
            
            // Each insert goes to the front, so the pieces are added in reverse to read heading,
            // kilobytes, "Kb (", bytes, ")".
            info.insert(0, ")\n").insert(0, maxHeap).insert(0, "Kb (")
                .insert(0, maxHeap/1024).insert(0, "Максимальный heap: ");
            help.insert(0, "Максимальный heap: <Размер в килобайтах> (<Размер в байтах>)\n");
        }

        // Inserted after the maximum-heap line, so the allocated-heap line ends up first in the
        // results.
        if (purHeap > 0) {
            info.insert(0, ")\n").insert(0, purHeap).insert(0, "Kb (")
                .insert(0, purHeap / 1024).insert(0, "Выделенный heap: ");
            help.insert(0, "Выделенный heap: <Размер в килобайтах> (<Размер в байтах>)\n");
        }

        // Repeats the image allocation after the heap test, which released only its first ten
        // blocks when this test is selected.
        if (testChoices.isSelected(4)) {
            canvas.showMessage("Тип памяти...", 0xDF);
            rt.gc();
            Image[] pic = new Image[64 * 64];
            int count = 0; int[] testImg = new int[64 * 64];
            try {
                for (; count < 64 * 64; count++)
                    pic[count] = Image.createRGBImage(testImg, 64, 64, true);
            } catch (Throwable t) { }
            pic = null;
            // Сравниваем с половиной найденной ранее видео памяти
            int halfVMem = videoMemTest / 2;
            info.append("\nТип памяти: ");
            // More than half the earlier video-memory size counts as separate memory; otherwise
            // memory is reported as unified.
            if ((count * 64 * 64 * pixelBitsTest)/8 > halfVMem) info.append("Раздельная");
            else info.append("Единая");
            help.append("\nТип памяти: <Раздельная или Единая>");
        }

        // Item 0 of mainForm is the choice group, so the results replace it. Removing Test
        // prevents a second run.
        mainForm.delete(0);
        mainForm.append(info.toString());
        mainForm.removeCommand(testCommand);
        // Item 0 of helpForm is the initial notice, replaced here by the legend for the results
        // shown.
        helpForm.delete(0);
        helpForm.append(help.toString());
        display.setCurrent(mainForm);
    }

    /**
     * Builds the three forms and the choice group, restores the saved selection, prepares the
     * alert and starts the selection watcher.
     */
    public midlet() {

        // Основная форма
        mainForm.addCommand(testCommand);
        mainForm.addCommand(helpCommand);
        mainForm.addCommand(aboutCommand);
        mainForm.addCommand(exitCommand);
        mainForm.setCommandListener(this);

        // Форма "О программе"
        aboutForm = new Form("О программе");
        aboutForm.addCommand(backCommand);
        aboutForm.setCommandListener(this);
        aboutForm.append("Эта программа позволяет узнать сколько памяти "
                       + "в мобильном телефоне.\nГлавное отличие от других "
                       + "программ, возможность узнать информацию о видео "
                       + "памяти в устройстве, тестируется с помощью "
                       + "картинок, поэтому помните результат примерный, и "
                       + "может быть ошибочным ;)\nВНИМАНИЕ!!!\nАвтор "
                       + "программы не несет никакой ответственности "
                       + "за возможно причиненный вред и/или порчу вашего "
                       + "мобильного телефона, ВСЯ ОТВЕТСТВЕННОСТЬ ЛЕЖИТ, "
                       + "ЦЕЛИКОМ И ПОЛНОСТЬЮ, ТОЛЬКО НА ВАС !\n"
                       + "Автор программы: JohnDoe");

        // Форма "Помощь"
        helpForm = new Form("Помощь");
        helpForm.addCommand(backCommand);
        helpForm.setCommandListener(this);
        helpForm.append("Внимание !\nДля более корректной работы требуется "
                      + "перезапустить мобильный телефон, если же вы уже "
                      + "это сделали, то смело можете жать тест ! =)");

        canvas = new MessageCanvas();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 
                                 Font.SIZE_SMALL);

        // ChoiceGroup
        testChoices = new ChoiceGroup("Тесты:", Choice.MULTIPLE,
          new String[] {"Выделенный heap",          // 0
                        "Максимальный heap",        // 1
                        "Информация о видео",       // 2
                        "Видео память",             // 3
                        "Тип памяти"                }, // 4
                                  null);
        // Фонт и размер :)
        for (int i = testChoices.size() - 1; i >= 0; testChoices.setFont(i--, font));

        // Opens the existing store, or creates it with one record of 255 so every choice starts
        // selected. Any failure leaves the choices as created.
        try {
            try {
                recordStore = RecordStore.openRecordStore("flags", false);
            } catch (RecordStoreException rse) {
                recordStore = RecordStore.openRecordStore("flags", true);
                recordStore.addRecord(new byte[] {(byte)255}, 0, 1);
            }
            // Record 1 is the first record added to a new store; bit i of its byte restores choice
            // i.
            int flags = recordStore.getRecord(1)[0] & 255;
            recordStore.closeRecordStore();
            recordStore = null;
            for (int i = (testChoices.size() - 1); i>= 0; i--)
                testChoices.setSelectedIndex(i, ((flags >>> i) & 1) > 0);
        } catch (Throwable t) { }

        // The choice group becomes item 0 of the main form, which run later deletes.
        mainForm.append(testChoices);

        alert = new Alert("Выполнение невозможно",
                          "Выберите хотя бы один тест", null, AlertType.INFO);
        // The alert stays up for 10 seconds unless dismissed with Ok, which returns to the main
        // form.
        alert.setTimeout(10000);
        alert.addCommand(okCommand);
        alert.setCommandListener(this);

        timer = new Timer();
        // Polls the selection every 100 ms, starting after 100 ms, until the Test command cancels
        // the timer.
        timer.schedule(new SelectionWatcher(this),
                  100, 100);
    }
}
