/*
 * Draws the two menus as a title above a centred list and turns keys into moves through that list,
 * with the level item stepping selectedLevel between 0 and levelCount. Fire on the last item
 * starts the chosen level with three lives and tune 1, and fire on the game menu's first item
 * resumes instead. Progress is a single byte in record 1 of the "progress" store, read once by the
 * constructor and written by save.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The main menu (mode 0) and the game menu (mode 1). Both start a level from 1 up to levelCount +
 * 1; the game menu also resumes. levelCount, the highest level index reached, is kept in a
 * RecordStore.
 */
public final class Menu {

    public int levelCount;
    public Image pauseImage;
    public int mode;
    public int item;
    public int selectedLevel;

    public Menu() {
        try {
            pauseImage = Image.createImage("/img/pause.png");
        } catch (Exception e) {
            System.out.println("Cannot load images");
        }
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            if (store.getNumRecords() > 0) {
                // With no record yet levelCount stays 0, so only the first level is offered.
                levelCount = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Cannot load progress");
        }
    }

    public void save() {
        try {
            RecordStore store = RecordStore.openRecordStore("progress", true);
            byte[] data = {
                (byte) levelCount
            };
            if (store.getNumRecords() > 0) {
                // Record 1 is overwritten rather than a new one added, so the store keeps a single
                // record.
                store.setRecord(1, data, 0, 1);
            } else {
                store.addRecord(data, 0, 1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Cannot save progress");
        }
    }

    public void setMode(int newMode) {
        mode = newMode;
        item = 0;
        // Each opening selects the furthest level reached and the first item.
        selectedLevel = levelCount;
        Main.canvas.screenState = 0;
        Main.canvas.repaint();
    }

    private String[] items() {
        // The level is shown one-based, so a selectedLevel of 0 reads as 1.
        String levelItem = "< " + Main.strings[3] + " " + (selectedLevel + 1) + " >";
        if (mode == 1) {
            return new String[] {
                Main.strings[2], levelItem
            };
        }
        return new String[] {
            levelItem
        };
    }

    public void paint(Graphics g) {
        int width = Main.canvas.width;
        int lineHeight = Main.canvas.font.getHeight() + 8;
        g.setClip(0, 0, width, Main.canvas.height);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, width, Main.canvas.height);
        int y = Main.canvas.height / 3;
        // The title is strings[mode], so modes 0 and 1 take the first two lines of the text table.
        Main.canvas.drawText(g, Main.strings[mode], (width - Main.canvas.font.stringWidth(Main.strings[mode])) / 2, y);
        String[] items = items();
        for (int i = 0; i < items.length; i++) {
            y += lineHeight;
            if (i == item) {
                g.setColor(200, 200, 200);
                // The band starts 4 pixels above the text and is lineHeight tall, which leaves 4
                // pixels of highlight above and below a font-high line.
                g.fillRect(0, y - 4, width, lineHeight);
            }
            Main.canvas.drawText(g, items[i], (width - Main.canvas.font.stringWidth(items[i])) / 2, y);
        }
    }

    public void keyPressed(int key) {
        // Keys 2, 8, 4, 6 and 5 are mapped first and other keys fall back to the device's game
        // action. If that lookup fails, action stays 0, which changes nothing except a repaint.
        int action = key == GameCanvas.KEY_NUM2 ? GameCanvas.UP : key == GameCanvas.KEY_NUM8 ? GameCanvas.DOWN
                : key == GameCanvas.KEY_NUM4 ? GameCanvas.LEFT : key == GameCanvas.KEY_NUM6 ? GameCanvas.RIGHT
                : key == GameCanvas.KEY_NUM5 ? GameCanvas.FIRE : 0;
        try {
            if (action == 0) {
                action = Main.canvas.getGameAction(key);
            }
        } catch (Exception e) {
            System.out.println("Cannot getGameAction");
        }
        int itemCount = items().length;
        if (action == GameCanvas.UP) {
            // Up and down wrap around: with two items, up from item 0 gives (0 + 2 - 1) % 2 = 1.
            item = (item + itemCount - 1) % itemCount;
        } else if (action == GameCanvas.DOWN) {
            item = (item + 1) % itemCount;
        } else if (action == GameCanvas.LEFT && selectedLevel > 0) {
            selectedLevel--;
        } else if (action == GameCanvas.RIGHT && selectedLevel < levelCount) {
            selectedLevel++;
        } else if (action == GameCanvas.FIRE) {
            // Only the game menu has an item before the last, so resume is reachable only in mode
            // 1.
            if (item < itemCount - 1) {
                GameScene.resumeGame();
            } else {
                Main.scene.lives = 3;
                Main.scene.startLevel(selectedLevel);
                ScreenManager.show(1);
            }
            return;
        }
        Main.canvas.repaint();
    }
}
