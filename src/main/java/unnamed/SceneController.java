/*
 * Drives the menu screens as a state machine keyed by sceneId, with the inherited step as the
 * position within a sequence. advanceScript counts step down to build and reveal a Scene, and
 * buildScreen attaches the list, prompt or message layer for the current id. updateScene then
 * dispatches each tick to a handler that reads the layer's choice. Most moves to another screen
 * call setSceneId and then releaseAndReinit, which disposes everything before init. Some handlers
 * instead set sceneId 2 and a step, so that runMenuSequence first animates the shared grids in
 * menuItems over the chosen row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SceneController extends BaseScreen {
    /**
     * Every switch in this class branches on this id, and handlers change it to move between
     * screens.
     */
    private int sceneId;
    /**
     * Item id last read by handleLanguageChoice; -1 until then. Step 11 uses it to find the chosen
     * row.
     */
    private int lastChoice;
    /**
     * Four grids animated over a chosen row. They are created once by prepareItems for ids 3 and 5
     * or by step 2 of runMenuSequence, and dropped by releaseAndReinit.
     */
    private Grid[] menuItems;
    public boolean selectionMade;
    /**
     * Blink state for the high-score entry taken from GameCore.selection when id 15 was built;
     * elapsedMs counts the time since the entry was last restored.
     */
    private boolean timerActive;
    private int elapsedMs;
    private int selectedIndex;
    /**
     * Scratch rectangle from scene.getRect; each call overwrites it.
     */
    private int[] bounds;
    private int itemIndex;

    public SceneController(int i) {
        sceneId = i;
        // -1 marks that no item has been chosen yet.
        lastChoice = -1;
        GameCore.instance.activateImage(1);
        GameCore.instance.unloadImage(0);
    }

    /**
     * Builds the scene one piece per call by counting step down. Step 0 makes a hidden Scene and
     * jumps to the start value, which is 10, or 3 for ids 14, 15 and 6. Each later call handles
     * one step and decrements it. Step 1 adds the finished scene and leaves step at 0, so another
     * call would build a fresh Scene.
     */
    public void advanceScript() {
        switch (sceneId) {
            case 1:
            case 4:
                switch (step) {
                    case 0 -> {
                        scene = new Scene();
                        scene.setVisible(false);
                        step = 10;
                        scene.setPhase(step);
                    }

                    case 1 -> {
                        add(scene);
                        step--;
                    }

                    case 9 -> {
                        scene.addSprite(2052, 2048, 0, 0, 0);
                        step--;
                    }

                    // Runs first after the reset: places the scene at layout position 0, shows it
                    // and adds its first sprite. j is fixed at 0.
                    case 10 -> {
                        int j = 0;
                        scene.setOffset(Layout.positionX[j], Layout.positionY[j]);
                        scene.setVisible(true);
                        scene.addSprite(6159 + j, 6144 + j, 0, 0, 0);
                        step--;
                    }

                    // Steps 8 down to 2 each add one animation at rect (1, step - 1) with an odd
                    // index. Step 8 uses rect 7 and index 13; step 2 uses rect 1 and index 1.
                    default -> {
                        bounds = scene.getRect(1, step - 1);
                        scene.addAnimation(2053, 2049, (step - 2) * 2 + 1, bounds[0], bounds[1]);
                        step--;
                    }
                }
                break;

            case 3:
            case 5:
            case 9:
                switch (step) {
                    case 0 -> {
                        scene = new Scene();
                        scene.setVisible(false);
                        step = 10;
                        scene.setPhase(step);
                    }

                    case 1 -> {
                        add(scene);
                        step--;
                    }

                    case 9 -> {
                        scene.addSprite(2052, 2048, 2, 0, 0);
                        step--;
                    }

                    case 10 -> {
                        int k = 0;
                        scene.setOffset(Layout.positionX[k], Layout.positionY[k]);
                        scene.setVisible(true);
                        scene.addSprite(6159 + k, 6144 + k, 0, 0, 0);
                        step--;
                    }

                    // Same pattern with even indices: step 8 gives 12 and step 2 gives 0.
                    default -> {
                        bounds = scene.getRect(1, step - 1);
                        scene.addAnimation(2053, 2049, (step - 2) * 2, bounds[0], bounds[1]);
                        step--;
                    }
                }
                break;

            case 13:
            case 7:
            case 8:
                switch (step) {
                    case 0 -> {
                        scene = new Scene();
                        scene.setVisible(false);
                        step = 10;
                        scene.setPhase(step);
                    }

                    case 1 -> {
                        add(scene);
                        step--;
                    }

                    // These steps only decrement, so these ids get animations only at steps 6, 5,
                    // 4 and 2, with indices 8, 6, 4 and 0.
                    case 3, 7, 8 -> step--;

                    case 9 -> {
                        scene.addSprite(2052, 2048, 2, 0, 0);
                        step--;
                    }

                    case 10 -> {
                        int k = 0;
                        scene.setOffset(Layout.positionX[k], Layout.positionY[k]);
                        scene.setVisible(true);
                        scene.addSprite(6159 + k, 6144 + k, 0, 0, 0);
                        step--;
                    }

                    default -> {
                        bounds = scene.getRect(1, step - 1);
                        scene.addAnimation(2053, 2049, (step - 2) * 2, bounds[0], bounds[1]);
                        step--;
                    }
                }
                break;

            case 14:
            case 15:
            case 6:
                switch (step) {
                    case 0 -> {
                        scene = new Scene();
                        scene.setVisible(false);
                        // Short sequence: step 3 shows the scene, 2 adds one sprite and 1 adds the
                        // scene; the phase is 2.
                        step = 3;
                        scene.setPhase(step - 1);
                    }

                    case 1 -> {
                        add(scene);
                        step--;
                    }

                    case 2 -> {
                        scene.addSprite(6164, 6149, 0, 0, 0);
                        step--;
                    }

                    case 3 -> {
                        int i = 0;
                        scene.setOffset(Layout.positionX[i], Layout.positionY[i]);
                        scene.setVisible(true);
                        scene.addSprite(6159 + i, 6144 + i, 0, 0, 0);
                        step--;
                    }
                }
                break;

            default:
                break;
        }
    }

    public void paint(Graphics g) {
    }

    /**
     * For ids 3 and 5 creates the four grids once; the null check keeps repeated calls from adding
     * duplicates to the container.
     */
    public void prepareItems() {
        itemIndex = 0;
        switch (sceneId) {
            case 3:
            case 5:
                if (menuItems == null) {
                    menuItems = new Grid[4];

                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = new Grid();
                        menuItems[i].setType(51);
                        add(menuItems[i]);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ids 3 and 5 only pick item ids here, which become a 240 by 320 ItemListScreen after the
     * switch. Ids 6, 7, 8, 13, 14 and 15 build their own layer. Id 4 and the default branch leave
     * screen untouched. Any non-null screen is then faded in and added as a layer.
     */
    public void buildScreen() {
        byte imageId = -1;
        int[] items = new int[0];
        var useItemList = false;
        switch (sceneId) {
            default -> {
                imageId = 0;
                useItemList = false;
            }

            case 4 -> {
            }

            case 3 -> {
                useItemList = true;
                // These ids are the choices read by handleMainMenuChoice, and their positions 0 to
                // 4 are the rows behind steps 16 to 56 there.
                items = new int[] { 2, 23, 72, 6, 7 };
            }

            case 5 -> {
                useItemList = true;
                // Positions 0 to 3 are the rows behind steps 16 to 46 in handleHelpChoice.
                items = new int[] { 48, 49, 50, 37 };
            }

            case 6 -> {
                imageId = 6;
                screen = new ListScreen();
                // Reads a rectangle from the scene built by advanceScript, so scene must already
                // exist for ids 6, 14 and 15.
                bounds = scene.getRect(1, 0);
                screen.showMessage((new StringBuffer("\nRegius v1.8.1\n")).append(level.getText(44)).toString(), bounds[0], bounds[1], bounds[2], bounds[3]);
                useItemList = false;
            }

            case 7 -> {
                imageId = 7;
                screen = new PromptPanel();
                screen.setStyle(1);
                screen.setPrompt(7, 0, 0);
                screen.setItemState(0, 1);
                screen.setAlignment(0);
                screen.setText(level.getText(25));
                // Button ids 35 and 34 are the choices handled by handleExitChoice for id 7,
                // handleSoundChoice for 8 and handleTutorialChoice for 13.
                var buttons = new int[] { 35, 34 };
                screen.setItemCount(buttons.length);
                screen.setItems(buttons);
                screen.layout();
            }

            case 8 -> {
                imageId = 9;
                screen = new PromptPanel();
                screen.setStyle(1);
                screen.setPrompt(23, 0, 0);
                screen.setItemState(0, 1);
                screen.setAlignment(0);
                screen.setText(level.getText(27));
                var buttons = new int[] { 35, 34 };
                screen.setItemCount(buttons.length);
                screen.setItems(buttons);
                screen.layout();
            }

            case 13 -> {
                imageId = 54;
                screen = new PromptPanel();
                screen.setStyle(1);
                screen.setPrompt(54, 0, 0);
                screen.setItemState(0, 1);
                screen.setAlignment(0);
                screen.setText(level.getText(53));
                var buttons = new int[] { 35, 34 };
                screen.setItemCount(buttons.length);
                screen.setItems(buttons);
                screen.layout();
            }

            case 14 -> {
                imageId = 5;
                screen = new ListScreen();
                screen.setStyle(1);
                bounds = scene.getRect(1, 0);
                screen.showMessage(level.getText(52), bounds[0], bounds[1], bounds[2], bounds[3]);
                // Centres the label in the gap between the rectangle's bottom and the screen
                // height of 320. A bottom of 240 gives 240 + (320 - 240) / 2 = 280.
                screen.addLabel(level.getText(45), bounds[0], bounds[1] + bounds[3] + (320 - (bounds[1] + bounds[3])) / 2, bounds[2]);
                screen.setItemState(0, 1);
                useItemList = false;
            }

            case 15 -> {
                // -1 means there is no entry to highlight. Otherwise the index is kept for the
                // blink and reset, so the next build does not blink it again.
                if (GameCore.instance.selection == -1) {
                    timerActive = false;
                } else {
                    timerActive = true;
                    selectedIndex = GameCore.instance.selection;
                    elapsedMs = 0;
                    GameCore.instance.selection = -1;
                }
                screen = new ListScreen();
                bounds = scene.getRect(1, 0);
                screen.setStyle(22);
                GameCore.instance.activateImage(0);
                // Each of the ten rows adds two items, the rank at i * 2 and the score at i * 2 +
                // 1, which the blink in updateScene relies on. Rows are a tenth of the height
                // apart, so a height of 200 puts them 20 pixels apart.
                for (int i = 0; i < 10; i++) {
                    screen.addItem((new StringBuffer("  ")).append(i + 1).toString(), bounds[0], bounds[1] + (bounds[3] * i) / 10);
                    // The score is right-aligned by subtracting its measured width from bounds[2].
                    screen.addItem((new StringBuffer(" ")).append(SaveData.highScores[i]).toString(), bounds[2] - GameCore.renderer.measureString((new StringBuffer(" ")).append(SaveData.highScores[i]).toString()), bounds[1] + (bounds[3] * i) / 10);
                    screen.setItemState(i * 2, 0);
                    screen.setItemState(i * 2 + 1, 0);
                }
                GameCore.instance.activateImage(1);
                screen.addText(level.getText(72), bounds[0], 0, bounds[2], bounds[1]);
                screen.addLabel(level.getText(45), bounds[0], bounds[1] + bounds[3] + (320 - (bounds[1] + bounds[3])) / 2, bounds[2]);
                // Items 20 and 21 are the title and label added after the twenty row items.
                screen.setItemState(20, 1);
                screen.setItemState(21, 1);
                useItemList = false;
            }
        }
        if (useItemList) {
            screen = new ItemListScreen();
            screen.setItemCount(items.length);
            screen.setBounds(0, 0, 240, 320);
            screen.setItems(items);
            screen.layout();
        }
        if (imageId == 10) {
            bounds = scene.getRect(5, 2);
            screen.setStyle(1);
            screen.addImage(imageId, bounds[0], bounds[1], bounds[2]);
            screen.setItemState(0, 1);
        }
        if (screen != null) {
            screen.setFadeTime(50);
            screen.setVisible(true);
            addLayer(screen);
        }
    }

    public void setSceneId(int i) {
        sceneId = i;
    }

    /**
     * Releases what the current screen holds before init, so the next screen starts with no old
     * grids, layers or overlays. Grid and overlay entries are nulled as they are released, so a
     * second call skips them.
     */
    public void releaseAndReinit() {
        if (scene != null) {
            scene.dispose();
        }
        if (screen != null) {
            screen.dispose();
        }
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i] != null) {
                    menuItems[i].dispose();
                    menuItems[i] = null;
                }
            }

        }
        menuItems = null;
        if (overlays != null) {
            for (int j = 0; j < overlays.length; j++) {
                if (overlays[j] != null) {
                    overlays[j].release();
                    overlays[j] = null;
                }
            }
        }
        init();
    }

    /**
     * Runs the base update first and nothing more while paused; ids without a case get only the
     * base update.
     */
    public void updateScene() {
        super.updateScene();
        if (paused) {
            return;
        }
        switch (sceneId) {
            case 1:
                updateSplash();
                break;

            case 2:
                runMenuSequence();
                break;

            case 3:
                handleMainMenuChoice();
                break;

            case 4:
                handleOptionsChoice();
                break;

            case 5:
                handleHelpChoice();
                break;

            case 7:
                handleExitChoice();
                break;

            case 8:
                handleSoundChoice();
                break;

            case 15:
                // blink the highlighted entry: hidden after 1s, shown again after 2s
                if (timerActive) {
                    // The texts are rebuilt from SaveData on each restore, and resetting elapsedMs
                    // makes the cycle repeat for as long as the screen stays.
                    elapsedMs += delta;
                    if (elapsedMs > 2000) {
                        screen.setItemText(selectedIndex * 2, (new StringBuffer("  ")).append(selectedIndex + 1).toString());
                        screen.setItemText(selectedIndex * 2 + 1, (new StringBuffer(" ")).append(SaveData.highScores[selectedIndex]).toString());
                        elapsedMs = 0;
                    } else if (elapsedMs > 1000) {
                        screen.setItemText(selectedIndex * 2, "");
                        screen.setItemText(selectedIndex * 2 + 1, "");
                    }
                }
                finishIfReady();
                break;

            case 6, 14:
                finishIfReady();
                break;

            case 13:
                handleTutorialChoice();
                break;

            case 9:
                handleLanguageChoice();
                break;
        }
    }

    /**
     * Leaves after 5000 of the inherited time or on a pointer release. It moves to id 2 at step 0
     * without releaseAndReinit, so runMenuSequence keeps the same scene.
     */
    private void updateSplash() {
        if (time >= 5000 || Device.pointer.released) {
            sceneId = 2;
            step = 0;
        }
    }

    /**
     * True while any grid is not clear and false when there are no grids; every entry must be
     * non-null.
     */
    private boolean anyItemBusy() {
        var busy = false;
        if (menuItems != null) {
            for (int i = 0; i < menuItems.length; i++) {
                if (!menuItems[i].isClear()) {
                    busy = true;
                }
            }

        }
        return busy;
    }

    /**
     * Step machine for id 2. Steps 0 to 10 play an opening animation, create the grids, show the
     * language list and wait for a choice. Steps 16 to 59 animate a chosen row in blocks of ten,
     * where step = 16 + 10 * row: 16 places the grids, 17 and 18 wait for them, and the block's
     * step ending in 9 switches screen.
     */
    private void runMenuSequence() {
        switch (step) {
            case 0 -> {
                scene.addAnimation(3079, 3074, 0, 0, 0);
                step++;
            }

            case 1 -> {
                // Waits for scene element 9 to reach state 1. It then moves elements 2 to 8 onto
                // rects 7 down to 1, so element 2 gets rect 7 and element 8 gets rect 1, and
                // lowers each state by one.
                if (scene.getState(9) == 1) {
                    scene.setState(1, 2);
                    for (int i = 2; i < 9; i++) {
                        bounds = scene.getRect(1, 7 - (i - 2));
                        scene.setPosition(i, bounds[0], bounds[1]);
                        scene.setState(i, scene.getState(i) - 1);
                    }
                    step++;
                }
            }

            case 2 -> {
                if (menuItems == null) {
                    menuItems = new Grid[4];
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i] = new Grid();
                        menuItems[i].setType(51);
                        add(menuItems[i]);
                    }
                }
                // Jumps over steps 3 to 6 straight to building the language list.
                step = 7;
            }

            case 7 -> {
                // The same ids that handleLanguageChoice maps to levels.
                int[] items = { 11, 14, 15, 16, 17 };
                if (screen != null) {
                    screen.dispose();
                }
                screen = new ItemListScreen();
                screen.setItemCount(items.length);
                screen.setBounds(0, 0, 240, 320);
                screen.setItems(items);
                screen.layout();
                screen.setFadeTime(50);
                screen.setVisible(true);
                addLayer(screen);
                commitLayers();
                refreshLayers();
                step++;
            }

            case 4, 8 -> {
                // Sets element 9 to state 2; the next step waits until it reports 3 before taking
                // input.
                scene.setState(9, 2);
                step++;
            }

            case 5, 9 -> {
                if (scene.getState(9) == 3) {
                    step++;
                }
            }

            case 6 -> handleMainMenuChoice();

            case 10 -> handleLanguageChoice();

            // Once no grid is busy, checks matches, calls removeEffect for each index from 14
            // below the effect count, plays sound 1 and moves on.
            case 12, 17, 27, 37, 47, 57 -> {
                if (!anyItemBusy()) {
                    for (int j = 0; j < menuItems.length; j++) {
                        menuItems[j].checkMatches();
                        for (int i1 = 14; i1 < menuItems[j].getEffectCount(); i1++) {
                            menuItems[j].removeEffect(i1);
                        }
                    }
                    GameCore.instance.playSound(1);
                    step++;
                }
            }

            case 13, 18, 28, 38, 48, 58 -> {
                // A second wait for the grids to settle before the block's final step.
                if (!anyItemBusy()) {
                    step++;
                }
            }

            // Steps 3 to 6 rebuild the main menu list, run the element 9 reveal and then take
            // input through handleMainMenuChoice.
            case 3 -> {
                int[] items = { 2, 23, 5, 6, 7 };
                if (screen != null) {
                    screen.dispose();
                }
                screen = new ItemListScreen();
                screen.setItemCount(items.length);
                screen.setBounds(0, 0, 240, 320);
                screen.setItems(items);
                screen.layout();
                screen.setFadeTime(50);
                screen.setVisible(true);
                addLayer(screen);
                commitLayers();
                refreshLayers();
                step++;
            }

            case 49 -> {
                setSceneId(6);
                releaseAndReinit();
            }

            // row = (step - 6) / 10 - 1, so 16 gives row 0 and 56 gives row 4. The grids sit at x
            // 60, 90, 120 and 150, one cell size below that row's y. menuItems must already exist.
            case 16, 26, 36, 46, 56 -> {
                for (int k = 0; k < menuItems.length; k++) {
                    menuItems[k].setOffset(30 * (k + 2), screen.getRowY(((step - 6) / 10) - 1) + menuItems[k].getCellSize());
                    menuItems[k].addCells(1, ((step - 6) / 10) - 1);
                }
                GameCore.instance.playSound(0);
                step++;
            }

            case 59 -> {
                setSceneId(7);
                releaseAndReinit();
            }

            // Each block's last step picks the next screen: 19 sets SaveData.choice to 0 and goes
            // to id 13, 29 to id 8, 39 to id 15, 49 to id 6 and 59 to id 7.
            case 19 -> {
                SaveData.choice = 0;
                setSceneId(13);
                releaseAndReinit();
            }

            case 29 -> {
                setSceneId(8);
                releaseAndReinit();
            }

            case 39 -> {
                setSceneId(15);
                releaseAndReinit();
            }

            case 11 -> {
                for (int l = 0; l < menuItems.length; l++) {
                    // Same placement as the row blocks, but the row is the position of lastChoice
                    // in the list.
                    menuItems[l].setOffset(30 * (l + 2), screen.getRowY(screen.getRowIndex(lastChoice)) + menuItems[l].getCellSize());
                    menuItems[l].addCells(1, screen.getRowIndex(lastChoice));
                }
                GameCore.instance.playSound(0);
                step++;
            }
            case 14 -> {
                // Loads the level id chosen in handleLanguageChoice. firstRun is cleared, so only
                // the first pass goes to id 8 and later passes go to id 3.
                GameCore.instance.setLevel(GameCore.currentLevelId);
                level = GameCore.currentLevel;
                GameCore.instance.activateImage(0);
                if (GameCore.firstRun) {
                    setSceneId(8);
                    GameCore.firstRun = false;
                } else {
                    setSceneId(3);
                }
                releaseAndReinit();
            }
        }
    }

    /**
     * 34 starts sounds and 35 releases them, and both return to id 3. Any other choice changes
     * nothing, so this repeats each tick until a button is chosen.
     */
    private void handleSoundChoice() {
        switch (screen.getChoice()) {
            case 34 -> {
                GameCore.instance.startSounds(1);
                setSceneId(3);
                releaseAndReinit();
            }

            case 35 -> {
                GameCore.instance.releaseSounds();
                setSceneId(3);
                releaseAndReinit();
            }
        }
    }

    /**
     * 34 sets SaveData.choice to 2 and pushes key 10; 35 pushes key 11. The screen itself does not
     * change here.
     */
    private void handleTutorialChoice() {
        switch (screen.getChoice()) {
            case 34 -> {
                SaveData.choice = 2;
                keys.push((short) 10);
            }

            case 35 -> keys.push((short) 11);
        }
    }

    /**
     * Scrolls on keys 14 and 17, then turns the chosen item into a row block of runMenuSequence by
     * its position in buildScreen's list. So 2 gives 16, 23 gives 26, 72 gives 36, 6 gives 46 and
     * 7 gives 56. Setting sceneId 2 without releaseAndReinit keeps the list and grids for the
     * animation.
     */
    private void handleMainMenuChoice() {
        if (keys.isPressed(14)) {
            screen.scrollUp();
        }
        if (keys.isPressed(17)) {
            screen.scrollDown();
        }
        switch (screen.getChoice()) {
            case 2 -> {
                step = 16;
                sceneId = 2;
            }

            case 6 -> {
                step = 46;
                sceneId = 2;
            }

            case 7 -> {
                step = 56;
                sceneId = 2;
            }

            case 23 -> {
                step = 26;
                sceneId = 2;
            }

            case 72 -> {
                step = 36;
                sceneId = 2;
            }
        }
    }

    /**
     * Scrolls on keys 15 and 16 rather than 14 and 17. Choices 10, 23 and 37 go to ids 9, 8 and 3.
     */
    private void handleOptionsChoice() {
        if (keys.isPressed(15)) {
            screen.scrollUp();
        }
        if (keys.isPressed(16)) {
            screen.scrollDown();
        }
        switch (screen.getChoice()) {
            case 10 -> {
                setSceneId(9);
                releaseAndReinit();
            }

            case 23 -> {
                setSceneId(8);
                releaseAndReinit();
            }

            case 37 -> {
                setSceneId(3);
                releaseAndReinit();
            }
        }
    }

    /**
     * Stores the choice in lastChoice on every call, even when nothing matches, and maps the five
     * list items to level ids. A match sets step 14, which runMenuSequence turns into loading that
     * level.
     */
    private void handleLanguageChoice() {
        var chosen = false;
        if (keys.isPressed(14)) {
            screen.scrollUp();
        }
        if (keys.isPressed(17)) {
            screen.scrollDown();
        }
        lastChoice = screen.getChoice();
        switch (lastChoice) {
            case 11:
                GameCore.currentLevelId = 20480;
                chosen = true;
                selectionMade = false;
                break;

            case 14:
                GameCore.currentLevelId = 20481;
                chosen = true;
                selectionMade = false;
                break;

            case 15:
                GameCore.currentLevelId = 20483;
                chosen = true;
                selectionMade = false;
                break;

            case 16:
                GameCore.currentLevelId = 20482;
                chosen = true;
                selectionMade = false;
                break;

            case 17:
                GameCore.currentLevelId = 20484;
                chosen = true;
                selectionMade = false;
                break;
        }
        if (chosen) {
            step = 14;
        }
    }

    /**
     * Runs the row blocks under id 5 itself. Step 0 waits for a choice whose list position becomes
     * the row, from 48 at row 0 to 37 at row 3. Steps 16 to 18 of each block then animate the
     * grids. Block ends 19, 29 and 39 set SaveData.choice and push key 10; 49 returns to id 3.
     */
    private void handleHelpChoice() {
        switch (step) {
            case 0 -> {
                if (keys.isPressed(14)) {
                    screen.scrollUp();
                }
                if (keys.isPressed(17)) {
                    screen.scrollDown();
                }
                switch (screen.getChoice()) {
                    case 48 -> step = 16;

                    case 49 -> step = 26;

                    case 50 -> step = 36;

                    case 37 -> step = 46;
                }
            }

            case 17, 27, 37, 47, 57 -> {
                if (!anyItemBusy()) {
                    for (int i = 0; i < menuItems.length; i++) {
                        menuItems[i].checkMatches();
                        for (int i1 = 14; i1 < menuItems[i].getEffectCount(); i1++) {
                            menuItems[i].removeEffect(i1);
                        }
                    }
                    GameCore.instance.playSound(1);
                    step++;
                }
            }

            case 49 -> {
                setSceneId(3);
                releaseAndReinit();
            }

            case 16, 26, 36, 46, 56 -> {
                for (int j = 0; j < menuItems.length; j++) {
                    menuItems[j].setOffset(30 * (j + 2), screen.getRowY(((step - 6) / 10) - 1) + menuItems[j].getCellSize());
                    menuItems[j].addCells(1, ((step - 6) / 10) - 1);
                }
                GameCore.instance.playSound(0);
                step++;
            }

            case 18, 28, 38, 48, 58 -> {
                if (!anyItemBusy()) {
                    step++;
                }
            }

            case 19 -> {
                SaveData.choice = 1;
                keys.push((short) 10);
            }

            case 29 -> {
                SaveData.choice = 10;
                keys.push((short) 10);
            }

            case 39 -> {
                SaveData.choice = 11;
                keys.push((short) 10);
            }
        }
    }

    /**
     * On a pointer release, ids 6 and 15 go back to id 3 and any other caller, which is only id
     * 14, goes to id 5; everything is then released.
     */
    private void finishIfReady() {
        if (Device.pointer.released) {
            switch (sceneId) {
                default -> setSceneId(5);

                case 6, 15 -> setSceneId(3);
            }
            releaseAndReinit();
        }
    }

    /**
     * 34 calls Overlay.exit(3); 35 returns to id 3.
     */
    private void handleExitChoice() {
        switch (screen.getChoice()) {
            case 34 -> Overlay.exit(3);

            case 35 -> {
                setSceneId(3);
                releaseAndReinit();
            }
        }
    }
}
