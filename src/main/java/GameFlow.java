/*
 * Runs the game's screens as a table-driven state machine held entirely in static fields. Each
 * state's row in table 0 supplies its entry, per-frame and exit actions, its timeout, its
 * always-redraw flag, its FIRE trigger and its display mode. Table 3 maps a state and trigger to a
 * target, action and condition, table 1 gives each trigger's slot kind, and table 2 holds
 * conditional branches. init must run first, because every other method reaches Main through the
 * field it sets. Input reaches processEvent through handleKey, activateSlotIfSet or
 * processCurrent, while update and render are driven once per frame, and changeState runs the
 * leave, prepare and enter steps in that order.
 */
import javax.microedition.lcdui.Graphics;

final class GameFlow {
    // 每个槽位在哪些状态下可用（按状态号的位掩码）
    private static long[] bitmasks = new long[15];

    // 每个状态的当前选中值
    private static int[] stateValues = new int[31];

    /**
     * Set by init; every method that calls Main through this field needs init to have run.
     */
    private static Main main;

    // 计时器
    private static final StopWatch timer = new StopWatch();

    // 计时器当前读数
    final static int currentTime() {
        return GameFlow.timer.getElapsed();
    }

    // 当前状态号
    private static int state = 0;

    // 返回进入当前状态以来的时间
    final static int elapsedTime() {
        // Example: if the state was entered when the timer read 1000 and it now reads 1250, this
        // returns 250.
        return GameFlow.currentTime() - GameFlow.timerBase;
    }

    // 最多四个索引槽位
    private static int[] slotIndexes = new int[4];
    // 根据索引槽位号返回文字
    final static String getLabel(int slotIndex) {
        // A slot holding -1, the value clearSlots writes, has no trigger in this state and yields
        // null.
        int index = GameFlow.slotIndexes[slotIndex];
        if (index == -1) {
            return null;
        }
        return GameFlow.main.getMenuText(index);
    }

    // 当槽位存在时处理其事件
    final static void activateSlotIfSet(int slotIndex) {
        int index = GameFlow.slotIndexes[slotIndex];
        // An empty slot does nothing; otherwise the stored trigger goes through processEvent like
        // any other input.
        if (index == -1) {
            return;
        }
        GameFlow.processEvent(index);
    }

    // 列表型槽位
    private static int[] pendingSlots = new int[16];

    // 处理当前选中的列表槽位
    final static void processCurrent() {
        if (!GameFlow.main.isReady()) {
            return;
        }
        // The current state's selected value indexes the list built by registerSlot, so a
        // selection of 2 fires the third list trigger.
        int currentState = GameFlow.stateValues[GameFlow.state];
        GameFlow.processEvent(GameFlow.pendingSlots[currentState]);
    }

    // 列表型槽位数量
    private static int pendingCount;

    // 获取列表型槽位数量
    final static int getPendingCount() {
        return GameFlow.pendingCount;
    }

    // 进入当前状态时的计时器读数
    private static int timerBase;

    // 返回当前状态号
    final static int getState() {
        return GameFlow.state;
    }

    // 超时时刻；无超时时为 Integer.MAX_VALUE
    private static int timerLimit = Integer.MAX_VALUE;

    // 返回当前状态的选中值
    final static int getValue() {
        return GameFlow.stateValues[GameFlow.state];
    }

    // 设置当前状态的选中值并标记重绘
    final static void setValue(int value) {
        // Selection is kept per state, so a state that is entered again finds its earlier value,
        // which refreshSlots clamps if the list has shrunk.
        GameFlow.stateValues[GameFlow.state] = value;
        GameFlow.markDirty(false);
    }

    // 重绘标志
    private static boolean forcedRedraw;
    private static boolean dirty;

    // 设置重绘标志
    final static void markDirty(boolean needLayout) {
        // forcedRedraw asks for one repaint; dirty is sticky, so a layout request survives later
        // calls with false until render clears it.
        GameFlow.forcedRedraw = true;
        GameFlow.dirty = GameFlow.dirty || needLayout;
    }

    // 判断是否需要重绘（状态表第 2 列非 0 时总是重绘）
    final static boolean needsRedraw() {
        // A nonzero value in column 2 of the state's table 0 row makes it repaint on every frame,
        // even without a markDirty call.
        boolean hasRedrawFlag = Main.tableValue(0, GameFlow.state,
                                                     2) != 0;
        return GameFlow.forcedRedraw || hasRedrawFlag;
    }

    // 返回脏标志
    final static boolean isDirty() {
        return GameFlow.dirty;
    }

    // 启动计时器
    final static void resumeTimer() {
        // Unlike pauseTimer and resetTimer, this starts the timer without checking isReady.
        GameFlow.timer.start();
    }

    // 暂停计时器
    final static void pauseTimer() {
        if (!GameFlow.main.isReady()) {
            return;
        }
        GameFlow.timer.pause();
    }

    // 重置计时器
    final static void resetTimer() {
        if (!GameFlow.main.isReady()) {
            return;
        }
        GameFlow.timer.reset();
    }

    // 当前状态使用的文本翻页器
    private static TextPager textPager;

    // 切换到初始状态 6
    private static final void resetToStart() {
        // State 6 is the first state entered after init.
        GameFlow.changeState(6);
    }

    // 列表项数量
    private static int scrollLimit;

    // 切换到指定状态号
    private static final void changeState(int targetState) {
        // The old state is read first so that markDirty requests layout only on a real change;
        // entering the same state again still runs the full leave and prepare steps.
        int currentState = GameFlow.state;
        GameFlow.leaveState();
        GameFlow.state = targetState;
        GameFlow.prepareState();
        GameFlow.main.onEnter();
        GameFlow.markDirty(currentState != targetState);
    }

    // 当前选中的列表项
    private static int scrollPos;

    // 若状态表第 3 列定义了返回事件，则处理它
    private static final boolean sendFireEvent() {
        // Column 3 of the state's table 0 row holds the trigger that FIRE sends.
        int slotA = Main.tableValue(0, GameFlow.state,
                                         3);
        // -1 in column 3 means FIRE sends no event in this state.
        if (slotA != -1) {
            GameFlow.processEvent(slotA);
            GameFlow.main.clearPress();
            return true;
        }
        return false;
    }

    // 离开动作是否已执行
    private static boolean actionDone;

    // 进入状态后是否已绘制过
    private static boolean shown;

    // 按键 8 时尝试处理返回事件
    final static boolean handleKey(int action) {
        // Only game action 8 (FIRE) sends the event, and only when the state defines one.
        if (action == 8 && GameFlow.sendFireEvent()) {
            return true;
        }
        return false;
    }

    // 处理槽位事件：翻页、列表选择、条件检查、动作与状态跳转
    final static void processEvent(int slot) {
        if (!GameFlow.main.isReady()) {
            return;
        }
        // A paging state first steps its page through the pager, before the event itself is
        // resolved.
        if (GameFlow.textPager != null) {
            GameFlow.textPager.paginateIfNeeded();
        }
        if (GameFlow.scrollLimit > 0) {
            // In a list state the scroll position steps within scrollLimit entries; a change
            // repaints and passes the new position to Main.setVolume.
            int prevScroll = GameFlow.scrollPos;
            GameFlow.scrollPos = GameFlow.main.stepIndex(GameFlow.scrollPos,
                                                                 GameFlow.scrollLimit, true);
            if (GameFlow.scrollPos != prevScroll) {
                GameFlow.markDirty(false);
                GameFlow.main.setVolume(GameFlow.scrollPos);
            }
        }
        // The state is read before the action runs, so the code can tell whether the action or a
        // key handler has already moved to another state.
        int currentState = GameFlow.state;
        int condId = GameFlow.eventCondition(slot);
        // Pager and list stepping above still happen when the event's condition fails; only the
        // action and the transition are skipped.
        if (condId != 0 && !GameFlow.checkCondition(condId)) {
            return;
        }
        int actId = GameFlow.eventAction(slot);
        if (actId != 0) {
            GameFlow.runAction(actId);
        }
        // States 12 and 21 also pass the trigger to Main's play and replay key handlers.
        switch (currentState) {
            case 12:
                GameFlow.main.keyPlay(slot);
                break;
            case 21:
                GameFlow.main.keyReplay(slot);
        }
        // The table target is applied only when nothing above changed the state, so an action that
        // switches state wins over the table target.
        if (currentState == GameFlow.state) {
            int targetState = GameFlow.eventTarget(slot);
            GameFlow.applyResult(targetState);
        }
    }

    // 按动作号调用 Main 中对应的动作
    private static final void runAction(int actionId) {
        // Action 0 and any number without a case do nothing, which lets table cells hold 0 for no
        // action.
        switch (actionId) {
            case 1:
                GameFlow.main.resetGame();
                break;
            case 2:
                GameFlow.main.beginRound();
                break;
            case 3:
                GameFlow.main.endRoundLater();
                break;
            case 4:
                GameFlow.main.finishRound();
                break;
            case 5:
                GameFlow.main.beginRoundOver();
                break;
            case 6:
                GameFlow.main.endRoundOver();
                break;
            case 7:
                GameFlow.main.startRoundSound();
                break;
            case 8:
                GameFlow.main.startNewGame();
                break;
            case 9:
                GameFlow.main.resetMatch();
                break;
            case 10:
                GameFlow.main.rematch();
                break;
            case 11:
                GameFlow.main.addAutoPlayer();
                break;
            case 12:
                GameFlow.main.advanceTurn();
                break;
            case 13:
                GameFlow.main.scoreCurrentRound();
                break;
            case 14:
                GameFlow.main.revealNextDrone();
                break;
            case 15:
                GameFlow.main.updateMenuSelection();
                break;
            case 16:
                GameFlow.main.adjustRow();
                break;
            case 17:
                GameFlow.main.selectMenuItem();
                break;
            case 18:
                GameFlow.main.toggleSoundOption();
                break;
            case 19:
                GameFlow.main.startMatchSetup();
                break;
            case 20:
                GameFlow.main.joinWithKey();
                break;
            case 21:
                GameFlow.main.chooseTurretMode();
                break;
            case 22:
                GameFlow.main.chooseStarsMode();
        }
    }

    // 根据结果切换状态、回到状态 0 或继续处理
    private static final void applyResult(int result) {
        // 0 and -3 both mean stay in the current state with no further step.
        if (result == 0) {
            return;
        }
        if (result == -3) {
            return;
        }
        // -2 fires the selected list trigger again, -1 quits, values of 31 and up name a row of
        // table 2, and the rest are state numbers.
        if (result == -2) {
            GameFlow.processCurrent();
        } else if (result == -1) {
            GameFlow.quitFlow();
        } else if (result >= 31) {
            GameFlow.applyBranch(result);
        } else {
            GameFlow.changeState(result);
        }
    }

    // 回到状态 0 并清空槽位
    private static final void quitFlow() {
        // The state is set to 0 directly, without leaveState, so the current state's exit actions
        // do not run.
        GameFlow.state = 0;
        GameFlow.clearSlots();
        GameFlow.main.quit();
    }

    // 按分支表（表 2）检查条件，执行对应动作并跳转
    private static final void applyBranch(int param) {
        // Example: a result of 33 reads row 2 of table 2; if its column 0 condition holds, column
        // 3 is the action and column 1 the target, otherwise columns 4 and 2.
        int index = param - 31;
        boolean checkResult = GameFlow.checkCondition(Main.tableValue(2, index, 0));
        int actionId = Main.tableValue(2, index, checkResult ? 3 : 4);
        GameFlow.runAction(actionId);
        int targetState = Main.tableValue(2, index, checkResult ? 1 : 2);
        // The target goes back through applyResult, so a branch can lead to a state, a quit, or
        // another branch.
        GameFlow.applyResult(targetState);
    }

    // 检查游戏条件是否成立
    private static final boolean checkCondition(int param) {
        // Condition 0 and any unlisted number return false here; callers treat 0 as no condition
        // before they call this.
        switch (param) {
            case 1:
                return GameFlow.main.canFinish();
            case 2:
                return GameFlow.main.allHumansJoined();
            case 3:
                return GameFlow.main.allRevealed();
            case 4:
                return GameFlow.main.belowThree();
            case 5:
                return GameFlow.main.alwaysFalse();
        }
        return false;
    }

    // 需要时绘制当前状态
    final static void render(Graphics g) {
        if (!GameFlow.main.isReady()) {
            return;
        }
        if (!GameFlow.needsRedraw()) {
            return;
        }
        // forcedRedraw is cleared before painting, so a markDirty call made while painting
        // schedules another frame.
        GameFlow.forcedRedraw = false;
        // Main's common paint runs before the state-specific paint method chosen below.
        GameFlow.main.paint(g);
        switch (GameFlow.state) {
            case 12:
                GameFlow.main.paintSinglePlayerPlay();
                break;
            case 21:
                GameFlow.main.paintMatchPlay();
                break;
            case 1:
                GameFlow.main.paintMainMenu();
                break;
            case 2:
                GameFlow.main.paintSoundSwitch();
                break;
            case 3:
                GameFlow.main.paintInfo();
                break;
            case 4:
                GameFlow.main.paintRules();
                break;
            case 5:
                GameFlow.main.paintLeavePrompt();
                break;
            case 6:
                GameFlow.main.paintFirstIntro();
                break;
            case 7:
                GameFlow.main.paintSecondIntro();
                break;
            case 8:
                GameFlow.main.paintTitle();
                break;
            case 9:
                GameFlow.main.paintGetReady();
                break;
            case 10:
                GameFlow.main.paintPlayerCount();
                break;
            case 11:
                GameFlow.main.paintGameOver();
                break;
            case 13:
                GameFlow.main.paintSinglePlayerRules();
                break;
            case 14:
                GameFlow.main.paintSinglePlayerPause();
                break;
            case 15:
                GameFlow.main.paintRoundStart();
                break;
            case 16:
                GameFlow.main.paintScore();
                break;
            case 17:
                GameFlow.main.paintJoin();
                break;
            case 18:
                GameFlow.main.paintInfoPageTwo();
                break;
            case 19:
                GameFlow.main.paintPlayerJoined();
                break;
            case 20:
                GameFlow.main.paintRevealStep();
                break;
            case 22:
                GameFlow.main.paintRoundOver();
                break;
            case 23:
                GameFlow.main.paintMatchPause();
                break;
            case 24:
                GameFlow.main.paintModeRules();
                break;
            case 25:
                GameFlow.main.paintRoundResult();
                break;
            case 26:
                GameFlow.main.paintNewGameStep();
                break;
            case 27:
                GameFlow.main.paintLeaveStep();
                break;
            case 28:
                GameFlow.main.paintMatchResult();
                break;
            case 29:
                GameFlow.main.paintAutoPlayerJoins();
                break;
            case 30:
                GameFlow.main.paintRematchStep();
        }
        GameFlow.main.releaseGraphics();
        // After a full paint the layout request is used up, and shown lets update run the state's
        // entry action on the next frame.
        GameFlow.dirty = false;
        GameFlow.shown = true;
    }

    // 更新计时器
    final static void updateTimer() {
        GameFlow.timer.update();
    }

    // 每帧更新：超时处理、状态更新及状态表中的动作
    final static void update() {
        // While the timeout fires, the rest of this frame's update is skipped; when timerLimit is
        // Integer.MAX_VALUE this test can never be true.
        if (GameFlow.currentTime() > GameFlow.timerLimit) {
            GameFlow.processEvent(15);
            return;
        }
        switch (GameFlow.state) {
            case 12:
                GameFlow.main.updatePlay();
                break;
            case 21:
                GameFlow.main.updateReplay();
                break;
        }
        // Column 6 names an action run on every frame of this state.
        GameFlow.runAction(Main.tableValue(0, GameFlow.state,
                                                 6));
        // Column 0 names an action run once, on the first update after the state has been drawn;
        // leaveState runs it instead if the state is left before that.
        int entryAction = Main.tableValue(0, GameFlow.state,
                                                0);
        if (GameFlow.shown && !GameFlow.actionDone && entryAction != 0) {
            GameFlow.runAction(entryAction);
            GameFlow.actionDone = true;
        }
    }

    // 重新生成当前状态的槽位并标记重绘
    final static void enter() {
        // Rebuilds only the slots and repaint flags; the state's prepare actions and its timer are
        // left as they were.
        GameFlow.clearSlots();
        GameFlow.refreshSlots();
        GameFlow.main.onEnter();
        GameFlow.markDirty(true);
    }

    // 进入当前状态时的初始化
    private static final void prepareState() {
        // Both flags restart so the entry action waits for this state's first paint.
        GameFlow.actionDone = false;
        GameFlow.shown = false;
        switch (GameFlow.state) {
            case 12:
                GameFlow.main.enterPlay();
                break;
            case 21:
                GameFlow.main.enterReplay();
        }
        // Column 5 names an action run once on entry, before the display mode is set up.
        GameFlow.runAction(Main.tableValue(0, GameFlow.state,
                                                 5));
        // Column 4 selects the display: 1 builds a text pager, 2 sets up a scrolling list, and
        // other values set up neither.
        int displayMode = Main.tableValue(0, GameFlow.state,
                                                4);
        if (displayMode == 1) {
            GameFlow.textPager = GameFlow.main.buildMenu();
        } else if (displayMode == 2) {
            GameFlow.scrollLimit = GameFlow.main.menuEntryCount();
            GameFlow.scrollPos = GameFlow.main.getProgressStep();
            // The saved progress step is clamped to the last entry: with 4 entries a step of 6
            // becomes 3.
            if (GameFlow.scrollPos >= GameFlow.scrollLimit) {
                GameFlow.scrollPos = GameFlow.scrollLimit - 1;
            }
        }
        // Slots are registered after the entry action, so their conditions see what that action
        // changed.
        GameFlow.refreshSlots();
        GameFlow.startTimer();
    }

    // 离开当前状态时的清理
    private static final void leaveState() {
        // Runs the entry action here if update has not run it yet, so leaving before the first
        // paint does not skip it.
        int clearEntry = Main.tableValue(0, GameFlow.state,
                                               0);
        if (!GameFlow.actionDone && clearEntry != 0) {
            GameFlow.runAction(clearEntry);
            GameFlow.actionDone = true;
        }
        switch (GameFlow.state) {
            case 12:
                GameFlow.main.exitPlay();
                break;
            case 21:
                GameFlow.main.exitReplay();
        }
        // Column 7 names the exit action, run after the play or replay exit hook.
        GameFlow.runAction(Main.tableValue(0, GameFlow.state,
                                                 7));
        // Pager, list and slots belong to one state and are dropped here so the next state starts
        // without them.
        GameFlow.textPager = null;
        GameFlow.scrollLimit = 0;
        GameFlow.scrollPos = 0;
        GameFlow.clearSlots();
    }

    // 在事件表（表 3）中按当前状态和触发号查找行
    private static final int findEventRow(int trigger) {
        // A linear scan that returns the first row of table 3 whose column 0 equals the current
        // state and column 1 equals the trigger, or -1 if none matches.
        int count = Main.tableRowCount(3);
        for (int slot = 0; slot < count; slot++) {
            if (Main.tableValue(3, slot,
                                         0) == GameFlow.state &&
                Main.tableValue(3, slot, 1) == trigger) {
                return slot;
            }
        }
        return -1;
    }

    // 返回事件的目标状态
    private static final int eventTarget(int trigger) {
        int slot = GameFlow.findEventRow(trigger);
        if (slot == -1) {
            // No matching row reads as target 0, which applyResult treats as no transition.
            return 0;
        }
        return Main.tableValue(3, slot, 2);
    }

    // 返回事件的动作号
    private static final int eventAction(int trigger) {
        int slot = GameFlow.findEventRow(trigger);
        if (slot == -1) {
            return 0;
        }
        return Main.tableValue(3, slot, 3);
    }

    // 返回事件的条件号
    private static final int eventCondition(int trigger) {
        int slot = GameFlow.findEventRow(trigger);
        if (slot == -1) {
            // 0 here means the event has no condition, so it always passes.
            return 0;
        }
        return Main.tableValue(3, slot, 4);
    }

    // 初始化状态机：登记各槽位可用的状态并进入初始状态
    static void init(Main game, GameView view) {
        GameFlow.main = game;
        GameFlow.clearSlots();
        // Each block sets one state's bit in the masks of the triggers usable there; this first
        // block makes triggers 0 and 14 available in state 1.
        long stateBit = 1L << 1;
        GameFlow.bitmasks[14] |= stateBit;
        GameFlow.bitmasks[0] |= stateBit;
        long stateBit2 = 1L << 3;
        GameFlow.bitmasks[6] |= stateBit2;
        GameFlow.bitmasks[14] |= stateBit2;
        long stateBit3 = 1L << 4;
        GameFlow.bitmasks[6] |= stateBit3;
        GameFlow.bitmasks[14] |= stateBit3;
        long stateBit4 = 1L << 5;
        GameFlow.bitmasks[3] |= stateBit4;
        GameFlow.bitmasks[2] |= stateBit4;
        GameFlow.bitmasks[14] |= stateBit4;
        long stateBit5 = 1L << 6;
        GameFlow.bitmasks[4] |= stateBit5;
        long stateBit6 = 1L << 7;
        GameFlow.bitmasks[4] |= stateBit6;
        long stateBit7 = 1L << 8;
        GameFlow.bitmasks[6] |= stateBit7;
        GameFlow.bitmasks[4] |= stateBit7;
        GameFlow.bitmasks[14] |= stateBit7;
        long stateBit8 = 1L << 10;
        GameFlow.bitmasks[0] |= stateBit8;
        GameFlow.bitmasks[6] |= stateBit8;
        GameFlow.bitmasks[14] |= stateBit8;
        long stateBit9 = 1L << 12;
        GameFlow.bitmasks[11] |= stateBit9;
        GameFlow.bitmasks[7] |= stateBit9;
        GameFlow.bitmasks[14] |= stateBit9;
        long stateBit10 = 1L << 13;
        GameFlow.bitmasks[6] |= stateBit10;
        GameFlow.bitmasks[14] |= stateBit10;
        long stateBit11 = 1L << 14;
        GameFlow.bitmasks[10] |= stateBit11;
        GameFlow.bitmasks[9] |= stateBit11;
        GameFlow.bitmasks[14] |= stateBit11;
        long stateBit12 = 1L << 16;
        GameFlow.bitmasks[8] |= stateBit12;
        GameFlow.bitmasks[1] |= stateBit12;
        GameFlow.bitmasks[14] |= stateBit12;
        long stateBit13 = 1L << 17;
        GameFlow.bitmasks[11] |= stateBit13;
        GameFlow.bitmasks[5] |= stateBit13;
        GameFlow.bitmasks[14] |= stateBit13;
        long stateBit14 = 1L << 18;
        GameFlow.bitmasks[6] |= stateBit14;
        GameFlow.bitmasks[14] |= stateBit14;
        long stateBit15 = 1L << 21;
        GameFlow.bitmasks[11] |= stateBit15;
        GameFlow.bitmasks[7] |= stateBit15;
        GameFlow.bitmasks[14] |= stateBit15;
        long stateBit16 = 1L << 23;
        GameFlow.bitmasks[10] |= stateBit16;
        GameFlow.bitmasks[9] |= stateBit16;
        GameFlow.bitmasks[14] |= stateBit16;
        long stateBit17 = 1L << 24;
        GameFlow.bitmasks[6] |= stateBit17;
        GameFlow.bitmasks[14] |= stateBit17;
        long stateBit18 = 1L << 28;
        GameFlow.bitmasks[8] |= stateBit18;
        GameFlow.bitmasks[1] |= stateBit18;
        GameFlow.bitmasks[14] |= stateBit18;
        // Entering the start state first runs leaveState on the initial state 0, then prepares
        // state 6.
        GameFlow.resetToStart();
    }

    // 注册当前状态下可用且条件成立的槽位，并修正选中值
    private static final void refreshSlots() {
        for (int slot = 0; slot < 15; slot++) {
            long mask = GameFlow.bitmasks[slot];
            // A trigger is considered only if init set its bit for the current state, and only
            // then if its table 3 condition holds now.
            if ((mask & 1L << GameFlow.state) != 0L) {
                int condId = GameFlow.eventCondition(slot);
                if (condId == 0 || GameFlow.checkCondition(condId)) {
                    GameFlow.registerSlot(slot);
                }
            }
        }
        int currentState = GameFlow.stateValues[GameFlow.state];
        // Keeps the selection within the new list. With 3 list slots, a stored 5 becomes 2; with
        // none it becomes 0.
        if (currentState > 0 && currentState > GameFlow.pendingCount - 1) {
            GameFlow.stateValues[GameFlow.state] = Main.maxInt(0, GameFlow.pendingCount - 1);
        }
    }

    // 按槽位类型（表 1 第 0 列）登记：类型 2 加入列表，其余放入索引槽位
    final static void registerSlot(int trigger) {
        // Column 0 of the trigger's table 1 row decides its place: 2 appends it to the list, and
        // any other value indexes the four fixed slots, where a later trigger with the same value
        // replaces an earlier one.
        int scope = Main.tableValue(1, trigger,
                                          0);
        if (scope == 2) {
            GameFlow.pendingSlots[GameFlow.pendingCount++] = trigger;
        } else {
            GameFlow.slotIndexes[scope] = trigger;
        }
    }

    // 记录进入时间，并按状态表第 1 列设置超时
    private static final void startTimer() {
        // The timer is updated first so the base is a fresh reading.
        GameFlow.timer.update();
        GameFlow.timerBase = GameFlow.currentTime();
        int condId = GameFlow.eventCondition(15);
        // Trigger 15 is the timeout event, and its condition gates the timeout. If the condition
        // fails, the state has no timeout.
        if (condId == 0 || GameFlow.checkCondition(condId)) {
            int timeLimit = Main.tableValue(0, GameFlow.state,
                                                  1);
            // Example: entered at 1000 with column 1 set to 500, the timeout fires once the timer
            // passes 1500; 0 or less means no timeout.
            if (timeLimit > 0) {
                GameFlow.timerLimit = GameFlow.timerBase + timeLimit;
            } else {
                GameFlow.timerLimit = Integer.MAX_VALUE;
            }
        } else {
            GameFlow.timerLimit = Integer.MAX_VALUE;
        }
    }

    // 清空所有槽位
    private final static void clearSlots() {
        GameFlow.pendingCount = 0;
        // -1 marks an empty fixed slot for getLabel and activateSlotIfSet.
        for (int i = 0; i < GameFlow.slotIndexes.length; i++) {
            GameFlow.slotIndexes[i] = -1;
        }
    }
}
