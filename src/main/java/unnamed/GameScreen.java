package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Main game screen. It builds the scene layers, the columns and the HUD, runs the board phases
 * (move, match, cycle advance, frame change) and the tap-drag-drop input, and plays the
 * scripted tutorial and demo stages.
 */

public class GameScreen extends BaseScreen {

	/**
	 * Phases are 0 start, 1 input, 2 matching, 3 growing, 4 overflow, 5 transition, 6 frame change
	 * and 7 scripted stage, and each runs its own subStep sequence.
	 */
	public int phase = 0;
	public int subStep = 0;

	/**
	 * This is static, so the setting is shared by every instance. Stage 6 clears it when the
	 * tutorial hands over to play.
	 */
	public static boolean demoMode; //should we play the demo?
	private int stage;	//if a demo, what are we showing off?

	private ListScreen menu;  
	private Scene popup;
	private Grid[] columns; // On-screen columns

	private int score = 0; // Score for the current game
	private int cycle; // How many cycles the player got through
	private int cycleTicks; // Progress toward the next cycle
	private int frameIndex;

	private int selectedColumn; // Column cursor is currently in
	/**
	 * dragFrom is -1 when no drag has started. dragOffset counts the cells lifted or previewed,
	 * and dragDepth is the top type read from the source.
	 */
	private int dragFrom, targetColumn, dragDepth, dragOffset;

	private int dropRate, stepLevel; //how often pieces fall, and how big the 'fall steps' are
	public boolean useAltCursor; //read the press position instead of the current one

	/**
	 * There are six moves per turn in normal play, and 0 sends the turn to matching.
	 */
	private int movesLeft; //how many moves the player has to play

	public int savedPhase;	//phase and step to restore when leaving the pause menu
	public int savedSubStep;

	/**
	 * This is -1 until the current game's score enters the table.
	 */
	private int scoreRank; 	//where in the high score order our score goes, if at all

	private boolean paused;
	private boolean bonusWon;
	/**
	 * The timed script steps compare this against 500, in delta units.
	 */
	private int stepTimer; //time spent on the current scripted step

	/* resource id pairs of the frame sprites, one pair per frame */
	private int[] frameAnimIds = {6165, 6164, 6167, 6166, 6168, 6169, 6170, 6171, 6172, 6173};
	/**
	 * Both arrays are indexed by frameIndex, so they must stay the same length. Phase 6 wraps the
	 * index with frameAnimIds.length.
	 */
	private int[] frameImageIds = {6150, 6149, 6152, 6151, 6153, 6154, 6155, 6156, 6157, 6158};

	private ListScreen hud;
	/**
	 * This is a shared scratch buffer that most methods overwrite, including updateSelection and
	 * paint, so read it straight after filling it.
	 */
	private int[] rect;
	private int introStep, columnStep, introPhase; //build steps of the scene, the columns, and the build
	private int elapsed, frameTime, totalTime;
	private long lastTick;

	public GameScreen() {
		GameCore.instance.loadImage(0);
		GameCore.instance.loadImage(2);
		GameCore.instance.activateImage(1);
		score = 0;
	}

	/**
	 * Reset the level state.
	 */	
	public void init() {
		super.init();
		phase = 0; //title phase
		subStep = 0;
		score = 0; 
		scoreRank = -1;
	}
	
	/**
	 * Builds one part of the main scene per call, counting introStep down to zero.
	 */
	public void runIntroStep() {
		// Layers are appended in case order 14 down to 2, with case 12 adding two, so case 14
		// builds index 0 and case 2 builds index 13. Every index used elsewhere depends on this
		// order, such as setSprite(0, 6159, ...), getRect(4, 0), getRect(8, 0) and hitTest(12,
		// ...). Reordering or adding a case shifts every later index.
		switch (introStep) {
		case 0:
			// This runs only on the first call, while introStep is 0. It restarts the count at 14,
			// and update() advances introPhase only when case 1 later brings introStep back to 0.
			scene = new Scene();
			introStep = 14;
			scene.setPhase(introStep);
			scene.setOffset(Layout.positionX[0], Layout.positionY[0]);
			scene.setVisible(true);
		break;
		case 1:
			// This runs last, after all 14 layers exist. It leaves introStep at 0, which ends the
			// intro phase in update().
			add(scene); //add new scene to queue
			introStep--;
		break;
		case 2:
			scene.addAnimation(2055, 2051, 3, 0, 0);
			introStep--; 
		break;
		case 3:
			scene.addSprite(3080, 3075, 4, 0, 320);
			introStep--; 
		break;
		case 4:
			scene.addSprite(frameAnimIds[0], frameImageIds[0], 1, 0, 0);
			introStep--;
			break;
		case 5:
			// This reads layer 8, which case 7 added two calls earlier.
			rect = scene.getRect(8, 0);
			scene.addAnimation(3080, 3075, 0, rect[2], 0);
			introStep--;
		break;
		case 6:
			// This reads layer 7, which case 8 added.
			rect = scene.getRect(7, 1);
			scene.addAnimation(3081, 3076, 12, rect[0], rect[1]);
			introStep --;
		break;
		case 7:
			scene.addSprite(3080, 3075, 1, 0, 0);
			introStep--;
		break;
		case 8:
			scene.addSprite(3080, 3075, 0, 0, 0);
			introStep--;
		break;
		case 9:
			scene.addAnimation(3077, 3072, 1, 0, 0);
			introStep--;
		break;
		case 10:
			scene.addAnimation(frameAnimIds[0], frameImageIds[0], 0, 0, 0);
			introStep--;
		break;
		case 11:
			scene.addSprite(frameAnimIds[0], frameImageIds[0], 0, 0, 0);
			// Layer 4 was added just above in this same case, so its rect is already available.
			// Layers 1 to 3 move to its origin, and layers 2 and 3 take its second rect as their
			// bounds.
			rect = scene.getRect(4, 0);
			for (int i = 1; i < 4; i++) scene.setPosition(i, rect[0], rect[1]);
			
			rect = scene.getRect(4, 2);
			scene.setLayerRect(2, rect);
			scene.setLayerRect(3, rect);
			introStep--;
		break;
		case 12:
			scene.addAnimation(3078, 3073, 1, 0, 0);
			scene.addAnimation(3078, 3073, 5, 0, 0);
			introStep--;
		break;
		case 13:
			scene.addSprite(2052, 2048, 1, 0, 0);
			introStep--; 
		break;
		case 14:
			scene.addSprite(6159, 6144, 0, 0, 0);
			introStep--;
		break;
		}
	}
	
	/**
	 * Draws the fill between the two transition layers in phases 5 and 6,
	 * then the columns, the overlay and the popup.
	 */
	public void paint(Graphics graphics) {
		switch (phase) {
		case 5:
		case 6:
			//draw transition effects if needed
			int left[] = scene.getRect(2, 0);
			int right[] = scene.getRect(3, 0);
			// This fills the gap between the right edge of layer 2 and the left edge of layer 3.
			// Left at x 0 with width 100 and right at x 180 give a fill from x 100, 80 wide.
			rect[0] = left[0] + left[2];
			rect[1] = left[1];
			rect[2] = right[0] - (left[0] + left[2]);
			rect[3] = left[3];
			
			Overlay.fillRect(graphics, rect[0], rect[1], rect[2], rect[3]);
		break;
		}

		if (columns != null) {
			for (int a = 0; a < 8; a++) {
				if (columns[a] != null)
					if (columns[a].isVisible() == true)
						columns[a].paint(graphics);
			}
		}
		Overlay.draw(graphics);
		// The popup is never added as a layer, so it is drawn here and ticked in updatePhase.
		if (popup != null) popup.paint(graphics);
	}

	/**
	 * Builds the popup scene and one column per call, counting columnStep down to zero.
	 */
	public void buildColumns() {
		// Case 0 sets columnStep to 9, and the default case then builds columns 7 down to 0 on
		// steps 9 to 2. Case 1 finishes the popup and leaves columnStep at 0, ending this phase in
		// update(). rect must keep the layer 4 bounds from case 0 across these calls.
		switch (columnStep) {
		case 0:
			popup = new Scene();
			columns = new Grid[8];
			rect = scene.getRect(4, 0); //get main area bounds
			columnStep = 9;
			break;
		case 1:
			popup.setPhase(1);
			popup.addAnimation(3079, 3074, 3, 0, 0);
			columnStep--;
		break;
		default:
			columns[columnStep - 2] = new Grid();
			// Each column is an eighth of the area, divided before multiplying. Width 240 gives 30
			// per column and puts column 5 at x + 150, and any remainder is left unused on the
			// right.
			columns[columnStep - 2].setOffset(rect[0] + (rect[2] / 8 * (columnStep-2)), 
					rect[1] + rect[3]); //position bottom edge at lower bound
			columnStep--;
			break;
		}
	}
	
	/**
	 * Construct the HUD and add it to the drawing queue.
	 * Also constructs the pause menu
	 */
	public void buildHud() {
		/* hud */
		hud = new ListScreen();
		rect = scene.getRect(7, 0);
		hud.setStyle(3);
		// Item 0 is the score text and item 1 the line that phase 0 fills with the best score.
		// Other code updates them by these indices.
		hud.addText(new StringBuffer().append(score).toString(), rect[0], rect[1], rect[2], rect[3]); //score
		hud.setItemState(0, 0);
		rect = scene.getRect(4, 0);
		hud.addLabel(GameCore.currentLevel.getText(45), 0, rect[1] + rect[3] - GameCore.renderer.getHeight(), 240);
		hud.setItemState(1, 1);
		hud.setMode(1);
		hud.setStyle(1);
		addLayer(hud);

		/* menu */
		menu = new ItemListScreen();
		rect = scene.getRect(4, 0);
		int i[] = {38, 43};
		menu.setItemCount(i.length);
		menu.setBounds(rect[0], rect[1], rect[2], rect[3]);
		menu.setItems(i);
		menu.layout();
		menu.setFadeTime(50);
		menu.setVisible(true);
		// The menu is added last and starts inactive. pauseGame activates it, and handleMenuChoice
		// relies on it being the last layer.
		menu.setActive(false);
		addLayer(menu);
	}

	/**
	 * High score order: 0 is top, 9 is bottom.
	 * The current score keeps its slot while it climbs, so the list is shifted in place.
	 */
	private void recordScore() {
		if (demoMode) //the scripted stages play by themselves
			return;
		// The table is kept in descending order, and only a score strictly above tenth place
		// enters. Because the test is >=, a score that ties an entry ranks above it.
		if (score > SaveData.highScores[9]) { //at least tenth place
			for (int a = 0; a < 10; a++) { //find position in top ten
				if (score >= SaveData.highScores[a]) { //if higher than this position
					// scoreRank stays -1 until this game's score is placed. init() and the end of
					// stage 6 reset it.
					if (scoreRank == -1) { //don't yet have a ranking
						scoreRank = a;
						int i[] = new int[10];
						// On first entry, entries before a are copied and entries from a move down
						// one, dropping the old tenth. Scores 100, 90, ..., 10 with a new 95
						// become 100, 95, 90, ..., 20.
						System.arraycopy(SaveData.highScores, 0, i, 0, a);
						System.arraycopy(SaveData.highScores, a, i, a + 1, 10 - (a + 1));
						SaveData.highScores = i;
						SaveData.highScores[a] = score;
						GameCore.instance.selection = a;
						break;
					} else if (scoreRank == a) { //ranking didn't change
						SaveData.highScores[a] = score;
						GameCore.instance.selection = a;
						break;
					} else { //ranking did change
						// The score already sits at scoreRank, and that slot holds its earlier,
						// lower value, so a is always at or above it. Entries between the two move
						// down one and overwrite the old slot, so each other entry is still held
						// once.
						for (int b = scoreRank; b > a; b--) {
							SaveData.highScores[b] = SaveData.highScores[b - 1];
						}
						scoreRank = a;
						SaveData.highScores[a] = score;
						GameCore.instance.selection = a;
						break;
					}
				}
			}
		}

		//update personal high
		if (score > SaveData.bestScore)
			SaveData.bestScore = score;
		return;
	}	
	
	/**
	 * Set mode for this level: a demo takes its stage from the saved data, normal play uses stage 0.
	 * @param demo
	 */
	public void setDemoMode(boolean demo) {
		demoMode = demo;
		// A demo takes its stage number from SaveData.choice, while normal play runs no script.
		if (demoMode)
			stage = SaveData.choice;
		else
			stage = 0;
	}
	
	
	/**
	 * Make sure the next cycle should come up, and if so adjust level as needed.
	 * @return Is it time to go to a new cycle?
	 */
	private boolean advanceCycle() {
		// Cycle length steps through 4000, 5000, 6000, 7000 and 8000 ticks and repeats every five
		// cycles. Any excess over the threshold is dropped when cycleTicks resets to 0.
		if (cycleTicks >= 1000 * ((cycle % 5) + 4)) {
			cycle++;
			if ((cycle % 5) == 0) {
				// Every fifth cycle raises dropRate by one, up to 8. Every fiftieth cycle also
				// raises stepLevel by one, up to 4. Phase 0 starts them at 0 and 2.
				dropRate = Math.min(dropRate + 1, 8);
				if ((cycle % 50) == 0)
					stepLevel = Math.min(stepLevel + 1, 4);
			}
			cycleTicks = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Activate a band of columns that widens over each run of 5 cycles.
	 */
	private void activateColumns() {
		// The band depends on cycle % 5: 0 turns on columns 2 to 5, 1 turns on 1 to 5, 2 turns on
		// 1 to 6, 3 turns on 0 to 6, and 4 turns on all eight. Columns are only switched on here,
		// never off, and columns 2 to 5 are in every band.
		switch (cycle % 5) {
		case 0:
			for (int a = 2; a < 6; a++) 
				columns[a].setActive(true);
			break;
		case 1:
			for (int a = 1; a < 6; a++) 
				columns[a].setActive(true);
			break;
		case 2:
			for (int a = 1; a < 7; a++) 
				columns[a].setActive(true);
			break;
		case 3:
			for (int a = 0; a < 7; a++) 
				columns[a].setActive(true);
			break;
		case 4:
			for (int a = 0; a < 8; a++) 
				columns[a].setActive(true);
			break;
		}
	}

	/**
	 * Move column selection indicator to match the active grid column.
	 */
	private void updateSelection() {
		// Column 4 is in every band activateColumns switches on, so it is the fallback when the
		// cursor's column is not active.
		if (!columns[selectedColumn].isActive())
			selectedColumn = 4; //try going to something that's still there.
		rect = scene.getRect(4, 0);
		scene.setState(6, 0);
		// Cursor x is the column's left edge, rect[2] / 8 * column. Cursor y sits one cell below
		// the free rows, so 3 free rows and 20-pixel cells give rect[1] + 80.
		scene.setPosition(6, rect[0] + ((rect[2] / 8) * selectedColumn), rect[1] + 
				((columns[selectedColumn].getFreeRows() + 1) * columns[selectedColumn].getCellSize()));
	}
	
	/**
	 * Deal with press-drag-release, completing the flow at the end of it.
	 */
	public void handleInput() {
		boolean didMove = false; 
		
		switch (subStep) { 
			case 0: //inactive, waiting to tap a column to begin moving a stack
				// useAltCursor is set when a press was already down as input began, so that press
				// is read where it started.
				if (useAltCursor) {
					rect[0] = Device.pointer.getPressX();
					rect[1] = Device.pointer.getPressY();
					rect[2] = 0;
					rect[3] = 0;
				} else {
					rect[0] = Device.pointer.getCurX();
					rect[1] = Device.pointer.getCurY();
					rect[2] = 0;
					rect[3] = 0;
				}
				
				if (PointerInput.tapped) {
					for (int i = 0; i < columns.length; i++) {
						// didMove lets one tap pick at most one column.
						if (didMove == false && columns[i].isActive()
								&& columns[i].contains(rect)) {
							selectedColumn = i;
							updateSelection();
							GameCore.instance.playSound(3);
			
							// An empty column gives -1 here. It can be selected but nothing is
							// lifted.
							if (columns[selectedColumn].getTopType() != -1) {
								didMove = true;
								dragFrom = selectedColumn;
								dragDepth = columns[selectedColumn].getTopType();
								dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
								columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
								subStep++; //wait for next input
							}
						}
					}
				} else if (PointerInput.released && scene.hitTest(12, 1, rect)) {
					subStep = 3;
					movesLeft = 0;
				}
				
			break;
			case 1: //dragging around
				rect[0] = Device.pointer.getCurX();
				rect[1] = Device.pointer.getCurY();
				rect[2] = 0;
				rect[3] = 0;

				if (PointerInput.released) {
					columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
					// restoreStack and clearPreview use the dragOffset of the last preview, so
					// they run before any new value is computed.
					columns[selectedColumn].clearPreview(dragOffset);
					
					// Dropping on the source column or on a full column cancels the drag without
					// spending a move.
					if ((selectedColumn == dragFrom) || (columns[selectedColumn].getFreeRows() == 0))
						subStep--;
					else {
						targetColumn = selectedColumn;
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						subStep++;
					}
				
					break; //we're released, let go
				}
				
				if (PointerInput.tapped) {
					for (int i = 0; i < columns.length; i++)
						if (didMove == false && columns[i].isActive() && columns[i].contains(rect)) {
							didMove = true;
							// Before switching column, the old preview is cleared and the source
							// stack restored with the old dragOffset. Only then is the count
							// recomputed for the new column.
							if (selectedColumn != i) {
								
								/* put old drag back (other end if not from) */
								columns[selectedColumn].clearPreview(dragOffset);
								columns[dragFrom].restoreStack(dragOffset);
								
								/* drag on new column */
								selectedColumn = i;
								if (selectedColumn != dragFrom) {
									// Only as many cells as fit are lifted. A stack of 3 over a
									// column with 2 free rows lifts and previews 2 and leaves 1 in
									// place.
									dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
											columns[selectedColumn].getFreeRows());
									columns[dragFrom].liftStack(dragOffset);
									columns[selectedColumn].showPreview(dragOffset, dragDepth);
								} else {
									dragOffset = columns[dragFrom].getTopStackSize();
									columns[dragFrom].setLifted(dragOffset, true); //back on original
								}
									
								updateSelection();
								GameCore.instance.playSound(3);
							}
					}
					// Left of column 4 the loop runs downward, so loc ends on the lowest active
					// index. Otherwise it runs upward and ends on the highest.
					if (!didMove) { //not on a column - pick the outermost active column on that side
						int loc = 0;
						if (rect[0] < columns[4].getX()) {
							for (int i = 7; i >= 0; i--)
								if (columns[i].isActive()) loc = i;
						} else {
							for (int i = 0; i < 8; i++)
								if (columns[i].isActive()) loc = i;
						}
						if (selectedColumn != loc) {
							didMove = true;
							
							/* put old drag back (other end if not from) */
							columns[selectedColumn].clearPreview(dragOffset);
							columns[dragFrom].restoreStack(dragOffset);
								
							/* drag on new column */
							selectedColumn = loc;
							if (selectedColumn != dragFrom) {
								dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
										columns[selectedColumn].getFreeRows());
								columns[dragFrom].liftStack(dragOffset);
								columns[selectedColumn].showPreview(dragOffset, dragDepth);
							} else {
								dragOffset = columns[dragFrom].getTopStackSize();
								columns[dragFrom].setLifted(dragOffset, true); //back on original
							}
							
							updateSelection();
							GameCore.instance.playSound(3);
							
						}
					}
				}
			break;
			case 2:
				if (!isAnimating()) {
					// The cells are added only after the removal has finished animating.
					columns[targetColumn].addCells(dragOffset, dragDepth);
					GameCore.instance.playSound(1);
					subStep++;
				}
			break;
			case 3:	
				if (!isAnimating()) {
					subStep = 0;
					// movesLeft goes back to 6 for the next turn. subStep is already 0, so phase 2
					// starts at its first step.
					if (movesLeft == 0) {
						phase = 2;
						movesLeft = 6;
						break;
					} else if (PointerInput.tapped) {
						useAltCursor = true;
						break;
					} else 
						useAltCursor = false;
				}
			break;
			default:
			break;
		}
	}

	/**
	 * Check all columns for movement (and scene layers 2 and 3 for their animation).
	 */
	private boolean isAnimating() {
		// Every column must be non-null once columns exists, because each one is queried.
		boolean a = false;
		if (columns != null)
			for (int i = 0; i < columns.length; i++) {
				if (columns[i].isClear() == false)
					a = true;
			}
		// Even states of layers 2 and 3 count as busy. The states set for play, 1 and 5, are odd,
		// while 8 is even, so this returns true while the board is held at 8.
		if ((scene.getState(2) % 2) == 0) a = true;
		if ((scene.getState(3) % 2) == 0) a = true;
		return a;
	}

	/**
	 * Pause game.
	 */
	public void pauseGame() {
		if (!paused) {
			// Only input, matching, growing and the scripted stages can pause. Building, overflow
			// and frame changes ignore the pause button.
			switch (phase) {
			case 1:	
			case 2:
			case 3:	
			case 7:
				paused = true;
				// These are restored by the resume choice, 38, in handleMenuChoice.
				savedPhase = phase;
				savedSubStep = subStep;
				if (phase != 7) {
					
					/* pause menu */
					bonusWon = false;
					// This ticks the scene until at least one of layers 2 and 3 is in an odd
					// state.
					while ((scene.getState(2) % 2) == 0 && (scene.getState(3) % 2) == 0)
						scene.tick();
					GameCore.instance.stopSounds();
				} else {
					// The visible count drops to 13 while paused and returns to 14 on resume when
					// the board reopens.
					scene.setVisibleCount(13);
					
					// Both layers at 8 means the script had the board disabled behind a message.
					// Resume then leaves the board as it is.
					if (scene.getState(2) == 8 && scene.getState(3) == 8) {
						bonusWon = true;
					} else {
						bonusWon = false;
					}

					hud.setActive(false);
				}

				for (int i = 0; i < columns.length; i++) {
					if (columns[i] != null)
						columns[i].setEnabled(false);
				}
				
				scene.setState(2, 8);
				scene.setState(3, 8);
				scene.setState(6, 1);
				scene.setState(12, 5);
				menu.setActive(true);
				break;
			}
		}
	}
	
	/**
	 * Deals with all options in the pause menu.
	 */
	private void handleMenuChoice() {
		// getChoice is matched against item ids: 38 and 43 come from the pause menu built in
		// buildHud, and 35 and 34 come from the prompt built under 43.
		switch (menu.getChoice()) {
		case 34:
			// Quitting saves and leaves through transition 15, the same exit used after an
			// overflow.
			paused = false;
			GameCore.saveData.save();
			Transitions.push((short) 15);
			break;
		case 35:
			// The menu is always the last layer added, both in buildHud and in each rebuild, so
			// removing the last layer removes it.
			removeLayer(levels.length - 1); //clear out old menu
			refreshLayers();
			menu.dispose();
			
			menu = null;
			// Unlike the first build in buildHud, this menu starts active because the game is
			// still paused.
			menu = new ItemListScreen();
			rect = scene.getRect(4, 0);
			int i[] = {38, 43};
			menu.setItemCount(i.length);
			menu.setBounds(rect[0], rect[1], rect[2], rect[3]);
			menu.setItems(i);
			menu.layout();
			menu.setFadeTime(50);
			menu.setVisible(true);
			menu.setActive(true);
			addLayer(menu);
			
			commitLayers(); //add back in
			refreshLayers();
		break;
		case 38:
			if (phase != 7) {
				for (int i0 = 0; i0 < columns.length; i0++) { //reactivate the columns
					if (columns[i0] != null)
						columns[i0].setEnabled(true);
				}
				scene.setState(6, 0);
				scene.setState(2, 1);
				scene.setState(3, 5);
				scene.setState(12, 4);
			} else {
				// If the board was disabled behind a message when paused, it stays disabled.
				if (!bonusWon) {
					for (int i0 = 0; i0 < columns.length; i0++) { //reactivate the columns
						if (columns[i0] != null)
							columns[i0].setEnabled(true);
					}
					scene.setState(6, 0);
					scene.setState(2, 1);
					scene.setState(3, 5);
					scene.setVisibleCount(14);
				}
				// Scripted stages keep the pause button at state 14, while normal play uses 4.
				scene.setState(12, 14);
			}
			hud.setActive(true);
			menu.setActive(false);
			paused = false;
			phase = savedPhase;
			subStep = savedSubStep;
		break;
		case 43:
			removeLayer(levels.length - 1); //clear out old menu
			refreshLayers();
			menu.dispose();
			
			menu = null;
			menu = new PromptPanel();
			menu.setStyle(1);
			menu.setPrompt(7, 0, 0);
			menu.setItemState(0, 1);
			menu.setAlignment(3);
			menu.setText(GameCore.currentLevel.getText(25));
			int j[] = {35, 34};
			menu.setItemCount(j.length);
			menu.setItems(j);
			menu.layout();
			menu.setFadeTime(50);
			menu.setVisible(true);
			menu.setActive(true);
			addLayer(menu);
			
			commitLayers(); //add back in
			refreshLayers();
		break;
		}
	}
	
	/**
	 * Sets up the grid for a scripted stage and enters phase 7.
	 */
	private void startDemo() {
		scene.setState(2, 0);
		scene.setState(3, 4);
		
		while (isAnimating()) scene.tick();
		
		scene.setState(2, 0);
		scene.setState(3, 4);
		
		activateColumns();
		// cycle is 0 here, so the active columns are 2 to 5. Stage 11 fills each of them with a
		// random count and type of cells, and the other stages get a fixed layout on the same
		// columns.
		if (stage == 11) {
			for (int i = columns.length -1; i >= 0; i--) {
				if (columns[i].isActive()) {
					columns[i].addCells((GameCore.nextRandom() % 3) + 1, GameCore.nextRandom() % 4);
					selectedColumn = i;
				}
			}
		} else {
			// This layout only touches columns 2 to 5, the active band at cycle 0, so startDemo
			// must run after phase 0 has reset cycle.
			columns[2].addCells(1, 0);
			columns[2].addCells(4, 1);
			columns[3].addCells(4, 1);
			columns[3].addCells(1, 0);
			columns[4].addCells(2, 0);
			columns[5].addCells(3, 2);
			columns[5].addCells(1, 0);
		}

		while (isAnimating()) {
			scene.tick();
			
			for (int i = columns.length - 1; i >= 0; i--)
				columns[i].tick();
		}
		
		phase = 7;
		subStep = 0;
		stepTimer = 0;
		
		// Stages 10 and 11 start playing at once with one move. Every other stage opens with the
		// board disabled behind message 55 at sub-step 2, which waits for a release.
		switch (stage) {
			case 10:
			case 11:
				movesLeft = 1;
			break;
			default:
				movesLeft = 6;
		
				for (int i = 0; i < columns.length; i++) { //deactivate the columns
					if (columns[i] != null)
						columns[i].setEnabled(false);
				}
				scene.setState(2, 8);
				scene.setState(3, 8);
				scene.setState(6, 1);
				scene.setState(12, 14);
				
				rect = scene.getRect(4, 0);
				hud.showMessage(GameCore.currentLevel.getText(55), rect[0], rect[1], rect[2], rect[3]);
				hud.setMode(2);
				subStep = 2;
		}
		scene.setState(9, movesLeft * 2 + 1); //moves/match
		selectedColumn = 2;
	}
	
	/**
	 * Input during the scripted stages: demo stages end on release, the others
	 * pause on the pause icon or advance the script, and count time otherwise.
	 */
	private void checkExit() {
		// Stages 1, 10 and 11 play by themselves, and any release ends them. In the other stages a
		// release on the pause button pauses. Any other release advances a held step, but only
		// while layers 2 and 3 are both at 8, the state the script uses while a message is shown.
		switch (stage) {
		case 1:
		case 10:
		case 11:
	    	if (PointerInput.released) {
	    		// Stage -1 matches no script, so runStage does nothing more while the transition
	    		// takes over.
	    		stage = -1;
	    		Transitions.push((short) 5);
	    	}

			break;
		default:
		    if (PointerInput.released) {
				rect[0] = Device.pointer.getCurX();
				rect[1] = Device.pointer.getCurY();
				rect[2] = 0;
				rect[3] = 0;
				
				if (scene.hitTest(12, 0, rect)) {
					pauseGame();
					break;
				} else {
			    	if (scene.getState(2) == 8 && scene.getState(3) == 8) {
			    		stepTimer = 0;
			    		subStep++;
			    	}
				}
			} else {
				// This is the only place stepTimer grows in stages 2 to 6, whose default steps
				// wait for it to reach 500. Stages 1, 10 and 11 add delta in their own default
				// branch instead.
				stepTimer += delta;
			}

			break;
		}
	}
	
	/**
	 * Run the scripted tutorial and demo stages.
	 * Each stage plays canned moves step by step instead of the normal input flow.
	 */
	private void runStage() {
		// Each stage is a sub-step script. Numbered cases act once and advance, and hold cases
		// wait for checkExit. Sub-steps with no case are timed pauses of 500 delta units.
		switch (stage) {
			case 1:
				switch (subStep) {
					case 1:
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
			
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 3:
					case 5:
						/* move right a column */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn++;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						/* pause on a column */
						subStep++;
						break;
					case 7:
						/* move to column 4 and drop */
						selectedColumn = 4;
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						subStep++;
						break;
					case 8:
						if (!isAnimating()) { //dropped, done
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					// This undoes the demo move so the stage can loop. The dropped cells leave
					// column 4, the same count goes back on column 2, and the columns are ticked
					// here until settled before sub-step 0.
					case 13:
						if (!isAnimating()) {
							/* clean up the dropped one */
							columns[selectedColumn].removeStack(dragOffset);
							
							/* put it back on column 2 */
							selectedColumn = 2;
							columns[selectedColumn].addCells(dragOffset, 2);
							updateSelection();
							scene.setPosition(13, scene.getX(6), scene.getY(6));

							while (isAnimating()) {
								for (int i = 0; i < columns.length; i++) {
									columns[i].tick();
								}
							}
							
							movesLeft = 6;
							scene.setState(9, movesLeft * 2 + 1); //moves/match
							subStep = 0;
						}
						break;
					default:
						if (stepTimer < 500) {
							stepTimer += delta;
						} else {
							stepTimer = 0;
							subStep++;
						}						
						break;
				}
				checkExit();
				break;
				
			case 2:
				switch (subStep) {
					case 1:
						subStep++;
						break;
					case 2:
						break;
					case 3:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(56), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 4:
						break;
					case 5:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(57), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 6:
						break;
					case 7:
						hud.setMode(1);
						for (int i0 = 0; i0 < columns.length; i0++) { //activate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(true);
						}
						scene.setState(2, 1);
						scene.setState(3, 5);
						
						rect = scene.getRect(4, 0);
						hud.showMessage("", rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 9:
						for (int i0 = 0; i0 < columns.length; i0++) { //deactivate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(false);
						}
						scene.setState(2, 8);
						scene.setState(3, 8);
						scene.setState(6, 1);
						
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(58), rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(2);
						subStep++;
						break;
					case 10:
						/* wait for next input */
						break;
					case 11:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(59), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 12:
						/* hold*/
						break;
					case 13:
						hud.setMode(1);
						for (int i0 = 0; i0 < columns.length; i0++) { //activate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(true);
						}
						scene.setState(2, 1);
						scene.setState(3, 5);
						
						rect = scene.getRect(4, 0);
						hud.showMessage("", rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 14:
						/* pick up the stack on column 3 */
						selectedColumn = 3;
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize();
	
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 16:
						/* move right a column */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn++;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
		
						subStep++;
						break;
					case 18:
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						subStep++;
						break;
					case 19:
						if (!isAnimating()) {
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					// Stages 2 to 6 form a chain: each ends by starting the next at sub-step 1,
					// and stage 6 hands over to normal play.
					case 24:
						stage = 3;
						subStep = 1;
						break;
					default: //wait for the step time
						if (stepTimer >= 500) {
							stepTimer = 0;
							subStep++;
						}
						break;
				}
				checkExit();
				break;
				
			case 3:
				switch (subStep) {
					case 1:
						for (int i0 = 0; i0 < columns.length; i0++) { //deactivate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(false);
						}
						
						scene.setState(2, 8);
						scene.setState(3, 8);
						scene.setState(6, 1);
						
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(60), rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(2);
						subStep++;
						break;
					case 2:
						/* hold for menu input */
						break;
					case 3:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(61), rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(2);
						subStep++;
						break;
					case 4:
						/* hold for menu input */
						break;
					case 5:
						hud.setMode(1);
						for (int i0 = 0; i0 < columns.length; i0++) { //activate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(true);
						}
						
						scene.setState(2, 1);
						scene.setState(3, 5);
						rect = scene.getRect(4, 0);
						hud.showMessage(" ", rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 6:
						/* go to column 2 */
						selectedColumn = 2;
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						subStep++;
						break;
					case 8:
						/* pick up the stack */
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
			
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 10:
						/* move right */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn++;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 12:
						/* drop */
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						subStep++;
						break;
					case 13:
						if (!isAnimating()) {
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					case 18:
						stage = 4;
						subStep = 1;
						break;
					default: //wait for the step time
						if (stepTimer >= 500) {
							stepTimer = 0;
							subStep++;
						}
						break;
				}
				checkExit();
				break;
				
			case 4:
				switch (subStep) {
					case 1:
						for (int i0 = 0; i0 < columns.length; i0++) { //deactivate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(false);
						}
						
						scene.setState(2, 8);
						scene.setState(3, 8);
						scene.setState(6, 1);
						
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(62), rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(2);
						subStep++;
						break;
					case 2: //hold
						break;
					case 3:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(63), rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(2);
						subStep++;
						break;
					case 4: //hold
						break;
					case 5:
						hud.setMode(1);
						
						for (int i0 = 0; i0 < columns.length; i0++) { //activate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(true);
						}
						
						scene.setState(2, 1);
						scene.setState(3, 5);
						rect = scene.getRect(4, 0);
						hud.showMessage(" ", rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 6:
						/* go to column 2 */
						selectedColumn = 2;
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						subStep++;
						break;
					case 8:
						/* pick up the stack */
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
			
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 10:
						/* move right */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn++;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 12:
						/* move right */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn++;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 14:
						/* move right */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn++;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 16:
						/* drop down */
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						
						subStep++;
						break;
					case 17:
						if (!isAnimating()) {
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					case 18:
						if (!isAnimating()) subStep++;
						break;
					case 19:
						/* move left */
						selectedColumn--;
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						subStep++;
						break;
					case 21:
						/* pick up the stack */
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 23:
						/* move left */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn--;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 25:
						/* move left */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn--;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 27:
						/* drop down*/
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						subStep++;
						
						break;
					case 28:
						if (!isAnimating()) {
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					case 29:
						if (!isAnimating()) subStep++;
						break;
					case 30:
						/* go to column 5 */
						selectedColumn = 5;
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						subStep++;
						
						break;
					case 32:
						/* pick up the stack */
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 34:
						/* move left */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn--;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 36:
						/* drop down */
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						
						subStep++;
						break;
					case 37:
						if (!isAnimating()) {
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					case 42:
						stage = 5;
						subStep = 1;
						break;
					default: //wait for the step time
						if (stepTimer >= 500) {
							stepTimer = 0;
							subStep++;
						}
						break;
				}
				checkExit();
				break;
				
			case 5:
				switch (subStep) {
					case 1:
						for (int i0 = 0; i0 < columns.length; i0++) { //deactivate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(false);
						}
						
						scene.setState(2, 8);
						scene.setState(3, 8);
						scene.setState(6, 1);
						
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(64), rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(2);
						subStep++;
						break;
					case 2:
						/* confirm */
						break;
					case 3:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(65), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 4:
						break;
					case 5:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(66), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 6:
						break;
					case 7:
						hud.setMode(1);
						for (int i0 = 0; i0 < columns.length; i0++) { //activate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(true);
						}
						scene.setState(2, 1);
						scene.setState(3, 5);
						rect = scene.getRect(4, 0);
						hud.showMessage(" ", rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 8:
						/* go to column 5 */
						selectedColumn = 5;
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						subStep++;
						break;
					case 10:
						/* pick up the stack */
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 12:
						/* move left */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn--;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 14:
						/* move left */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn--;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 16:
						/* move left */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn--;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 18:
						/* drop */
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						
						subStep++;
						break;
					case 19:
						if (!isAnimating()) {
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					case 20:
						if (!isAnimating()) subStep++;
						break;
					// This ends the turn by hand, as that release would, and then runs the same
					// match check as phase 2.
					case 21:
						movesLeft = 0;
						scene.setState(9, 0);
						scene.setState(13, 2);
						
						rect = scene.getRect(8, 0);
						Grid.setBounds(rect[0] + rect[2], rect[1]);
						scene.setState(6, 1);
						
						for (int i0 = 0; i0 < 8; i0++) { //all possible check matches
							if (columns[i0].isActive())
								columns[i0].checkMatches();
						}
						GameCore.instance.playSound(2);
						subStep++;
						break;
					case 23:
						int gain = 0; //clear counted tiles
						
						rect = scene.getRect(8, 0);
						Grid.setBounds(rect[0] + scene.getX(10), rect[1]);
						
						for (int i1 = 0; i1 < 8; i1++) {
							if (columns[i1].isActive()) {
								gain += columns[i1].getMatchCount();
								
								for (int k1 = 14; k1 < columns[i1].getEffectCount(); k1++)
									if (columns[i1].isEffectDone(k1)) {
										columns[i1].removeEffect(k1);
										score += (columns[i1].getMatchCount() / 7);
										hud.setItemText(0, new StringBuffer().append(score).toString());
										recordScore();
									}
							}
						}

						if ((cycleTicks + gain) > 1000 * ((cycle % 5) + 4))
							gain = (1000 * ((cycle % 5)+ 4)) - cycleTicks;
						
						scene.setPosition(10, rect[2] - ((rect[2] * //cycle counter
								(cycleTicks + gain))) / (1000 * ((cycle % 5) + 4)), 0);
						
						if (!isAnimating()) { //clear and base the new cycle on results
							for (int i1 = 0; i1 < 8; i1++) {
								if (columns[i1].isActive())
									cycleTicks += columns[i1].getTimeBonus();
							}
							subStep++;
						}
						break;
					case 24:
						for (int i0 = 0; i0 < columns.length; i0++) {
							if (columns[i0].isActive())
								columns[i0].grow(4, dropRate);
						}
						movesLeft = 6;
						scene.setState(9, movesLeft * 2); //moves/match
						subStep++;
						break;
					case 25:
						if (!isAnimating()) subStep++; //wait for normal animation
						break;
					case 30:
						stage = 6;
						subStep = 1;
						break;
					default: //wait for the step time
						if (stepTimer >= 500) {
							stepTimer = 0;
							subStep++;
						}
						break;
				}
				checkExit();
				break;
				
			case 6:
				switch (subStep) {
					case 1:
						for (int i0 = 0; i0 < columns.length; i0++) { //deactivate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(false);
						}
						
						scene.setState(2, 8);
						scene.setState(3, 8);
						scene.setState(6, 1);
						
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(67), rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(2);
						subStep++;
						break;
					case 2:
						/* hold for confirmation */
						break;
					case 3:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(68), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 4:
						break;
					case 5:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(69), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 6:
						break;
					case 7:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(70), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;
					case 8:
						break;
					case 9:
						rect = scene.getRect(4, 0);
						hud.showMessage(GameCore.currentLevel.getText(71), rect[0], rect[1], rect[2], rect[3]);
						subStep++;
						break;	
					case 10:
						break;
					case 11:
						for (int i0 = 0; i0 < columns.length; i0++) { //activate the columns
							if (columns[i0] != null)
								columns[i0].setEnabled(true);
						}
						
						scene.setState(2, 1);
						scene.setState(3, 5);
						
						rect = scene.getRect(4, 0);
						hud.showMessage(" ", rect[0], rect[1], rect[2], rect[3]);
						hud.setMode(1);
						subStep++;
						break;
					// This ends the tutorial inside the same game. Phase 1 takes over with score,
					// rank and meter reset, and clearing demoMode lets scores count and turns on
					// the pause check in updatePhase.
					case 12:
						scene.setState(12, 4);
						subStep = 0;
						phase = 1; //return to main play
						score = 0;
						scoreRank = -1;
						cycleTicks = 0;
						hud.setItemText(0, "0"); //set score
						rect = scene.getRect(8, 0);
						scene.setPosition(10, rect[2], 0); //set cycle meter
						demoMode = false;
						break;
				}
				checkExit();
				break;
				
			case 10:
				switch (subStep) {
					case 1:
						/* pick up the stack */
						updateSelection();
						scene.setState(13, 0);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						dragFrom = selectedColumn;
						dragDepth = columns[selectedColumn].getTopType();
						dragOffset = columns[dragFrom].getTopStackSize(); //size of the stack we're moving
						columns[dragFrom].setLifted(dragOffset, true); //mark as being moved
						subStep++; //wait for next input
						break;
					case 3:
					case 5:
						/* move right */
						columns[selectedColumn].clearPreview(dragOffset);
						columns[dragFrom].restoreStack(dragOffset);
						
						selectedColumn++;
						if (selectedColumn != dragFrom) {
							dragOffset = Math.min(columns[dragFrom].getTopStackSize(), 
									columns[selectedColumn].getFreeRows());
							columns[dragFrom].liftStack(dragOffset);
							columns[selectedColumn].showPreview(dragOffset, dragDepth);
						} else {
							dragOffset = columns[dragFrom].getTopStackSize();
							columns[dragFrom].setLifted(dragOffset, true); //back on original
						}
							
						updateSelection();
						scene.setState(13, 1);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						GameCore.instance.playSound(3);
						
						subStep++;
						break;
					case 7:
						/* drop down on column 4 */
						selectedColumn = 4;
						updateSelection();
						scene.setState(13, 2);
						scene.setPosition(13, scene.getX(6), scene.getY(6));
						
						columns[dragFrom].restoreStack(dragOffset); //if we still have other parts of the stack, add them in
						columns[selectedColumn].clearPreview(dragOffset);
						
						targetColumn = selectedColumn;
						
						columns[dragFrom].removeStack(dragOffset); //remove the cells relocating to target, doing so from starting stack
						movesLeft--; 
						scene.setState(9, movesLeft * 2);
						GameCore.instance.playSound(0);
						subStep++;
						break;
					case 8:
						if (!isAnimating()) {
							columns[targetColumn].addCells(dragOffset, dragDepth); //animate its placement
							GameCore.instance.playSound(1);
							subStep++;
						}
						break;
					case 12:
						rect = scene.getRect(8, 0);
						Grid.setBounds(rect[0] + rect[2], rect[1]);		
						scene.setState(6, 1);
						
						for (int i0 = 0; i0 < 8; i0++) { //all possible check matches
							if (columns[i0].isActive())
								columns[i0].checkMatches();
						}
						GameCore.instance.playSound(2);
						subStep++;
						break;
					case 13:
						int gain = 0; //clear counted tiles
						
						rect = scene.getRect(8, 0);
						Grid.setBounds(rect[0] + scene.getX(10), rect[1]);
						
						for (int i1 = 0; i1 < 8; i1++) {
							if (columns[i1].isActive()) {
								gain += columns[i1].getMatchCount();
								
								for (int k1 = 14; k1 < columns[i1].getEffectCount(); k1++)
									if (columns[i1].isEffectDone(k1)) {
										columns[i1].removeEffect(k1);
										score += (columns[i1].getMatchCount() / 7);
										hud.setItemText(0, new StringBuffer().append(score).toString());
										recordScore();
									}
							}
						}

						if ((cycleTicks + gain) > 1000 * ((cycle % 5) + 4))
							gain = (1000 * ((cycle % 5)+ 4)) - cycleTicks;
						
						scene.setPosition(10, rect[2] - ((rect[2] * //cycle counter
								(cycleTicks + gain))) / (1000 * ((cycle % 5) + 4)), 0);
							
						if (!isAnimating()) { //clear and base the new cycle on results
							for (int i1 = 0; i1 < 8; i1++) {
								if (columns[i1].isActive())
									cycleTicks += columns[i1].getTimeBonus();
							}
							subStep++;
						}
						
						break;
					// This resets the board for the next loop. The columns are settled here, so
					// the loop restarts at sub-step 0 with a still board.
					case 17:
						if (!isAnimating()) {
							/* set other layers */
							for (int i2 = columns.length - 1; i2 >= 0; i2--) {
								columns[i2].clear();
							}
							activateColumns();
							for (int i2 = columns.length - 1; i2 >= 0; i2--)
								if (columns[i2].isActive())
									columns[i2].grow(stepLevel, dropRate);
							columns[2].addCells(2, 2);
							columns[4].addCells(1, 2);
							
							movesLeft = 1;
							scene.setState(9, movesLeft * 2 + 1); //moves/match
							
							rect = scene.getRect(8, 0);
							scene.setPosition(10, rect[2], 0); //set cycle meter
							
							while (isAnimating()) {
								for (int i2 = 0; i2 < columns.length; i2++) {
									columns[i2].tick();
								}
							}
							
							
							selectedColumn = 2;
							scene.setState(6, 0);
							score = 0;
							hud.setItemText(0, "0");
							cycleTicks = 0;
							
							subStep = 0;
						}
						break;
					default: //wait for the step time
						if (stepTimer < 500) {
							stepTimer += delta;
						} else {
							stepTimer = 0;
							subStep++;
						}
						break;
				}
				
				checkExit();
				break;
				
			case 11:
				switch (subStep) {
					case 1:
						// The cursor goes to layer 12's second rect, where a release in
						// handleInput ends the turn early.
						rect = scene.getRect(12, 1);
						scene.setState(13, 0); //cursor
						scene.setPosition(13, rect[0], rect[1] + 
								(rect[3] / 2));
						subStep++;
						break;
					case 3:
						movesLeft = 0;
						scene.setState(9, 0);
						scene.setState(13, 2);
						
						rect = scene.getRect(8, 0);
						Grid.setBounds(rect[0] + rect[2], rect[1]);
						scene.setState(6, 1);
						
						for (int i0 = 0; i0 < 8; i0++) { //all possible check matches
							if (columns[i0].isActive())
								columns[i0].checkMatches();
						}
						GameCore.instance.playSound(2);
						subStep++;
						break;
					case 4:
						/* clear matches */
						int gain = 0; //clear counted tiles
						
						rect = scene.getRect(8, 0);
						Grid.setBounds(rect[0] + scene.getX(10), rect[1]);
						
						for (int i1 = 0; i1 < 8; i1++) {
							if (columns[i1].isActive()) {
								gain += columns[i1].getMatchCount();
								
								for (int k1 = 14; k1 < columns[i1].getEffectCount(); k1++)
									if (columns[i1].isEffectDone(k1)) {
										columns[i1].removeEffect(k1);
										score += (columns[i1].getMatchCount() / 7);
										hud.setItemText(0, new StringBuffer().append(score).toString());
										recordScore();
									}
							}
						}

						if ((cycleTicks + gain) > 1000 * ((cycle % 5) + 4))
							gain = (1000 * ((cycle % 5)+ 4)) - cycleTicks;
						
						scene.setPosition(10, rect[2] - ((rect[2] * //cycle counter
								(cycleTicks + gain))) / (1000 * ((cycle % 5) + 4)), 0);
							
						if (!isAnimating()) { //clear and base the new cycle on results
							for (int i1 = 0; i1 < 8; i1++) {
								if (columns[i1].isActive())
									cycleTicks += columns[i1].getTimeBonus();
							}
							subStep++;
						}
						break;
					case 5:
						for (int i0 = 0; i0 < columns.length; i0++) { //all possible falling
							if (columns[i0].isActive())
								columns[i0].grow(4, dropRate);
						}
						movesLeft = 6;
						scene.setState(9, movesLeft * 2); //moves/match
						subStep++;
						break;
					case 6:
						if (!isAnimating()) subStep++;
						break;
					case 10:
						if (!isAnimating()) {
							/* set other layers */
							for (int i2 = columns.length - 1; i2 >= 0; i2--) {
								columns[i2].clear();
							}
							activateColumns();
							for (int i2 = columns.length - 1; i2 >= 0; i2--)
								if (columns[i2].isActive())
									columns[i2].addCells((GameCore.nextRandom() % 3) + 1, GameCore.nextRandom() % 4);
							

							movesLeft = 1;
							scene.setState(9, movesLeft * 2 + 1); //moves/match
							
							rect = scene.getRect(8, 0);
							scene.setPosition(10, rect[2], 0); //set cycle meter
							
							while (isAnimating()) {
								for (int i2 = 0; i2 < columns.length; i2++) {
									columns[i2].tick();
								}
							}
							
							selectedColumn = 2;
							score = 0;
							hud.setItemText(0, "0");
							cycleTicks = 0;
							
							subStep = 0;
						}
						break;
					default: //wait for the step time
						if (stepTimer < 500) {
							stepTimer += delta;
						} else {
							stepTimer = 0;
							subStep++;
						}
						break;
				}
				
				checkExit();
				break;
		}
	}

	/**
	 * The top-level state machine of the level: the gameplay phases, from
	 * placement through matching, cycle advancement and frame changes.
	 */
	public void updatePhase() {
		// Columns and popup are ticked every frame before the phase logic runs.
		if (columns != null) {
			for (int i = 0; i < columns.length; i++) {
				if (columns[i] != null)
					columns[i].tick();
			}
		}
		if (popup != null) popup.tick();

		phaseSwitch:
		switch (phase) {
			case 0: //set initial values and start the board
				switch (subStep) {
					case 0:
						// frameIndex changes only in phase 6, which needs a completed fifth cycle.
						// With cycle at 0 the scene still shows frame 0 and needs no reset.
						if (cycle != 0) { //reset the board after a previous game
							scene.setOffset(Layout.positionX[0], Layout.positionY[0]);
							scene.setSprite(0, 6159, 6144, 0, 0, 0);
							
							scene.setSprite(4, frameAnimIds[0], frameImageIds[0], 0, 0, 0);
							scene.setAnimation(5, frameAnimIds[0], frameImageIds[0], 0, 0, 0);
							scene.setSprite(11, frameAnimIds[0], frameImageIds[0], 1, 0, 0);
							
							for (int i = 0; i < 2; i++)
								scene.setState(7 + i, i);
							
							rect = scene.getRect(4, 2);
							scene.setLayerRect(2, rect);
							scene.setLayerRect(3, rect);
							
							hud.setItemText(0, "0"); //clear previous scores
							hud.setItemText(1, new StringBuffer().append(SaveData.bestScore).toString());
						}
						
						dropRate = 0;
						cycle = 0;
						frameIndex = 0;
						stepLevel = 2;
						cycleTicks = 0;
						score = 0;
							
						/* initial meter stats */
						rect = scene.getRect(8, 0);
						scene.setPosition(10, rect[2], 0); //cycle gauge
						
						subStep++;
						
						// startDemo runs with subStep already 1 and switches to phase 7 itself.
						if (demoMode) {
							startDemo();
							break;
						}
							
						GameCore.instance.playSound(5);
						break;
					case 1:
					case 2:
						// There are two passes, and each waits for the scene to go idle before
						// opening layers 2 and 3 again.
						if (!isAnimating()) {
							scene.setState(2, 0);
							scene.setState(3, 4);
							
							subStep++;
						}
						break;
					case 3:
						if (!isAnimating()) {
							GameCore.instance.stopSounds();
							subStep++;
						}
						break;
					case 4:
						for (int i0 = 0; i0 < columns.length; i0++) {
							if (columns[i0] != null)
								columns[i0].clear();
						}
						
						activateColumns();
						// The loop runs downward, so selectedColumn ends on the lowest active
						// column.
						for (int i2 = columns.length - 1; i2 >= 0; i2--) {
							if (columns[i2].isActive()) {
								columns[i2].grow(stepLevel, dropRate);
								selectedColumn = i2;
							}
						}
						// -1 marks that nothing is being dragged.
						dragFrom = -1;
						
						subStep++;
						break;
					case 5:
						if (!isAnimating()) {
							updateSelection();
							phase = 1;
							subStep = 0;
							movesLeft = 6;
							if (PointerInput.tapped)
								useAltCursor = true;
							else
								useAltCursor = false;
						}
						break;
				}
				break;
				
			case 1: //moving stacks around
				handleInput();
				break;
				
			case 2: //check and clear matches, then advance the cycle
				switch (subStep) {
					case 0:
						rect = scene.getRect(8, 0);
						// This sets the anchor for match effects at the right end of layer 8. Case
						// 1 moves it to the meter's current x.
						Grid.setBounds(rect[0] + rect[2], rect[1]); //set anchor for checker items
						
						scene.setState(6, 1);
						
						for (int i0 = 0; i0 < 8; i0++) { //all possible check matches
							if (columns[i0].isActive())
								columns[i0].checkMatches();
						}
						GameCore.instance.playSound(2);
						subStep++;
						break;
					case 1:
						int gain = 0; //total cells involved
						
						rect = scene.getRect(8, 0);
						Grid.setBounds(rect[0] + scene.getX(10), rect[1]);
						
						for (int i2 = 0; i2 < 8; i2++) {
							if (columns[i2].isActive()) {
								gain += columns[i2].getMatchCount();
								
								// Only effects from index 14 on are handled. Each finished one is
								// removed and adds matchCount / 7 to the score, rounded down, so
								// 20 matched cells give 2 points per effect. recordScore runs
								// after every increase, so the table follows the game as it goes.
								for (int j1 = 14; j1 < columns[i2].getEffectCount(); j1++)
									if (columns[i2].isEffectDone(j1)) {
										columns[i2].removeEffect(j1);
										score += (columns[i2].getMatchCount() / 7);
										hud.setItemText(0, new StringBuffer().append(score).toString());
										recordScore();
									}
							}
						}

						// Progress shown is capped at the cycle threshold, so the meter cannot
						// pass its end. With threshold 4000, cycleTicks 3500 and gain 800, gain
						// becomes 500.
						if ((cycleTicks + gain) > 1000 * ((cycle % 5) + 4))
							gain = (1000 * ((cycle % 5)+ 4)) - cycleTicks;
						
						// Layer 10 slides from rect[2] when empty to 0 when full. With width 200
						// and 2000 of 4000 ticks, x is 100. The product is taken before dividing,
						// so small progress is not rounded away.
						scene.setPosition(10, rect[2] - ((rect[2] * //cycle counter
								(cycleTicks + gain))) / (1000 * ((cycle % 5) + 4)), 0);
						
						// gain only moves the meter. cycleTicks itself grows by each column's time
						// bonus once everything is idle. Until then this case repeats every frame
						// and recomputes gain from zero.
						if (!isAnimating()) { //clear and base the new cycle on results
							for (int i3 = 0; i3 < 8; i3++) {
								if (columns[i3].isActive())
									cycleTicks += columns[i3].getTimeBonus();
							}
							subStep++;
						}
						break;
					case 2:
						// A new cycle goes through phase 5. Every fifth cycle also starts the
						// popup, which phase 6 waits on.
						if (advanceCycle()) {
							if ((cycle % 5) == 0) {
								GameCore.instance.playSound(4);
								popup.setState(0, 0);
							}
							subStep = 3;
						} else {
							subStep = 4 ;
						}
						break;
					case 3:
						if (!isAnimating()) {
							rect = scene.getRect(8, 0);
							// cycleTicks was just reset, so this redraws the meter empty at
							// rect[2].
							scene.setPosition(10, rect[2] - ((rect[2] * cycleTicks) / 
									(1000 * ((cycle % 5) + 4))), 0);
							phase = 5;
							subStep = 0;
						}
						break;
					case 4:
						/* wait for lockdown before continuing */
						if (!isAnimating()) {
							phase = 3;
							subStep = 0;
						}
						break;
				}
				break;
				
			case 3: //grow the active columns
				switch (subStep) {
					case 0:
						boolean allEmpty = true;
						// A column with 7 free rows counts as empty. When every active column is
						// empty they grow 4 rows instead of stepLevel.
						for (int i0 = 0; i0 < 8; i0++) { //determine if they're all at the same height yet or not
							if (columns[i0].isActive() && 
									columns[i0].getFreeRows() != 7) {
								allEmpty = false;
							}
						}
						
						int rows;
						if (allEmpty)
							rows = 4;
						else
							rows = stepLevel;
						
						boolean moved = false;
						for (int i1 = 0; i1 < 8; i1++) //for each column that's a part of this cycle
							if (columns[i1].isActive() && columns[i1].grow(rows, dropRate))
								moved = true;
						
						// A true result from grow on any active column sends play to the overflow
						// phase 4. Otherwise play returns to input.
						if (moved)
							subStep = 1;
						else
							subStep = 2;
						break;
					case 1:
						if (!isAnimating()) {
							phase = 4;
							subStep = 0;
						}
						break;
					case 2:
						if (!isAnimating()) {
							updateSelection();
							phase = 1;
							scene.setState(6, 0);

							scene.setState(9, movesLeft * 2);
							// A press already down when input resumes is read at its press
							// position, not the current one.
							if (PointerInput.tapped)
								useAltCursor = true;
							else
								useAltCursor = false;
							
							subStep = 0;
						}
						break;
				}
				break;
				
			case 4: //a column overflowed
				// Cases 2 to 6 leave this inner switch with a plain break, so the block after it
				// runs for them. Every other case uses break phaseSwitch to skip that block.
				switch (subStep) {
					case 0:
						rect = scene.getRect(4, 0);
						hud.setMode(2);
						hud.setLine(1, GameCore.currentLevel.getText(28), rect[0], rect[1] + GameCore.renderer.getHeight(), rect[2]);

						for (int i0 = 0; i0 < columns.length; i0++)
							columns[i0].clearAll();
						GameCore.instance.playSound(2);
						subStep++;
						break phaseSwitch;
					case 1:
						if (!isAnimating())
							subStep++;
						break phaseSwitch;
					case 2: //show menu
						GameCore.instance.playSound(6);
						subStep++;
						break;
					case 3:
					case 4:
					case 5:
					case 6:
						break;
					case 7:
						scene.setState(12, 5);

						rect = scene.getRect(4, 0);
						hud.setLine(1, GameCore.currentLevel.getText(45), 0, rect[1] + rect[3] - GameCore.renderer.getHeight(), 240);
						hud.addText(GameCore.currentLevel.getText(29), rect[0], rect[1], rect[2], rect[3]);
						hud.setItemState(2, 1);
						subStep++;
						break phaseSwitch;
					case 8:
						if (PointerInput.released) {
							subStep++;
						}
						break phaseSwitch;
					case 9:
						GameCore.saveData.save();
						// This is the same exit as quitting from the pause menu.
						Transitions.push((short) 15);
						break phaseSwitch;
					default:
						break phaseSwitch;
				}

				// This block is reached only from sub-steps 2 to 6. On each idle frame it closes
				// layers 2 and 3 if they are not yet at the area's left edge, saves, and moves one
				// sub-step on, so sub-step 7 comes only after several idle frames.
				if (!isAnimating()) {
					rect = scene.getRect(4, 0);
					if (scene.getX(2) != rect[0])
						scene.setState(2, 2);
					if (scene.getX(3) != rect[0])
						scene.setState(3, 6);
					GameCore.saveData.save();
					subStep++;
				}
				break;
			
			case 5: //every fifth cycle change the frame, otherwise refresh the active columns
				switch (subStep) {
					case 0:
						// Every fifth cycle takes the frame change path. Cases 1 to 4 close both
						// layers over four idle passes, then case 5 clears all columns and enters
						// phase 6, which comes back at sub-step 6. Other cycles go to case 9 and
						// reopen only one layer.
						if ((cycle % 5) == 0) {
							subStep = 1;
						} else {
							GameCore.instance.playSound(5);
							subStep = 9;
						}
						break;
					case 1:
					case 2:
					case 3:
					case 4:
						if (!isAnimating()) {
							scene.setState(2, 2); //close areas
							scene.setState(3, 6);
							
							subStep++;
						}
						break;
					case 5:
						if (!isAnimating()) {
							GameCore.instance.stopSounds();
							
							for (int i1 = 0; i1 < 8; i1++)
								columns[i1].clear();

							phase = 6;
							subStep = 0;
						}
						break;
					case 6:
					case 7:
						if (!isAnimating()) {
							scene.setState(2, 0);
							scene.setState(3, 4);
							subStep++;
						}
						break;
					case 8:
						// This skips case 9, because both layers have already been reopened after
						// the frame change.
						subStep = 10;
						break;
					case 9:
						// The layer that reopens alternates. In even groups of five cycles, odd
						// cycles use layer 2 and even cycles use layer 3, and odd groups swap
						// this. Cycle 3 opens layer 2, and cycle 7 opens layer 3.
						if ((cycle / 5) % 2  == 0) {
							if (cycle % 2 == 1)
								scene.setState(2, 0);
							else
								scene.setState(3, 4);
						} else {
							if (cycle % 2 == 0)
								scene.setState(2, 0);
							else
								scene.setState(3, 4);
						}
						subStep++;
						break;
					case 10: //hang until they become unbusy
						if (!isAnimating()) {
							GameCore.instance.stopSounds();

							// The widened band is switched on only after the layers settle, and
							// then phase 3 grows the columns.
							activateColumns();
							phase = 3;
							subStep = 0;
						}
						break;
				}
				break;
				
			case 6: //change frame and reposition the columns
				switch (subStep) {
					case 0: //wait for the popup
						// The popup was set to state 0 in phase 2. The frame is swapped only once
						// the popup reports 1, and play resumes once it reports 3 after being set
						// to 2.
						if (popup.getState(0) == 1) {
							GameCore.saveData.save();
							subStep++;
						}
						break;
					case 1: //update frame
						// The frame advances once per five cycles and wraps after ten, so cycle 35
						// gives frame 7 and cycle 50 gives frame 0. Background and position use
						// (frameIndex / 2) % 5, so frames 6 and 7 both use sprite 6159 + 3.
						frameIndex = ((cycle / 5) % frameAnimIds.length);
						
						scene.setOffset(Layout.positionX[(frameIndex / 2) % 5], Layout.positionY[(frameIndex / 2) % 5]);
						scene.setSprite(0, 6159 + ((frameIndex / 2) % 5), 
								6144 + ((frameIndex / 2) % 5), 0, 0, 0);
						
						scene.setSprite(4, frameAnimIds[frameIndex], frameImageIds[frameIndex], 0, 0, 0);
						scene.setAnimation(5, frameAnimIds[frameIndex], frameImageIds[frameIndex], 0, 0, 0);
						scene.setSprite(11, frameAnimIds[frameIndex], frameImageIds[frameIndex], 1, 0, 0);
						
						// Layers 7 and 8 take states 0 and 1 on even frames and 2 and 3 on odd
						// frames. Phase 0 resets them to 0 and 1 to match frame 0.
						for (int i = 0; i < 2; i++)
							scene.setState(7 + i, (frameIndex % 2) * 2 + i);
						rect = scene.getRect(4, 2);
						scene.setLayerRect(2, rect);
						scene.setLayerRect(3, rect);
						
						subStep++;
						break;
					case 2:
						rect = scene.getRect(4, 0);
						// This is the same layout as buildColumns, redone because the frame
						// changes the scene offset and the layer 4 rect.
						for (int i1 = 0; i1 < columns.length; i1++)
							columns[i1].setOffset(rect[0] + ((rect[2] / 8) * i1), rect[1] + rect[3]);
						
						subStep++;
						break;
					case 3:
						popup.setState(0, 2);
						subStep++;
						break;
					case 4:
						if (popup.getState(0) == 3)
							subStep++;
						break;
					case 5:
						GameCore.instance.playSound(5);
						phase = 5;
						// Play returns to phase 5 at sub-step 6, which reopens both layers.
						subStep = 6;
						break;
				}
				break;
				
			case 7: //scripted tutorial and demo stages
				runStage();
				break;
		}
		
		// Scripted stages check the pause button in checkExit, and overflow never pauses.
		if (!demoMode) {
			if (phase != 4) {
				rect[0] = Device.pointer.getCurX();
				rect[1] = Device.pointer.getCurY();
				rect[2] = 0;
				rect[3] = 0;
				if (scene.hitTest(12, 0, rect))
					pauseGame();
			}
		}
	}
	
	/* 
	 * Time adjustments and state machine handling.
	 */
	public void update() {
		super.update();

		delta = Overlay.getFrameDelta();
		// This gives wall-clock milliseconds since the last update, turned into an int through its
		// decimal string.
		elapsed = DeviceBridge.parseInt(new Long( System.currentTimeMillis() - lastTick ).toString(), 0);
		lastTick = System.currentTimeMillis();
		
		// Both timers stop while paused.
		if (!paused) {
			frameTime += delta;
			totalTime += elapsed;
		}

		if (initializing) {
			// Setup is spread over several updates, one step per call: the scene, then the
			// columns, then the HUD, and finally the layer commit.
			switch (introPhase) {
				case 0: //build the scene
					runIntroStep();
					if (introStep == 0) introPhase++;
					break;
				case 1: //build the columns
					buildColumns();
					if (columnStep == 0) introPhase++;
					break;
				case 2:
					buildHud();
					introPhase++;
					break;
				case 3: //finish
					commitLayers();
					refreshLayers();
					initializing = false;
					break;
			}
		} else if (paused) {
			handleMenuChoice();
		} else {
			updatePhase();
		}
		
		if (Transitions.isPressed(0)) {
			for (int i = 0; i < 10; i++) {
				System.out.println("high score " + i + " = " + SaveData.highScores[i]);
			}
			
			return;
		}
	}
}
