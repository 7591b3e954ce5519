/*
 * Checks the single rules the jobs depend on by calling Main, GameFlow and the unit classes
 * directly: GameFlow's lookup by state and trigger, its timeouts, branches and once-per-visit
 * actions, the priority order of the unit list, guard, drone and turret behaviour, StopWatch
 * pauses, text wrapping and paging, and which keys a joining player may take. field() sets a game
 * mode and starts the timer without going through flow states. advance() sleeps and then updates
 * that timer, so time-gated rules see real elapsed milliseconds, for example advance(game, 750)
 * before a guard contact.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules the jobs rest on, each group through the code that Main runs. */
public class GameRulesTest extends Harness {

    /** A fresh game of the mode with its timer running, no flow state in the way. */
    static Main field(int mode) throws Exception {
        Main game = toMenu();
        game.setGameState(mode);
        game.startTimer();
        return game;
    }

    static void advance(Main game, int millis) throws InterruptedException {
        Thread.sleep(millis);
        game.timer.update();
    }

    static int distance(Main game, long from, long to) {
        // The square root of lengthSquared is truncated to an int, so distances are whole units.
        return (int) Math.sqrt((double) game.lengthSquared(Main.sub(from, to)));
    }

    /** A stars match whose number-of-players choice is the given count of humans. */
    static Main chooseHumans(int humans) throws Exception {
        Main game = toMenu();
        choose(1);
        tap(FIRE);
        set(game, "selectedOption", new Integer(humans));
        tap(FIRE);
        return game;
    }

    @Test
    public void flowLooksEventsUpByStateAndTrigger() throws Exception {
        toMenu();
        // Event 16 leaves the flow in 1, and event 20 moves it to 2. Sending 20 again in state 2
        // changes nothing, because that pair has no entry in the table.
        GameFlow.processEvent(16);
        assertEquals(1, state());
        GameFlow.processEvent(20);
        assertEquals(2, state());
        GameFlow.processEvent(20);
        assertEquals(2, state());
    }

    @Test
    public void flowTimesOutOnlyAfterTheStatesTimeout() throws Exception {
        toMenu();
        GameFlow.processEvent(20);
        // Still in 2 after 400 ms, but back in 1 by 900 ms, so the timeout falls between the two.
        play(400);
        assertEquals(2, state());
        play(500);
        assertEquals(1, state());
    }

    @Test
    public void flowBranchesOnConditionsAndChains() throws Exception {
        Main game = chooseHumans(3);
        assertEquals(17, state());
        // With three humans, the timeout after the first join returns to 17 because one more human
        // is needed; after the second, the timeout goes to 15 and adds a round.
        tap('1');
        timeout();
        assertEquals(17, state());
        tap('2');
        assertEquals(3, game.getDroneCount());
        int rounds = game.getRoundCount();
        timeout();
        assertEquals(15, state());
        assertEquals(rounds + 1, game.getRoundCount());

        // chooseHumans returns the same Main, so game still refers to it. With one human the flow
        // branches to 29 with two drones; the second timeout leads to 15 and adds a third drone.
        chooseHumans(1);
        assertEquals(29, state());
        assertEquals(2, game.getDroneCount());
        timeout();
        assertEquals(29, state());
        timeout();
        assertEquals(15, state());
        assertEquals(3, game.getDroneCount());
    }

    @Test
    public void flowRunsTheOncePerVisitActionAfterThePaintOrOnLeave() throws Exception {
        Main game = GameJobsTest.startSinglePlayer();
        // Event 24 from play leads to 11. GameFlow.update alone and the first frame, which paints,
        // leave the actors in place; only the second frame runs the action that clears them.
        GameFlow.processEvent(24);
        assertEquals(11, state());
        GameFlow.update();
        assertNotNull(game.firstActorNode());
        frame();
        assertNotNull(game.firstActorNode());
        frame();
        assertNull(game.firstActorNode());

        game = GameJobsTest.startSinglePlayer();
        GameFlow.processEvent(24);
        // Leaving 11 before that frame runs the same action on the way out, so the list is already
        // empty in 16.
        GameFlow.processEvent(15);
        assertEquals(16, state());
        assertNull(game.firstActorNode());
    }

    @Test
    public void unitListStaysInPriorityOrder() throws Exception {
        // Five units are created in mixed kinds. The walk checks that priorities never decrease
        // and that all five are present, with the guard at the head.
        Main game = field(0);
        Turret.create(game);
        Drone drone = Drone.spawn(game, 0, '5', false);
        Guard guard = Guard.create(game);
        Actor.spawn(game, 2, 0L, 0);
        Actor.spawn(game, 1, 0L, 0);
        int previous = Integer.MIN_VALUE;
        int count = 0;
        for (Unit unit = game.firstActorNode(); unit != null; unit = unit.getNextActive()) {
            assertTrue(unit.getPriority() >= previous);
            previous = unit.getPriority();
            count++;
        }
        assertEquals(5, count);
        assertSame(guard, game.firstActorNode());
        advance(game, 750);
        // Engaging sets the guard's priority to 1, and it stays first; detach then takes the drone
        // out of the list.
        guard.engage(drone);
        assertEquals(1, guard.getPriority());
        assertSame(guard, game.firstActorNode());
        drone.detach();
        for (Unit unit = game.firstActorNode(); unit != null; unit = unit.getNextActive()) {
            assertTrue(unit != drone);
        }
    }

    @Test
    public void guardIsEngagedOnceThenRemovedOnTheNextContact() throws Exception {
        Main game = field(0);
        Drone drone = Drone.spawn(game, 0, '5', false);
        Guard guard = Guard.create(game);
        advance(game, 750);
        // The first contact freezes the guard and gives the drone 1 energy. A contact right after
        // is ignored, but one 750 ms later deactivates the guard and leaves the energy at 1.
        guard.engage(drone);
        assertTrue(guard.isFrozen());
        assertEquals(1, drone.getEnergy());
        guard.engage(drone);
        assertTrue(guard.active);
        advance(game, 750);
        guard.engage(drone);
        assertFalse(guard.active);
        assertEquals(1, drone.getEnergy());
    }

    @Test
    public void droneDocksOutsideTheArenaAndItsPusherEarnsAStar() throws Exception {
        Main game = field(1);
        Drone pusher = Drone.spawn(game, 0, '5', false);
        Drone victim = Drone.spawn(game, 1, '1', false);
        // The two drones start 9000 units out on opposite sides; after the strike the victim is
        // moved to 16000, and its update docks it and gives the pusher a star.
        pusher.setPosition(Main.polar(0, 9000));
        victim.setPosition(Main.polar(180, 9000));
        victim.struckBy(pusher);
        victim.setPosition(Main.polar(180, 16000));
        victim.update();
        assertTrue(victim.isDocked());
        assertEquals(1, pusher.getEnergy());
        // Up to 30 ticks of 75 ms, about 2250 ms, must bring the drone back into the arena.
        for (int tick = 0; tick < 30 && victim.isDocked(); tick++) {
            advance(game, 75);
            victim.update();
        }
        assertFalse(victim.isDocked());
        assertTrue(game.isInArena(victim.position));
    }

    @Test
    public void struckDroneDriftsAwayInEveryDirection() throws Exception {
        Main game = field(1);
        // The angles 45, 135, 225 and 315 test each diagonal; every pass resets the game so
        // earlier drones cannot interfere.
        for (int angle = 45; angle < 360; angle += 90) {
            game.resetGame();
            game.setGameState(1);
            Drone pusher = Drone.spawn(game, 0, '5', false);
            Drone victim = Drone.spawn(game, 1, '1', false);
            pusher.setPosition(0L);
            victim.setPosition(Main.polar(angle, 3000));
            victim.struckBy(pusher);
            victim.update();
            int first = distance(game, victim.position, 0L);
            victim.update();
            // A second update must carry the victim more than 500 units further from the origin,
            // which shows it keeps drifting rather than stopping.
            assertTrue("drift at " + angle, distance(game, victim.position, 0L) > first + 500);
        }
    }

    @Test
    public void turretPullsDronesBackAndNeverLetsThemDock() throws Exception {
        Main game = field(2);
        Drone drone = Drone.spawn(game, 0, '5', false);
        // In mode 2 a drone 12000 out must not dock within five updates and must end nearer the
        // centre.
        drone.setPosition(Main.polar(30, 12000));
        for (int tick = 0; tick < 5; tick++) {
            drone.update();
        }
        assertFalse(drone.isDocked());
        assertTrue(distance(game, drone.position, 0L) < 12000);
    }

    @Test
    public void turretLocksAtMostEvery750MsAndFiresAfter1500Ms() throws Exception {
        Main game = field(2);
        Drone first = Drone.spawn(game, 0, '5', false);
        Drone second = Drone.spawn(game, 1, '1', false);
        Turret turret = Turret.create(game);
        // A sighting right after the timer starts does not lock; 800 ms later it locks the first
        // drone and links the drone back to the turret.
        turret.onDroneSpotted(first);
        assertNull(turret.getTarget());
        advance(game, 800);
        turret.onDroneSpotted(first);
        assertSame(first, turret.getTarget());
        assertSame(turret, first.getTurret());
        // While the lock holds, a second drone's sighting does not replace the target.
        turret.onDroneSpotted(second);
        assertSame(first, turret.getTarget());
        turret.setPosition(first.position);
        turret.update();
        // No shot lands yet, and energy stays at 10.
        assertEquals(10, first.getEnergy());
        // After 1600 more ms, with the turret 1000 units away, one update costs the drone 1
        // energy, and an immediate second update does not fire again.
        advance(game, 1600);
        turret.setPosition(Main.add(first.position, Main.polar(0, 1000)));
        turret.update();
        assertEquals(9, first.getEnergy());
        turret.update();
        assertEquals(9, first.getEnergy());
    }

    @Test
    public void stopWatchLeavesPausesOut() throws Exception {
        StopWatch watch = new StopWatch();
        watch.start();
        Thread.sleep(100);
        watch.pause();
        int paused = watch.getElapsed();
        Thread.sleep(300);
        watch.update();
        assertEquals(paused, watch.getElapsed());
        watch.start();
        Thread.sleep(100);
        watch.update();
        // The bounds allow for sleep jitter but leave out the 300 ms pause: counting it would give
        // at least paused + 400.
        assertTrue(watch.getElapsed() >= paused + 90);
        assertTrue(watch.getElapsed() < paused + 290);
    }

    @Test
    public void textWrapsWithinTheWidthAndPagesStopAtTheEnds() throws Exception {
        Main game = toMenu();
        char[] text = "one two three four five six seven|eight".toCharArray();
        short[] starts = new short[20];
        // wrapText fills starts with each line's first index and returns the line count.
        int lines = game.wrapText(text, text.length, 40, starts, 1, 3, false);
        assertTrue(lines > 2);
        for (int line = 0; line < lines; line++) {
            // Each line ends one character before the next line starts, which drops the separator;
            // the last line runs to the end of the text.
            int end = line + 1 < lines ? starts[line + 1] - 1 : text.length;
            String shown = new String(text, starts[line], end - starts[line]).trim();
            assertTrue(shown, game.textWidth(1, shown, 0, shown.length()) <= 40);
        }
        // The last line starts exactly at "eight", right after the '|'.
        assertEquals("eight", new String(text, starts[lines - 1], 5));

        choose(4);
        TextPager pager = game.menuMain;
        int last = pager.getPageCount() - 1;
        tap(UP);
        assertEquals(0, pager.getPage());
        // UP on page 0 stays at 0, and last + 2 DOWN taps stop at the last page without going past
        // it.
        for (int page = 0; page < last + 2; page++) {
            tap(DOWN);
        }
        assertEquals(last, pager.getPage());

        StringBuffer longText = new StringBuffer();
        while (longText.length() <= 1600) {
            longText.append("hold five to drive your drone ");
        }
        // More than 1600 characters of new text must give more pages than the rules text had.
        pager.setText(longText.toString());
        assertTrue(pager.getPageCount() > last + 1);
    }

    @Test
    public void joiningRefusesTakenAndUnusableKeys() throws Exception {
        Main game = chooseHumans(3);
        assertEquals(17, state());
        // '5' is already drone 0's key, and -99 is a code that cannot be used, so both leave the
        // flow in 17 with one drone; UP is accepted and becomes drone 1's key.
        tap('5');
        assertEquals(17, state());
        tap(-99);
        assertEquals(17, state());
        assertEquals(1, game.getDroneCount());
        tap(UP);
        assertEquals(19, state());
        assertEquals(UP, game.getDrone(1).getKeyCode());
    }
}
