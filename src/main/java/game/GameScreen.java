/*
 * Runs the game's screen state machine on top of GameCanvas. Each integer state gets its setup in
 * onCreate, its cleanup in onLeave, its per-tick work in onTick, its key handling in onInput and
 * its drawing in paintState. Transitions go either straight through setState or through
 * changeState, which records the real target in pendingState and first enters loading state 6,
 * whose tick builds resources and then moves on. The level itself is the static LevelEngine in
 * stage, built by loadAndEnter and dropped when the player leaves for the main menu or restarts.
 * Progress lives in two record stores, a full save written by saveGame and read by loadGame, and a
 * one-byte highest-level store. A transient messageBox is painted over every state, and the save
 * path blocks the calling thread by pumping repaints until that box finishes.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * State numbers as this class uses them: 0 start, 50 first image, 1 logo, 51 splash with key
 * prompt, 2 main menu, 3 play, 4 exit confirm, 5 and 19 restart confirm, 6 loading, 7 level list,
 * 8 sound toggle, 9 version text, 10 options, 11 route animation, 12 load menu, 13 overwrite
 * confirm, 14 pause, 15 level target, 16 and 17 campaign text, 18 quit confirm, 20 and 21 text
 * pages, 22 unit guide, 23 more-games prompt.
 */
public final class GameScreen extends GameCanvas {
    public static boolean debugFlag = false;
    /**
     * Becomes true in checkCheat when cheat mode is on and key 8 is pressed; this class only ever
     * sets it.
     */
    public static boolean cheatTriggered = false;
    /**
     * Flipped by trackCheatKeys each time the full key sequence is confirmed, and checked by
     * checkCheat on every key.
     */
    public static boolean cheatEnabled = false;
    /**
     * cheatIndex counts how many keys of the three-slot cheatCode buffer are filled; a null buffer
     * means no sequence is in progress.
     */
    private static int cheatIndex = 0;
    private static int[] cheatCode = null;
    /**
     * The state the options screen (10) was opened from, either 2 or 14; Back from options returns
     * to it, and enterOptions shows a third entry only when it is 14.
     */
    private int savedState;
    /**
     * Set by onLeave to the state being left, so Back handlers in states 15, 20 and 21,
     * handleSound and the campaign slide know where the player came from.
     */
    private int previousState;
    /**
     * Target of the loading screen: changeState stores it, and the state-6 tick passes it to
     * loadAndEnter, which enters it once loading is done.
     */
    private int pendingState;
    /**
     * Set by pause() while playing; the next play tick turns it into the pause menu instead of
     * updating the level.
     */
    private boolean pauseRequested;
    /**
     * Global tick counter, incremented once per onTick. It drives the splash prompt blink, which
     * shows for two of every four ticks, and the sound-toggle sprite refresh every 20 ticks.
     */
    public static int tick;
    /**
     * Static so other classes can reach the running level through getStage; null outside play
     * until loadAndEnter builds a new one.
     */
    private static LevelEngine stage;
    protected MenuPanel menu;
    protected DialogBox campaignDialog;
    /**
     * Route animation for state 11, created fresh by enterPlaySequence each time that state is
     * entered.
     */
    private RoutePlayer sequence;
    /**
     * Incremented by every paintLoading call; loadAndEnter leaves the loading screen only once
     * this divided by ceil(loadTarget / 100) exceeds 100.
     */
    private int loadProgress;
    /**
     * Overlay drawn last by paintState. Boxes with style 0 remove themselves once done; others
     * stay until clearMessage runs.
     */
    private TextBox messageBox;
    /**
     * True when the route animation is part of moving on through the levels. It then warps to the
     * city and continues to the next level or campaign screen. When false, the animation moves to
     * the city and then loads the level.
     */
    private boolean introMode;
    /**
     * True when play started from the load menu, false from the level list. When false, goToLevel
     * skips campaign and route screens and saveGame writes nothing.
     */
    protected boolean saveMode;
    /**
     * Cleared by onCreate on every state entry and set again only for states 3, 14 and 6, so
     * canProceed reports true just in those states.
     */
    protected boolean loaded;
    /**
     * Two loading-screen images, index 1 drawn at the center and index 0 to its left; loaded once
     * and dropped when leaving state 6.
     */
    private Image[] loadingImages;
    private Image campaignImageEven;
    private Image campaignImageOdd;
    /**
     * One flag per SpriteBank frame-table entry, sized by initUnlocks; unlock and lock keep it in
     * step with the bank's used and released sprites.
     */
    public static boolean[] unlocked;
    /**
     * Built lazily on first entry to state 22 and dropped by goToLevel.
     */
    private MenuScreen unitGuide;
    /**
     * Full-screen image for states 50, 1 and 51, centered by paintCenteredImage and freed by
     * clearSplash.
     */
    private Image image = null;
    /**
     * Ticks spent in the logo or first-image state. A key press sets it to 100 so the next tick
     * passes the greater-than-10 check at once.
     */
    private int frameCount;
    /**
     * Horizontal offset of the campaign image slide, advanced 4 pixels per paint; a negative value
     * marks the slide as finished.
     */
    private int scrollOffset = 0;

    /**
     * Reports loaded, which is true only after entering play, pause or loading.
     */
    public final boolean canProceed() {
        return loaded;
    }

    public final void renderScene(Graphics g) {
        paintState(g);
    }

    /**
     * Clears the screen to black, then draws the current state; most menu states only render the
     * MenuPanel built for them in onCreate. paintMessage runs last for every state so the overlay
     * sits on top.
     */
    private void paintState(Graphics g) {
        g.setFont(super.font);
        g.setColor(0);
        g.fillRect(0, 0, super.width, super.height);
        switch (super.state) {
            case 1: {
                paintCenteredImage(g, 0xFFFFFF);
                break;
            }
            case 2: {
            	g.setColor(0xFFFFFF);
            	g.fillRect(0, 0, super.width, super.height);
                menu.render(g);
                break;
            }
            case 3: {
                g.setColor(0);
                g.fillRect(0, 0, super.width, super.height);
                stage.paint(g);
                break;
            }
            case 5: {
                menu.render(g);
                break;
            }
            case 6: {
                paintLoading(g);
                break;
            }
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 13:
            case 18:
            case 20:
            case 21: {
                menu.render(g);
                break;
            }
            case 11: {
                paintSequence(g);
                break;
            }
            case 12: {
                menu.render(g);
                break;
            }
            case 14: {
                menu.render(g);
                break;
            }
            case 15: {
                g.setColor(0);
                g.fillRect(0, 0, super.width, super.height);
                stage.paint(g);
                menu.render(g);
                break;
            }
            case 16: {
                paintCampaign(g, true);
                break;
            }
            case 17: {
                paintCampaign(g, false);
                break;
            }
            case 19: {
                menu.render(g);
                break;
            }
            case 22: {
                menu.render(g);
                // The unit guide is clipped to the band below the top frame sprite, as tall as the
                // menu's content area, so its list does not cover the frame.
                g.setClip(0, MenuPanel.sprites[0].height, super.width, menu.getContentHeight());
                unitGuide.render(g);
                break;
            }
            case 23: {
                menu.render(g);
                break;
            }
            case 50: {
                paintCenteredImage(g, 0);
                break;
            }
            case 51: {
                paintCenteredImage(g, 0);
                // blinking prompt on the splash screen
                if (tick % 4 < 2) {
                    g.setColor(0xFFFFFF);
                    // Prompt text is centered horizontally, with its bottom 10 pixels above the
                    // screen's bottom edge.
                    BitmapFont.drawText(g, GameData.labels[GameData.TEXT_PRESS_KEY], super.width >> 1, super.height - 10, Graphics.HCENTER | Graphics.BOTTOM, -1);
                }
                break;
            }
            default:
                break;
        }
        paintMessage(g);
    }

    /**
     * Advances the tick counter and marks a repaint before any state work, so every tick redraws.
     * Start-up runs 0 to 50 to 1, then through loading to 51; a key on 51 opens the sound toggle,
     * and leaving that from 51 lands on the main menu.
     */
    public final void onTick() {
        tick++;
        super.repaintNeeded = true;
        super.onTick();
        switch (super.currentState) {
            case 1: {
                tickLogo();
                break;
            }
            case 50: {
                tickIntro();
                break;
            }
            case 51: {
                break;
            }
            case 2: {
                break;
            }
            case 0: {
                // State 0 does nothing but hand over to the first image on its first tick.
                setState(50);
                break;
            }
            case 4:
            case 7: {
                break;
            }
            case 8: {
                // Every 20 ticks the selected sound sprite's scroll is restarted so its animation
                // keeps running.
                if (tick % 20 == 0) {
                    if (menu.getSelected() == 0) {
                        MenuPanel.sprites[28].setScroll(-1);
                    } else {
                        MenuPanel.sprites[29].setScroll(-1);
                    }
                }
                break;
            }
            case 11: {
                updateSequence();
                break;
            }
            case 6: {
                // Loading runs synchronously inside this tick; loadAndEnter only returns after
                // switching to pendingState.
                loadAndEnter(pendingState);
                break;
            }
            case 3: {
                // The pause menu is opened here on the tick instead of inside pause(), and keys
                // are cleared so the key that caused it does not act on the menu.
                if (pauseRequested) {
                    setState(14);
                    clearKeys();
                    pauseRequested = false;
                } else {
                    stage.update();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * checkCheat runs before the state switch, so the cheat key is seen in every state.
     */
    public final void onInput() {
        checkCheat();
        super.repaintNeeded = true;
        switch (super.currentState) {
            case 0: {
                break;
            }
            case 1:
            case 50: {
                // On the logo and first image, any key cuts the wait short by pushing frameCount
                // over the tick threshold.
                if (hasPendingInput()) {
                    frameCount = 100;
                }
                break;
            }
            case 51: {
                if (hasPendingInput()) {
                    setState(8);
                }
                break;
            }
            case 2: {
                handleMainMenu();
                break;
            }
            case 3: {
                stage.handleInput();
                break;
            }
            case 4: {
                handleExitConfirm();
                break;
            }
            case 5: {
                // consumeAction returns item indices plus Integer.MIN_VALUE and Integer.MAX_VALUE;
                // this code treats MAX_VALUE as going back. Here MIN_VALUE or 0 restarts,
                // reloading the save or resetting, dropping the old stage and loading a fresh one.
                // 1 or MAX_VALUE frees the level and returns to the main menu.
                switch (menu.consumeAction()) {
                    case Integer.MIN_VALUE:
                    case 0:
                        loadSaveOrReset();
                        stage = null;
                        System.gc();
                        changeState(6, 3);
                        break;
                    case 1:
                    case Integer.MAX_VALUE:
                        LevelEngine.releaseResources();
                        stage = null;
                        setState(2);
                        break;
                }
                break;
            }
            case 7: {
                int action = menu.consumeAction();
                if (action == Integer.MAX_VALUE) {
                    clearKeys();
                    setState(2);
                    break;
                }
                // With no recorded progress the list shows only a message, so nothing but Back is
                // handled; an action of -1 is ignored too.
                if (LevelEngine.highestLevel <= 0) break;
                if (action == -1) break;
                // In level-list mode saveMode is false, so this resets saved data rather than
                // reading the store.
                loadSaveOrReset();
                clearKeys();
                goToLevel(action);
                break;
            }
            case 8: {
                handleSound();
                break;
            }
            case 9: {
                int action = menu.consumeAction();
                if (action == Integer.MAX_VALUE) {
                    setState(2);
                }
                // Key presses on the version and options screens also feed the cheat sequence.
                trackCheatKeys();
                break;
            }
            case 10: {
                int action = menu.consumeAction();
                if (action == 0) {
                    setState(20);
                } else if (action == 1) {
                    setState(21);
                } else if (action == 2) {
                    setState(22);
                } else if (action == Integer.MAX_VALUE) {
                    // Back from options returns to wherever options was opened from, recorded in
                    // savedState.
                    setState(this.savedState);
                }
                trackCheatKeys();
                break;
            }
            case 11: {
                // Skipping the route animation is allowed only after the panel's slide-in has
                // finished.
                if (!menu.ready) break;
                sequence.checkSkip();
                break;
            }
            case 12: {
                handleContinue();
                break;
            }
            case 13: {
                // MIN_VALUE confirms overwriting: the save is wiped and play starts at level 0.
                // MAX_VALUE returns to the load menu.
                switch (menu.consumeAction()) {
                    case Integer.MIN_VALUE: {
                        newGame();
                        goToLevel(0);
                        break;
                    }
                    case Integer.MAX_VALUE: {
                        setState(12);
                        break;
                    }
                }
                break;
            }
            case 14: {
                int action = menu.consumeAction();
                // Action numbers follow the pause menu's item order built in enterPauseMenu:
                // resume, restart, target, sound, options, quit.
                switch (action) {
                    case 0:
                    case Integer.MAX_VALUE: {
                        setState(3);
                        break;
                    }
                    case 1: {
                        setState(19);
                        break;
                    }
                    case 2: {
                        setState(15);
                        break;
                    }
                    case 3: {
                        setState(8);
                        break;
                    }
                    case 4: {
                        // Recording 14 here makes enterOptions add the third entry and makes Back
                        // from options return to the pause menu.
                        savedState = super.currentState;
                        setState(10);
                        break;
                    }
                    case 5: {
                        setState(18);
                    }
                }
                break;
            }
            case 15: {
                int action = menu.consumeAction();
                switch (action) {
                    case Integer.MAX_VALUE: {
                        // The target screen is only opened from the pause menu, so previousState
                        // brings the player back there.
                        setState(previousState);
                        break;
                    }
                }
                break;
            }
            case 16: {
            	// When the opening campaign text finishes, the route animation is played in normal
            	// mode before the level loads.
            	if (campaignDialog.update()) {
                    introMode = false;
                    changeState(6, 11);
                }
                break;
            }
            case 17: {
                if (campaignDialog.update()) {
                    // At level index 60 the save store is deleted and the main menu shown;
                    // otherwise goToLevel continues with the next index.
                    if (LevelEngine.levelIndex == 60) {
                        deleteSave();
                        setState(2);
                    } else {
                        goToLevel(LevelEngine.levelIndex + 1);
                    }
                }
                break;
            }
            case 18: {
                int action = menu.consumeAction();
                switch (action) {
                    case Integer.MIN_VALUE: {
                        // Quitting frees the level's resources and drops the stage before the menu
                        // is built.
                        LevelEngine.releaseResources();
                        stage = null;
                        setState(2);
                        break;
                    }
                    case Integer.MAX_VALUE: {
                        setState(14);
                        break;
                    }
                }
                break;
            }
            case 19: {
                switch (menu.consumeAction()) {
                    case Integer.MIN_VALUE: {
                        loadSaveOrReset();
                        stage = null;
                        System.gc();
                        changeState(6, 3);
                        break;
                    }
                    case Integer.MAX_VALUE: {
                        setState(14);
                        break;
                    }
                }
                break;
            }
            case 20:
            case 21: {
                int action = menu.consumeAction();
                if (action == Integer.MAX_VALUE) {
                    setState(previousState);
                }
                break;
            }
            case 22: {
                int action = menu.consumeAction();
                if (action == Integer.MAX_VALUE) {
                    setState(10);
                    break;
                }
                // Keys other than Back go to the unit guide's own navigation.
                unitGuide.handleEvent();
                break;
            }
            case 23: {
                switch (menu.consumeAction()) {
                    case Integer.MIN_VALUE: {
                        // Confirming releases both sounds and asks the platform to open the portal
                        // page, then calls stop(). A failed request is only printed.
                        if (super.isSoundOn()) {
                            super.releaseSound(1);
                            super.releaseSound(5);
                        }
                        try {
							GameCanvas.getWorld().getMidlet().platformRequest("http://www.mobile-portal.example/gameslink/sg.htm");
						} catch (ConnectionNotFoundException e) {
							e.printStackTrace();
						}
                        stop();
                        break;
                    }
                    case Integer.MAX_VALUE: {
                        setState(2);
                        break;
                    }
                }
            }
            default:
                break;
        }
    }

    /**
     * Each entry resets loaded and the 100 ms frame time, then builds the state's panel or
     * resources. Sound is stopped at the end unless keepsSound allows it to continue.
     */
    public final void onCreate() {
        this.loaded = false;
        super.frameTime = 100L;
        switch (super.currentState) {
            case 1: {
                showLogo();
                break;
            }
            case 50: {
                frameCount = 0;
                image = loadImage("/disney.png");
                break;
            }
            case 51: {
                frameCount = 0;
                image = loadImage("/Splash.png");
                break;
            }
            case 2: {
                enterMainMenu();
                break;
            }
            case 3: {
                this.loaded = true;
                // Level music loads and loops only when sound is on and the stage reports itself
                // interactive; play uses raw keys instead of game actions.
                if (super.isSoundOn() && stage.isInteractive()) {
                    super.loadSound(1);
                    super.loopSound(1);
                }
                super.useGameActions = false;
                break;
            }
            case 4: {
                enterExitConfirm();
                break;
            }
            case 5: {
                // Two sprite items carry the restart-confirm content, so the label array only
                // holds nulls.
                menu = new MenuPanel(0, 0, super.width, super.height, new String[2],
                        new MenuItem[]{MenuPanel.sprites[124], MenuPanel.sprites[118]}, null);
                menu.setArrows(17, -1, 18);
                break;
            }
            case 7: {
                enterLevelList();
                break;
            }
            case 8: {
                enterSoundToggle();
                break;
            }
            case 9: {
                String message = buildVersionString();
                menu = new MenuPanel(0, 0, super.width, super.height, message);
                menu.setArrows(-1, -1, 18);
                break;
            }
            case 10: {
                enterOptions();
                break;
            }
            case 11: {
                enterPlaySequence();
                break;
            }
            case 12: {
                enterLoadMenu();
                break;
            }
            case 13: {
                showMessage(GameData.labels[GameData.TEXT_OVERWRITE_SAVE]);
                break;
            }
            case 14: {
                this.loaded = true;
                enterPauseMenu();
                break;
            }
            case 15: {
                enterTargetScreen();
                break;
            }
            case 16: {
                enterCampaign(true);
                break;
            }
            case 17: {
                enterCampaign(false);
                break;
            }
            case 18: {
                showMessage(GameData.labels[GameData.TEXT_QUIT_TO_MENU]);
                break;
            }
            case 19: {
                showMessage(GameData.labels[GameData.TEXT_RESTART_LEVEL]);
                break;
            }
            case 20: {
                String message = GameData.labels[GameData.TEXT_PAGE_HELP];
                menu = new MenuPanel(0, 0, super.width, super.height, message);
                menu.setArrows(-1, -1, 18);
                break;
            }
            case 21: {
                String message = GameData.labels[GameData.TEXT_PAGE_ABOUT];
                menu = new MenuPanel(0, 0, super.width, super.height, message);
                menu.setArrows(-1, -1, 18);
                break;
            }
            case 22: {
                // The guide is built once, then reset to its start on every visit.
                if (this.unitGuide == null) {
                    initUnitGuide();
                }
                unitGuide.reset();
                // Empty-text panel that supplies only the frame and Back arrow around the unit
                // guide drawn in paintState.
                menu = new MenuPanel(9, 0, 0, super.width, super.height, "");
                menu.setArrows(-1, -1, 18);
                break;
            }
            case 23: {
                break;
            }
            case 6: {
                // The loading screen runs at 50 ms so the progress arc animates faster than the
                // usual 100 ms.
                super.frameTime = 50L;
                beginLoading();
                this.loaded = true;
                break;
            }
            default:
                break;
        }
        if (!keepsSound()) {
            super.stopSound();
        }
    }

    public final void onLeave() {
        // Must happen before the cleanup below, since several handlers read previousState to
        // decide where Back leads.
        this.previousState = super.currentState;
        switch (super.currentState) {
            case 0: {
                break;
            }
            case 1:
            case 51: {
                // Leaving the logo or splash frees the image and also turns sound off through
                // setSoundEnabled(false).
                clearSplash();
                break;
            }
            case 50: {
                break;
            }
            case 2: {
                break;
            }
            case 3: {
                if (!super.isSoundOn()) break;
                super.releaseSound(1);
                break;
            }
            case 16:
            case 17: {
                // Both campaign images are dropped and a collection requested, since they are only
                // needed on states 16 and 17.
                campaignImageEven = null;
                campaignImageOdd = null;
                System.gc();
                break;
            }
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13: {
                // Plain menu states drop their panel on exit; the next state's onCreate builds its
                // own.
                menu = null;
                break;
            }
            case 5: {
                break;
            }
            case 6: {
                this.loadingImages = null;
                break;
            }
            default:
                break;
        }
    }

    private final void showLogo() {
        frameCount = 0;
        image = loadImage("/logo.png");
    }

    /**
     * Returns null when the image cannot be read, after printing the path; callers use the result
     * as is.
     */
    private static Image loadImage(String path) {
        Image ret = null;
        try {
            ret = Image.createImage(path);
        } catch (IOException e) {
            System.out.println("Load Image erro:" + path);
        }
        return ret;
    }

    /**
     * Resets the tick count and frees the splash image for collection before leaving.
     */
    private final void clearSplash() {
        frameCount = 0;
        image = null;
        System.gc();
        super.setSoundEnabled(false);
    }

    /**
     * Runs each tick in state 1: after 11 ticks, or one tick after a key press, the splash is
     * reached through the loading screen.
     */
    private final void tickLogo() {
        frameCount++;
        if (frameCount > 10) {
            changeState(6, 51);
        }
    }

    /**
     * Fills the screen with the given color and centers image on both axes.
     */
    private final void paintCenteredImage(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, super.width, super.height);
        g.drawImage(image, super.width >> 1, super.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static final LevelEngine getStage() {
        return GameScreen.stage;
    }

    /**
     * Builds the seven-entry main menu; handleMainMenu maps the chosen index to the next state.
     * Menu music loops when sound is on.
     */
    private final void enterMainMenu() {
        super.useGameActions = true;
        // Two entries share the play label and two the info label; the sprites tell them apart,
        // and handleMainMenu routes each index differently.
        String[] labels = {GameData.labels[GameData.TEXT_MENU_PLAY], GameData.labels[GameData.TEXT_MENU_PLAY], GameData.labels[GameData.TEXT_MENU_SOUND], GameData.labels[GameData.TEXT_MENU_OPTIONS], GameData.labels[GameData.TEXT_MENU_MORE_GAMES], GameData.labels[GameData.TEXT_MENU_INFO], GameData.labels[GameData.TEXT_MENU_INFO]};
        MenuItem[] items = {MenuPanel.sprites[107], MenuPanel.sprites[121], MenuPanel.sprites[108], MenuPanel.sprites[109], MenuPanel.sprites[140], MenuPanel.sprites[110], MenuPanel.sprites[120]};
        this.menu = new MenuPanel(0, 0, super.width, super.height, labels, items, null);
        menu.setArrows(17, -1, -1);
        if (super.isSoundOn()) {
            super.loopSound(5);
        }
    }

    private final void enterOptions() {
        MenuItem[] items;
        if (this.savedState == 14) {
            // The third options entry is offered only when this screen was opened from the
            // pause menu.
            items = new MenuItem[]{MenuPanel.sprites[125], MenuPanel.sprites[126], MenuPanel.sprites[127]};
        } else {
            items = new MenuItem[]{MenuPanel.sprites[125], MenuPanel.sprites[126]};
        }
        // Labels stay null because the sprites carry the option content.
        String[] labels = new String[items.length];
        menu = new MenuPanel(0, 0, super.width, super.height, labels, items, null);
        menu.setArrows(17, -1, 18);
    }

    /**
     * Reads the highest reached level first. With progress, a level list of that many entries is
     * shown. Otherwise a message panel with only a Back arrow appears.
     */
    private final void enterLevelList() {
        loadMaxLevel();
        if (LevelEngine.highestLevel > 0) {
            menu = new MenuPanel(0, 0, super.width, super.height, -1, LevelEngine.highestLevel);
            menu.setArrows(17, -1, 18);
        } else {
            String message = GameData.labels[GameData.TEXT_NO_PROGRESS];
            menu = new MenuPanel(9, 0, 0, super.width, super.height, message);
            menu.setArrows(-1, -1, 18);
        }
    }

    private final void enterExitConfirm() {
        menu = new MenuPanel(9, 0, 0, super.width, super.height, GameData.labels[GameData.TEXT_EXIT_CONFIRM]);
        menu.setArrows(17, -1, 18);
    }

    /**
     * loadGame both checks for a valid save and loads it into LevelEngine. With a save the menu
     * offers continue and new game, otherwise only new game; handleContinue relies on that item
     * count.
     */
    private final void enterLoadMenu() {
        MenuItem[] items;
        if (loadGame()) {
            items = new MenuItem[]{MenuPanel.sprites[111], MenuPanel.sprites[112]};
        } else {
            items = new MenuItem[]{MenuPanel.sprites[112]};
        }
        String[] labels = new String[items.length];
        menu = new MenuPanel(0, 0, super.width, super.height, labels, items, null);
        menu.setArrows(17, -1, 18);
    }

    /**
     * Message panel with both confirm and back arrows, used by the yes/no states 13, 18 and 19.
     */
    private final void showMessage(String message) {
        menu = new MenuPanel(9, 0, 0, super.width, super.height, message);
        menu.setArrows(17, -1, 18);
    }

    private final void enterSoundToggle() {
        String[] items = {GameData.labels[GameData.TEXT_SOUND], GameData.labels[GameData.TEXT_SOUND]};
        MenuItem[] spriteItems = {MenuPanel.sprites[28], MenuPanel.sprites[29]};
        menu = new MenuPanel(0, 0, super.width, super.height, items, spriteItems, null);
        menu.setArrows(17, -1, 18);
        // Item 0 means sound on and item 1 off, as handleSound reads them, so the current setting
        // is preselected.
        if (super.isSoundOn()) {
            menu.setSelected(0);
        } else {
            menu.setSelected(1);
        }
    }

    private final void enterPlaySequence() {
        menu = new MenuPanel(9, 0, 0, super.width, super.height, "");
        menu.startSlide();
        sequence = new RoutePlayer();
        // The route target is the city after the current chapter; normal mode animates the move,
        // while intro mode jumps straight there.
        if (!introMode) {
            sequence.moveTo(sequence.cities[LevelEngine.chapterIndex + 1]);
        } else {
            sequence.warpTo(sequence.cities[LevelEngine.chapterIndex + 1]);
        }
    }

    /**
     * Draws the panel frame and chapter title, then the world map and route inside a clipped,
     * translated area. Translation and clip are restored to the full screen at the end so later
     * drawing is unaffected.
     */
    private final void paintSequence(Graphics g) {
        int panelHeight = menu.drawFrame(g);
        int yPos = MenuPanel.getTopPadding();
        int hintX = super.width - (MenuPanel.sprites[41].width >> 1);
        MenuPanel.drawSprite(g, MenuPanel.sprites[41], hintX, yPos, 0);
        MenuItem.drawCentered(g, 91, GameData.chapterNames[LevelEngine.worldIndex][LevelEngine.chapterIndex], hintX, yPos);
        // The clip leaves 15 pixels at each side plus half of sideOffset, starting 35 pixels down;
        // the map origin is shifted to match.
        g.setClip((15 + (GameCanvas.sideOffset / 2)), 35, GameCanvas.getWorld().width - 30 - GameCanvas.sideOffset, panelHeight - 12);
        g.translate(GameCanvas.sideOffset / 2, 36);
        int travel = 0;
        // points[3] of the target city's path entry is its vertical position on the map. For
        // example, with points[3] 200 and panelHeight 180, travel is -(200 + 36 - 180) = -56.
        int[] points = MenuPanel.pathPoints[LevelEngine.worldIndex][sequence.cities[LevelEngine.chapterIndex + 1].index - 1];
        // scroll the map up so the target point stays inside the panel
        if (points[3] + 36 > panelHeight) {
            travel = -(points[3] + 36 - panelHeight);
            g.translate(0, travel);
        }
        MenuPanel.drawSprite(g, MenuPanel.sprites[37 + LevelEngine.worldIndex], 0, 0, 0);
        sequence.paint(g);
        // Subtracting the current translation undoes both translate calls at once, whatever travel
        // was.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, GameCanvas.getWorld().width, GameCanvas.getWorld().height);
    }

    /**
     * Acts only once the panel has slid in and sequence.step reports the route finished.
     */
    private final void updateSequence() {
        if (menu.ready && sequence.step()) {
            if (introMode) {
                // Intro mode continues with the next level unless the next index is a multiple of
                // 20 or the level is 60, which show the closing campaign text. For example, level
                // 5 goes to level 6, and level 19 goes to state 17.
                if ((LevelEngine.levelIndex + 1) % 20 != 0 && LevelEngine.levelIndex != 60) {
                    goToLevel(LevelEngine.levelIndex + 1);
                } else {
                    setState(17);
                }
            } else {
                changeState(6, 3);
            }
        }
    }

    public static final MenuPanel createDialogMenu(String msg, int startKey, int endKey) {
        int dialogWidth = GameCanvas.getWorld().width >> 1;
        // The height also uses the width, so the dialog is a square with side half the screen
        // width. Since >> binds looser than -, the position is (screen - side) / 2; a 240-wide
        // screen gives side 120 at x 60.
        int dialogHeight = GameCanvas.getWorld().width >> 1;
        int dialogX = GameCanvas.getWorld().width - dialogWidth >> 1;
        int dialogY = GameCanvas.getWorld().height - dialogHeight >> 1;
        MenuPanel dialog = new MenuPanel(8, dialogX, dialogY, dialogWidth, dialogHeight, "");
        dialog.setArrows(startKey, -1, endKey);
        dialog.footerButton = new TextBox(msg, dialogX, dialogY, dialogWidth, dialogHeight);
        dialog.footerButton.setAutoClose(false, 3);
        dialog.footerButton.startScroll((byte) 1);
        return dialog;
    }

    /**
     * The notice is the text width plus 10 pixels wide, two lines tall and a quarter down the
     * screen. Its box width is capped at the screen width.
     */
    protected final void showNotice(String message) {
        int msgWidth = BitmapFont.textWidth(message) + 10;
        int msgHeight = super.lineHeight << 1;
        int msgX = super.width - msgWidth >> 1;
        int msgY = super.height >> 2;
        int boxWidth = Math.min(super.width, msgWidth);
        this.messageBox = new TextBox(message, msgX, msgY, boxWidth, msgHeight);
        this.messageBox.startScroll((byte) -1);
    }

    /**
     * Centers an image box of the given size; auto close is switched on for it.
     */
    protected final void showImageBox(MenuItem item, int boxWidth, int boxHeight, byte direction) {
        int imgX = super.width - boxWidth >> 1;
        int imgY = super.height - boxHeight >> 1;
        this.messageBox = new TextBox(item, imgX, imgY, boxWidth, boxHeight);
        this.messageBox.startScroll(direction);
        this.messageBox.setAutoClose(true, 10);
    }

    /**
     * Centers a two-line box on centerY. Auto close is off and the style is set to direction, so a
     * nonzero direction keeps the box until waitMessage or clearMessage removes it.
     */
    private void showTimedMessage(String message, int centerY, byte direction) {
        int msgWidth = BitmapFont.textWidth(message) + 10;
        int msgHeight = super.lineHeight << 1;
        int msgX = super.width - msgWidth >> 1;
        int boxWidth = Math.min(super.width, msgWidth);
        this.messageBox = new TextBox(message, msgX, centerY - (msgHeight >> 1), boxWidth, msgHeight);
        this.messageBox.startScroll((byte) -1);
        this.messageBox.setAutoClose(false, 10);
        this.messageBox.setStyle(direction);
    }

    /**
     * Dropping the box stops the overlay; a collection is requested right away.
     */
    private final void clearMessage() {
        this.messageBox = null;
        System.gc();
    }

    private final void paintMessage(Graphics g) {
        if (this.messageBox != null) {
            this.messageBox.paint(g);
            // Only style-0 boxes remove themselves once done; other styles stay on screen until
            // cleared elsewhere.
            if (this.messageBox.isDone() && this.messageBox.getStyle() == 0) {
                clearMessage();
            }
        }
    }

    /**
     * True when no overlay is showing.
     */
    protected final boolean isMessageClear() {
        return this.messageBox == null;
    }

    /**
     * Builds the six-entry pause menu in the order onInput's state-14 case expects and stops any
     * playing sound. An exception is only printed.
     */
    private final void enterPauseMenu() {
        try {
            String[] lines = {GameData.labels[GameData.TEXT_PAUSE_RESUME], GameData.labels[GameData.TEXT_PAUSE_RESTART], GameData.labels[GameData.TEXT_PAUSE_TARGET], GameData.labels[GameData.TEXT_PAUSE_SOUND], GameData.labels[GameData.TEXT_MENU_OPTIONS], GameData.labels[GameData.TEXT_PAUSE_QUIT]};
            MenuItem[] sprites = {MenuPanel.sprites[115], MenuPanel.sprites[116], MenuPanel.sprites[117], MenuPanel.sprites[108], MenuPanel.sprites[109], MenuPanel.sprites[118]};
            menu = new MenuPanel(0, 0, super.width, super.height, lines, sprites, null);
            menu.setArrows(17, -1, 18);
            if (super.isSoundOn()) {
                super.stopSound();
            }
        } catch (Exception e) {
            System.out.println("To pause : " + e.toString());
        }
    }

    private final void enterTargetScreen() {
        String text;
        try {
            text = getStage().levelMessages[2];
        } catch (Exception e) {
            // Any failure reading the target text falls back to a fixed built-in string, so the
            // screen still opens.
            text = "\u672a\u77e5\u76ee\u6807";
            e.printStackTrace();
            System.out.println("Erro : enterTarget()");
        }
        menu = new MenuPanel(9, 0, 0, super.width, super.height, text);
        menu.setArrows(-1, -1, 18);
        // The title is the level label, the one-based level number and the target label; level
        // index 4 shows 5.
        String chapter = GameData.labels[GameData.TEXT_LEVEL] + " " + (LevelEngine.levelIndex + 1) + " " + GameData.labels[GameData.TEXT_PAUSE_TARGET];
        menu.setTitle(chapter);
    }

    /**
     * Runs inside the loading state's tick and blocks until done. Play (3) rebuilds the stage in
     * three load steps. The route (11) unlocks sprite 23. Any other target unlocks everything
     * tryUnlockAll allows. Afterwards it pumps frames until the loading arc completes, then enters
     * nextState.
     */
    private final void loadAndEnter(int nextState) {
        if (nextState == 3) {
            stage = null;
            System.gc();
            stage = new LevelEngine();
            System.gc();
            // The two `startLoading` calls bracket the level's load steps. A frame is pumped
            // between steps so the loading screen keeps animating.
            SpriteBank.getInstance().startLoading();
            stage.loadStage(0);
            pumpFrame();
            SpriteBank.getInstance().startLoading();
            stage.loadStage(1);
            pumpFrame();
            stage.loadStage(2);
            // Once the stage has loaded, every id in GameData.lowIds is marked for the level.
            LevelEngine.markAll(GameData.lowIds);
        } else if (nextState == 11) {
            SpriteBank.getInstance().startLoading();
            unlock(23);
            SpriteBank.getInstance().reloadSprites();
        } else {
            SpriteBank.getInstance().startLoading();
            tryUnlockAll();
            SpriteBank.getInstance().reloadSprites();
        }
        // Strings load lazily on the first load that finds them missing, and label widths are
        // measured right after.
        if (GameData.labels == null) {
            GameData.loadStrings();
            MenuItem.measureLabels();
        }
        // keep drawing the loading screen until the progress counter passes 100%
        int tilesNeeded = MenuPanel.divideCeil(SpriteBank.getInstance().loadTarget, 100);
        while (true) {
            // Each pumped frame paints once and so raises loadProgress by one. With loadTarget
            // 250, ceil(250 / 100) is 3, so the loop ends after 303 paints.
            if (this.loadProgress / tilesNeeded > 100) {
                setState(nextState);
                return;
            }
            pumpFrame();
        }
    }

    /**
     * repaint followed by serviceRepaints paints synchronously on this thread, then a 10 ms sleep
     * spaces the frames.
     */
    private void pumpFrame() {
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the progress counter and releases menu music before loading the menu sprites and
     * loading images.
     */
    private final void beginLoading() {
        this.loadProgress = 0;
        if (super.isSoundOn()) {
            super.releaseSound(5);
        }
        MenuPanel.loadSprites();
        loadLoadingImages();
    }

    private void loadLoadingImages() {
        // The two loading images are loaded once and kept until state 6 is left.
        if (this.loadingImages == null) {
            this.loadingImages = new Image[2];
            this.loadingImages[0] = loadImage("/loading.png");
            this.loadingImages[1] = loadImage("/loading2.png");
        }
        // The top and bottom band tiles are built once, while resource 1 is marked; sprite 1 is
        // released again afterwards.
        if (null == MenuPanel.topTile) {
            LevelEngine.markResource(1);
            MenuPanel.buildTopTile();
            MenuPanel.buildBottomTile();
            SpriteBank.getInstance().releaseSprite(1);
        }
    }

    private final void paintLoading(Graphics g) {
        // Each paint advances progress, which is what loadAndEnter waits on.
        this.loadProgress++;
        g.setColor(27, 80, 0);
        g.fillRect(0, 0, super.width, super.height);
        MenuPanel.drawTopBand(g);
        MenuPanel.drawBottomBand(g);
        g.drawImage(this.loadingImages[1], (super.width >> 1) + 10, super.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        g.setColor(0x2EC32);
        int tilesNeeded = MenuPanel.divideCeil(SpriteBank.getInstance().loadTarget, 100);
        int percent = this.loadProgress / tilesNeeded;
        // The arc sweep shrinks as progress grows, capped at 100 percent; at 25 percent it spans
        // 360 * 75 / 100 = 270 degrees. The 34-pixel circle sits 10 pixels right of center.
        g.fillArc((super.width - 34 >> 1) + 10, super.height - 34 >> 1, 34, 34, 90, 360 * (100 - (percent > 100 ? 100 : percent)) / 100);
        g.setClip(0, 0, super.width, super.height);
        g.drawImage(this.loadingImages[0], (super.width >> 1) - 99 + 10, (super.height >> 1) - 7, Graphics.VCENTER | Graphics.LEFT);
    }

    /**
     * Releases the route sprite 23 and any earlier campaign images before loading new ones. For
     * world 1 the first part loads images 2 and 1, where image 1 is only used for the slide; the
     * second part loads image 3. The text box fills the space below the image.
     */
    private final void enterCampaign(boolean firstPart) {
        GameScreen.lock(23);
        campaignImageEven = null;
        campaignImageOdd = null;
        System.gc();
        int imageHeight;
        if (firstPart) {
        	campaignImageEven = loadImage("/campaign" + (LevelEngine.worldIndex * 2) + ".png");
            // World 0 has no earlier image, so campaignImageOdd stays null for it.
            if (LevelEngine.worldIndex * 2 - 1>= 0) {
            	campaignImageOdd = loadImage("/campaign" + (LevelEngine.worldIndex * 2 - 1) + ".png");
            }
            imageHeight = campaignImageEven.getHeight();
        } else {
        	campaignImageOdd = loadImage("/campaign" + (LevelEngine.worldIndex * 2 +1 ) + ".png");
            imageHeight = campaignImageOdd.getHeight();
        }
        int hintY = imageHeight + MenuPanel.getTopPadding();
        int hintHeight = super.height - hintY - MenuPanel.getBottomPadding();
        String[] lines = GameData.campaignTexts[LevelEngine.worldIndex];
        campaignDialog = new DialogBox(firstPart ? lines[0] : lines[1], 1, 0, hintY, super.width, hintHeight);
        campaignDialog.startPanelScroll((byte)-2);
        scrollOffset = 0;
    }

    private final void paintCampaign(Graphics g, boolean firstPart) {
        MenuPanel.drawBackground(g);
        // The slide runs only on the first part when arriving from the closing text, and only
        // while scrollOffset is not negative; the text is not drawn during it.
        if (firstPart && previousState == 17 && scrollOffset >= 0) {
            int imageHeight = campaignImageEven.getHeight();
            int imageWidth = campaignImageEven.getWidth();
            int imageY = MenuPanel.getTopPadding() + (imageHeight >> 1);
            int imageX = (super.width >> 1)  - scrollOffset;
            g.drawImage(campaignImageOdd, imageX, imageY, Graphics.HCENTER| Graphics.VCENTER);
            imageX += imageWidth;
            g.drawImage(campaignImageEven, imageX, imageY, Graphics.HCENTER| Graphics.VCENTER);
            // Once the new image reaches the center, scrollOffset becomes -100 + 4 = -96, ending
            // the slide. With a 240-wide screen and 200-wide image this happens at offset 200,
            // after 50 paints.
            if (imageX <= super.width >> 1) {
                scrollOffset = - 100;
            }
            scrollOffset += 4;
        } else {
            int imageCenterX = super.width >> 1;
            if (firstPart) {
                int imageY = MenuPanel.getTopPadding() + (campaignImageEven.getHeight() >> 1);
                g.drawImage(campaignImageEven, imageCenterX, imageY, Graphics.HCENTER | Graphics.VCENTER);
            } else {
                int imageY = MenuPanel.getTopPadding() + (campaignImageOdd.getHeight() >> 1);
                g.drawImage(campaignImageOdd, imageCenterX, imageY, Graphics.HCENTER | Graphics.VCENTER);
            }
            campaignDialog.paint(g);
        }
    }

    /**
     * Sets the level and derives world and chapter from it. Without saveMode it goes straight to
     * loading and play. In save mode, levels 0, 20 and 40 open with the campaign text. Levels in
     * the world's break list first play the route animation.
     */
    protected final void goToLevel(int level) {
        unitGuide = null;
        // Stored as a byte, so the level must fit in the byte range.
        LevelEngine.levelIndex = (byte)level;
        setWorldFromLevel(level);
        if (!saveMode) {
            changeState(6, 3);
            return;
        }
        if (LevelEngine.levelIndex % 20 == 0 && LevelEngine.levelIndex < 60) {
            setState(16);
            return;
        }
        boolean found = false;
        if (LevelEngine.levelIndex != 0) {
            for (int i = 0; i < GameData.breakLists[LevelEngine.worldIndex].length; i++) {
                if (GameData.breakLists[LevelEngine.worldIndex][i] != LevelEngine.levelIndex) continue;
                found = true;
                break;
            }
        } else {
            found = true;
        }
        // Route animation in normal mode; the level loads after it ends.
        if (found) {
            introMode = false;
            changeState(6, 11);
            return;
        }
        changeState(6, 3);
    }

    /**
     * Goes through the loading state nextState with targetState remembered in pendingState. The
     * only exception is the route animation when sprite 23 is already unlocked, which is entered
     * directly because there is nothing to load.
     */
    private final void changeState(int nextState, int targetState) {
        pendingState = targetState;
        if (targetState == 11 && nextState == 6 && unlocked[23]) {
            setState(targetState);
            return;
        }
        setState(nextState);
    }

    /**
     * The level is clamped to 59 so that level 60 still maps to the last world. `worldIndex`
     * becomes the first breakpoint greater than the level, and `chapterIndex` the first entry of
     * that world's break list greater than the level. If no entry is greater, the previous value
     * is kept.
     */
    private static void setWorldFromLevel(int level) {
        if (level >= 60) {
            level = 59;
        }
        // For example, with breakpoints {20, 40, 60}, level 25 skips 20 and stops at 40, giving
        // world 1.
        for (int i = 0; i < GameData.breakpoints.length; i++) {
            if (level >= GameData.breakpoints[i]) continue;
            LevelEngine.worldIndex = (byte)i;
            break;
        }
        for (int i = 0; i < GameData.breakLists[LevelEngine.worldIndex].length; i++) {
            if (level >= GameData.breakLists[LevelEngine.worldIndex][i]) continue;
            LevelEngine.chapterIndex = (byte)i;
            return;
        }
    }

    /**
     * Runs when the level's opening text closes, so the key that closed it does not act on the
     * level.
     */
    protected final void startLevel() {
        clearKeys();
    }

    /**
     * Plays the route animation in intro mode, which then moves on to the next level or the
     * campaign screen.
     */
    protected final void startIntro() {
        introMode = true;
        changeState(6, 11);
    }

    /**
     * Clears level progress and the full save store; the separate highest-level store is left
     * unchanged.
     */
    private void newGame() {
        LevelEngine.resetSavedData();
        LevelEngine.levelIndex = 0;
        LevelEngine.skillPoints = 0;
        deleteSave();
    }

    /**
     * Save mode restores the stored progress, while level-list mode starts from reset values.
     */
    private void loadSaveOrReset() {
        if (saveMode) {
            loadGame();
        } else {
            LevelEngine.resetSavedData();
        }
    }

    /**
     * -1 marks each key slot as empty, which hasPendingInput and trackCheatKeys treat as no key.
     */
    protected final void clearKeys() {
        super.pressedKey = -1;
        super.releasedKey = -1;
        super.heldKey = -1;
    }

    /**
     * A missing store counts as already deleted; other store errors are only printed.
     */
    private static void deleteSave() {
        try {
            RecordStore.deleteRecordStore("3kingdoms");
        }
        catch (RecordStoreNotFoundException e) {
            // nothing saved yet
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * In save mode, shows the saving message until its box reports done, then rebuilds the store
     * from scratch. Records are written in the order loadGame reads them by id. The highest-level
     * store is then updated and the message closed.
     */
    protected final void saveGame(byte level) {
        if (!saveMode) {
            return;
        }
        showMessageAndWait(GameData.labels[GameData.TEXT_SAVING]);
        // Deleting first means the new store's record ids start again at 1, which loadGame depends
        // on.
        deleteSave();
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("3kingdoms", true);
            // Header record: byte 0 is the level and byte 1 is `skillPoints`. `loadGame`
            // accepts a one-byte header and then leaves `skillPoints` unchanged.
            rms.addRecord(new byte[] {level, LevelEngine.skillPoints},0, 2);
            // Each special unit gets two records, its counters then its learned ids, each led by a
            // flag byte. Counters {3, 0, 5} become {1, 3, 0, 5}, and a null entry becomes {0}.
            int count = LevelEngine.specialUnitIds.length;
            for (int i = 0; i < count; ++i) {
                byte[] unitData = (byte[]) LevelEngine.savedCounters[i];
                byte[] buffer;
                if (unitData == null) {
                    buffer = new byte[] {0};
                } else {
                    buffer = new byte[unitData.length + 1];
                    buffer[0] = 1;
                    System.arraycopy(unitData, 0, buffer, 1, unitData.length);
                }
                rms.addRecord(buffer, 0, buffer.length);
                Vector runtimeData = (Vector)LevelEngine.savedLearnedIds[i];
                if (runtimeData == null) {
                    buffer = new byte[] {0};
                } else {
                    buffer = new byte[runtimeData.size() + 1];
                    buffer[0] = 1;
                    for (int j = 0; j < runtimeData.size(); ++j) {
                        // Learned ids are kept as strings in the Vector and stored as one byte
                        // each.
                        buffer[j + 1] = (byte)Integer.parseInt((String)runtimeData.elementAt(j));
                    }
                }
                rms.addRecord(buffer, 0, buffer.length);
            }
            // The four seen-flag arrays follow as one byte per flag, 1 for true and 0 for false.
            byte[] seenUnitBytes = toBytes(MenuScreen.seenUnits);
            rms.addRecord(seenUnitBytes, 0, seenUnitBytes.length);
            byte[] seenKindBytes = toBytes(MenuScreen.seenKinds);
            rms.addRecord(seenKindBytes, 0, seenKindBytes.length);
            byte[] seenDecorationBytes = toBytes(MenuScreen.seenDecorations);
            rms.addRecord(seenDecorationBytes, 0, seenDecorationBytes.length);
            byte[] seenSlotBytes = toBytes(MenuScreen.seenSlots);
            rms.addRecord(seenSlotBytes, 0, seenSlotBytes.length);
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
        // Runs even if writing failed, so the highest level can be recorded without a full save.
        saveMaxLevel(level);
        waitMessage();
    }

    /**
     * Resets saved data first, then reads the store only if its record count matches the expected
     * layout. Returns true only after every record was read; a missing store or any failure
     * returns false.
     */
    private final boolean loadGame() {
        LevelEngine.resetSavedData();
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("3kingdoms", false);
            int count = LevelEngine.specialUnitIds.length;
            // The store must hold exactly one header record, two records per special unit and four
            // flag records. With 5 units that is 1 + 10 + 4 = 15. Any other count is reported and
            // the method falls through to the final `return false` without reading anything,
            // leaving the values `resetSaved` set.
            if (rms.getNumRecords()!=( 4 + count * 2 + 1) ) { // header, two records per unit and four flag records
                System.out.println("load rms failed");
            } else {
                // Record 1 is the header; byte 0 becomes the current level.
                byte[] infoBuf = rms.getRecord(1);
                LevelEngine.levelIndex = infoBuf[0];
                if (infoBuf.length > 1) {
                    LevelEngine.skillPoints = infoBuf[1];
                }
                for (int i = 0; i < count; ++i) {
                    infoBuf = rms.getRecord(2 + i * 2);
                    // A flag byte of 0 gives the unit a zero-filled counter array sized to
                    // GameData.rowFlags; otherwise the remaining bytes are copied.
                    if (infoBuf[0] == 0) {
                        LevelEngine.savedCounters[i] = new byte[GameData.rowFlags.length];
                    } else {
                        byte[] unitData = new byte[infoBuf.length - 1];
                        for (int j = 1; j < infoBuf.length; ++j) {
                            unitData[j - 1] = infoBuf[j];
                        }
                        LevelEngine.savedCounters[i] = unitData;
                    }
                    infoBuf = rms.getRecord(3 + i * 2);
                    // Learned ids come back as strings in a new Vector, mirroring how saveGame
                    // parsed them.
                    if (infoBuf[0] == 0) {
                        LevelEngine.savedLearnedIds[i] = new Vector();
                    } else {
                        Vector runtimeData = new Vector();
                        for (int j = 1; j < infoBuf.length; ++j) {
                            runtimeData.addElement(infoBuf[j] + "");
                        }
                        LevelEngine.savedLearnedIds[i] = runtimeData;
                    }
                }
                // The flag records follow the unit pairs; with 5 units they are records 12 to 15.
                int idx = 2 + count * 2;
                infoBuf = rms.getRecord(idx++);
                boolean[] flags = toBooleans(infoBuf);
                // Stored flags are ORed into the current ones, so anything already seen stays
                // seen; the result has the shorter array's length.
                MenuScreen.seenUnits = orFlags(MenuScreen.seenUnits, flags);
                infoBuf = rms.getRecord(idx++);
                flags = toBooleans(infoBuf);
                MenuScreen.seenKinds = orFlags(MenuScreen.seenKinds, flags);
                infoBuf = rms.getRecord(idx++);
                flags = toBooleans(infoBuf);
                MenuScreen.seenDecorations = orFlags(MenuScreen.seenDecorations, flags);
                infoBuf = rms.getRecord(idx++);
                flags = toBooleans(infoBuf);
                MenuScreen.seenSlots = orFlags(MenuScreen.seenSlots, flags);
                return true;
            }
        }
        catch (RecordStoreNotFoundException e) {
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
        return false;
    }

    /**
     * Keeps the largest level seen: an existing record is overwritten only when the new level is
     * greater, and an empty store gets its first record.
     */
    private void saveMaxLevel(byte level) {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("3kingdoms_level", true);
            if (rms.getNumRecords() > 0) {
                byte[] buf = rms.getRecord(1);
                if (buf[0] < level) {
                    buf = new byte[1];
                    buf[0] = level;
                    rms.setRecord(1, buf, 0, 1);
                }
            } else {
                rms.addRecord(new byte[]{
                    level
                }, 0, 1);
            }
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        }
        catch (RecordStoreException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * A missing store or an empty store both mean no progress, so `highestLevel` becomes 0. The
     * Continue screen then shows the no-progress message.
     */
    private final void loadMaxLevel() {
        RecordStore rms = null;
        try {
            rms = RecordStore.openRecordStore("3kingdoms_level", false);
            if (rms.getNumRecords() > 0) {
                byte[] buffer = rms.getRecord(1);
                LevelEngine.highestLevel = buffer[0];
            } else {
                LevelEngine.highestLevel = 0;
            }
        }
        catch (RecordStoreFullException e) {
            e.printStackTrace();
        }
        catch (RecordStoreNotFoundException e) {
            LevelEngine.highestLevel = 0;
        }
        catch (RecordStoreException e) {
            // Any other store error leaves highestLevel at its earlier value.
            e.printStackTrace();
        }
        finally {
            try {
                if (rms != null) {
                    rms.closeRecordStore();
                }
            }
            catch (Exception e) {}
        }
    }

    /**
     * Encodes each flag as one byte, 1 for true and 0 for false.
     */
    private static final byte[] toBytes(boolean[] source) {
        byte[] dest = new byte[source.length];
        for (int i = 0; i < source.length; ++i) {
            if (source[i]) {
                dest[i] = 1;
                continue;
            }
            dest[i] = 0;
        }
        return dest;
    }

    /**
     * Only a byte of exactly 1 decodes as true; any other value is false.
     */
    private static final boolean[] toBooleans(byte[] source) {
        boolean[] dest = new boolean[source.length];
        for (int i = 0; i < source.length; ++i) {
            if (source[i] == 1) {
                dest[i] = true;
                continue;
            }
            dest[i] = false;
        }
        return dest;
    }

    /**
     * Element-wise OR over the common length; for arrays of lengths 5 and 3 the result has 3
     * entries.
     */
    private static final boolean[] orFlags(boolean[] a, boolean[] b) {
        int limit;
        boolean[] dest = new boolean[limit = a.length > b.length ? b.length : a.length];
        for (int i = 0; i < limit; ++i) {
            if (!a[i] && !b[i]) {
                dest[i] = false;
                continue;
            }
            dest[i] = true;
        }
        return dest;
    }

    /**
     * Tries every frame-table entry; tryUnlockStage decides which may be unlocked.
     */
    private final void tryUnlockAll() {
        int spriteCount = SpriteBank.getInstance().getFrameTable().length;
        for (int i = 0; i < spriteCount; ++i) {
            tryUnlockStage(i);
        }
    }

    /**
     * Unlocks an id unless it belongs to lowIds, any row of unitSpriteIds, pairIds or highIds, or
     * is 23, 31 or 1. Those are left to the level or route loading paths.
     */
    private static void tryUnlockStage( int stageId) {
        if (LevelEngine.contains(GameData.lowIds, stageId)) {
            return;
        }
        for (int j = GameData.unitSpriteIds.length - 1; j >= 0; --j) {
            if (LevelEngine.contains(GameData.unitSpriteIds[j], stageId)) {
                return;
            }
        }
        if (LevelEngine.contains(GameData.pairIds, stageId)) {
            return;
        }
        if (LevelEngine.contains(GameData.highIds, stageId)) {
            return;
        }
        int[] specialStages = {23, 31};
        if (LevelEngine.contains(specialStages, stageId)) {
            return;
        }
        if (stageId == 1) {
            return;
        }
        GameScreen.unlock(stageId);
    }

    private final void handleMainMenu() {
        int action = menu.consumeAction();
        switch (action) {
            case 4:
            {
            	// The prompt panel is built here because onCreate does nothing for state 23, so
            	// this panel is the one shown.
            	menu = new MenuPanel(9, 0, 0, super.width, super.height, "For more brand new living mobile games,visit your operator's portal!would you like to check it out now?");
            	menu.setArrows(17, -1, 18);
            	setState(23);
            	return;
            }
            case 5:
            {
            	// Indices 5 and 6 shift down by one so the second switch maps 5 to the version
            	// screen (9) and 6 to exit confirm (4).
            	action--;
            	break;
            }
            case 6:
            {
            	action--;
            	break;
            }
        }
        // Each item index has a second code 100 higher, accepted as the same choice.
        switch (action) {
            case 0:
            case 100: {
                // `saveMode` selects save mode (load menu) or the level list
                // (state 7). `goToLevel` and `saveGame` both branch on it.
                saveMode = true;
                setState(12);
                break;
            }
            case 1:
            case 101: {
                saveMode = false;
                setState(7);
                break;
            }
            case 2:
            case 102: {
                setState(8);
                break;
            }
            case 3:
            case 103: {
                savedState = super.currentState;
                setState(10);
                break;
            }
            case 4:
            case 104: {
                setState(9);
                break;
            }
            case 5:
            case 105: {
                setState(4);
                break;
            }
        }
    }

    /**
     * Loads the sprite bank and sizes unlocked to its frame table; unlock and lock check ids
     * against the same length.
     */
    private static void initUnlocks() {
        SpriteBank.getInstance().load();
        GameScreen.unlocked = new boolean[SpriteBank.getInstance().getFrameTable().length];
    }

    private final void handleContinue() {
        int action = menu.consumeAction();
        switch (action) {
            case 0: {
                // With only one item, index 0 is new game; otherwise it is continue, and loadGame
                // has already set levelIndex from the save.
                if (menu.getItemCount() <= 1) {
                    handleNewGame();
                    break;
                }
                goToLevel(LevelEngine.levelIndex);
                break;
            }
            case 1: {
                handleNewGame();
                break;
            }
            case Integer.MAX_VALUE : {
                setState(2);
                break;
            }
        }
    }

    /**
     * A valid save asks before being overwritten. Without one a new game starts at level 0.
     */
    private final void handleNewGame() {
        if (loadGame()) {
            setState(13);
        } else {
            newGame();
            goToLevel(0);
        }
    }

    /**
     * MIN_VALUE releases both sounds and stops. MAX_VALUE returns to the main menu.
     */
    private final void handleExitConfirm() {
        switch (menu.consumeAction()) {
            case Integer.MIN_VALUE: {
                if (super.isSoundOn()) {
                    super.releaseSound(1);
                    super.releaseSound(5);
                }
                stop();
                break;
            }
            case Integer.MAX_VALUE: {
                setState(2);
                break;
            }
        }
    }

    private final void handleSound() {
        int action = menu.consumeAction();
        // Action -1 applies the highlighted choice. Item 0 turns sound on and plays a
        // confirmation, sound 4 when opened from pause and 5 otherwise; item 1 turns it off. The
        // chosen sprite's animation restarts.
        if (action == -1) {
            if (menu.getSelected() == 0) {
                super.setSoundEnabled(true);
                if (previousState != 14) {
                    super.playSound(5);
                } else {
                    super.playSound(4);
                }
            } else {
                super.setSoundEnabled(false);
            }
            if (menu.getSelected() == 0) {
                MenuPanel.sprites[28].setScroll(-1);
            } else {
                MenuPanel.sprites[29].setScroll(-1);
            }
            return;
        }
        // Leaving after the splash goes to the main menu; otherwise back to the state that opened
        // the toggle.
        if (previousState == 51) {
            setState(2);
        } else {
            setState(previousState);
        }
    }

    /**
     * Fire is key code 7 or 15.
     */
    public final boolean isFirePressed() {
        return super.pressedKey == 7 || super.pressedKey == 15;
    }

    /**
     * Stops sound and, during play, asks the next tick to open the pause menu; keys are cleared so
     * nothing acts in between.
     */
    public final void pause() {
        super.stopSound();
        if (super.currentState == 3) {
            pauseRequested = true;
        }
        clearKeys();
    }

    /**
     * Blocks the caller, repainting every 20 ms until the box reports done. The box is style 1, so
     * it stays up afterwards until waitMessage clears it.
     */
    private final void showMessageAndWait(String message) {
        showTimedMessage(message, super.height >> 1, (byte) 1);
        while (!messageBox.isDone()) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(20L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns auto close on and repaints until the box is done, then removes it. Returns at once
     * when no box is showing.
     */
    private final void waitMessage() {
        if (this.messageBox == null) {
            return;
        }
        this.messageBox.setAutoClose(true, 1);
        while (this.messageBox != null) {
            repaint();
            serviceRepaints();
            if (this.messageBox.isDone()) {
                clearMessage();
                return;
            }
            try {
                Thread.sleep(20L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ids at or beyond the frame-table length are ignored; otherwise the flag is set and the
     * sprite marked as used.
     */
    public static final void unlock(int id) {
        if (id < SpriteBank.getInstance().getFrameTable().length) {
            unlocked[id] = true;
            SpriteBank.getInstance().markUsed(id);
        }
    }

    /**
     * Clears the flag and releases the sprite, with the same bound check as unlock.
     */
    public static final void lock(int id) {
        if (id < SpriteBank.getInstance().getFrameTable().length) {
            unlocked[id] = false;
            SpriteBank.getInstance().releaseSprite(id);
        }
    }

    /**
     * After 11 ticks on the first image, the sprite bank and unlock table are set up before the
     * logo state starts.
     */
    private final void tickIntro() {
        frameCount++;
        if (frameCount > 10) {
            initUnlocks();
            setState(1);
        }
    }

    /**
     * Key 1 drops any overlay and opens the pause menu, clearing keys so the press does not act
     * there.
     */
    protected final void onEscape() {
        if (super.pressedKey == 1) {
            clearMessage();
            setState(14);
            clearKeys();
        }
    }

    /**
     * With cheat mode on, key 8 in any state sets cheatTriggered.
     */
    private final void checkCheat() {
        if (cheatEnabled && super.pressedKey == 8) {
            cheatTriggered = true;
        }
    }

    private boolean keepsSound() {
        // Entering campaign, loading, route or pause stops the current sound; any other state
        // keeps it playing.
        return super.currentState != 16 && super.currentState != 17 && super.currentState != 6 && super.currentState != 11 && super.currentState != 14;
    }

    /**
     * Only positive key codes count; cleared keys are -1.
     */
    private boolean hasPendingInput() {
        return super.pressedKey > 0;
    }

    /**
     * Each '*' in the version template becomes the version string, or the built-in default when
     * none is set; "v*" with version 2.1 gives "v2.1".
     */
    private final String buildVersionString() {
        String raw = GameData.labels[GameData.TEXT_VERSION];
        String rev = super.version != null ? super.version : "1.0.0";
        StringBuffer sb = new StringBuffer();
        // '*' in the template is replaced by the version
        for (int i = 0; i < raw.length(); ++i) {
            char c;
            if ((c = raw.charAt(i)) == '*') {
                sb.append(rev);
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private final void trackCheatKeys() {
        int[] temp;
        if (super.pressedKey == -1) {
            return;
        }
        // key 10 starts a three-key sequence, key 19 confirms it
        if (super.pressedKey == 10) {
            cheatIndex = 0;
            cheatCode = new int[3];
        } else if (cheatCode != null) {
            // After key 10, the next three keys fill the buffer; pressing 10 again at any point
            // starts over.
            if (cheatIndex < cheatCode.length) {
                cheatCode[cheatIndex] = super.pressedKey;
                ++cheatIndex;
            } else if (super.pressedKey == 19) {
                temp = new int[]{11, 13, 17};
                if (cheatCode[0] == temp[0] && cheatCode[1] == temp[1] && cheatCode[2] == temp[2]) {
                    cheatEnabled = !cheatEnabled;
                    if (cheatEnabled) {
                        showNotice("Cheat : ON");
                    } else {
                        showNotice("Cheat : OFF");
                    }
                } else {
                    cheatCode = null;
                }
            } else {
                cheatCode = null;
            }
        }
        // Every key handled here is consumed, including the last key of the sequence.
        clearKeys();
    }

    /**
     * The guide area starts 18 pixels from the left and 36 from the top, is 36 pixels narrower
     * than the screen, and uses the panel's inner height; refresh fills it before first use.
     */
    protected final void initUnitGuide() {
        this.unitGuide = new MenuScreen(18, 36, super.width - 36, MenuPanel.innerHeight);
        this.unitGuide.refresh();
    }
}
