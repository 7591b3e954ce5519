/*
 * Plays whole jobs through the one Main that Harness starts: intro and title, menu wrap, the sound
 * switch and its saved record, rules paging, a single-player game, stars and turret matches,
 * pausing, leaving, a typed key sequence and sound playback. Every step is a key tap, a frame,
 * real-time play or a forced timeout, and the test then checks GameFlow's state number or a field
 * read by reflection. The helpers startMatch, startSinglePlayer, finishRound and pushOut chain
 * those steps into a running round or a finished match. All tests but j01 reset through toMenu,
 * and the name order puts j01 first in this class, so it still sees the intro state 6.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job, played through Main with the handset's keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobsTest extends Harness {

    /** From the menu into a stars (item 1) or turret (item 2) match with the given humans. */
    static Main startMatch(int item, int humans) throws Exception {
        Main game = toMenu();
        choose(item);
        tap(FIRE);
        // FIRE on the chosen item must land in state 10, where selectedOption holds the number of
        // humans that RIGHT steps toward.
        assertEquals(10, state());
        while (((Integer) get(game, "selectedOption")).intValue() != humans) {
            tap(RIGHT);
        }
        tap(FIRE);
        // Each human after the first joins in state 17 with a digit key, which moves the flow to
        // 19; the forced timeout returns to 17 for the next human. For humans = 2 this taps '1'
        // once, which is why j07 finds drone 1 keyed to '1'.
        for (int human = 1; human < humans; human++) {
            assertEquals(17, state());
            tap('0' + human);
            assertEquals(19, state());
            timeout();
        }
        // Any further screens are skipped by forced timeouts until state 21; the cap of 20 ends a
        // flow that never gets there, and the assertion then fails.
        for (int guard = 0; state() != 21 && guard < 20; guard++) {
            timeout();
        }
        assertEquals(21, state());
        return game;
    }

    static Main startSinglePlayer() throws Exception {
        toMenu();
        choose(0);
        // Item 0 leads to 13; FIRE and two forced timeouts pass through 9 and into 12.
        assertEquals(13, state());
        tap(FIRE);
        timeout();
        assertEquals(9, state());
        timeout();
        assertEquals(12, state());
        // start() only returns the Main that is already running, the same object toMenu used.
        return start();
    }

    /** Ends the round in progress and runs the screens up to the next round or the match result. */
    static void finishRound() {
        // The caller has already done what ends the round; this frame lets Main act on it, and the
        // flow must then be in 22. Timeouts then step on from 25 until state 21, the next round,
        // or 28, the match result.
        frame();
        assertEquals(22, state());
        timeout();
        assertEquals(25, state());
        for (int guard = 0; state() != 21 && state() != 28 && guard < 20; guard++) {
            timeout();
        }
    }

    @Test
    public void j01StartShowsTheIntroThenTheTitleWithTheBestScore() throws Exception {
        Main game = start();
        assertEquals(6, state());
        // Real-time frames run past each state's own timeout, so 6 moves to 7 and then to 8
        // without a forced timeout.
        play(2100);
        assertEquals(7, state());
        play(2100);
        assertEquals(8, state());
        assertTrue(game.menuTitle().indexOf(String.valueOf(game.bestScore())) >= 0);
        assertTrue(game.menuSide.getPageCount() > 0);
        tap(FIRE);
        assertEquals(1, state());
    }

    @Test
    public void j02MenuMovesAmongSevenItemsAndSelectsOne() throws Exception {
        Main game = toMenu();
        set(game, "selectedItem", new Integer(0));
        tap(UP);
        assertEquals(6, get(game, "selectedItem"));
        tap(DOWN);
        assertEquals(0, get(game, "selectedItem"));
        choose(5);
        assertEquals(3, state());
    }

    @Test
    public void j03SoundItemTurnsSoundOffAndOnAndSavesIt() throws Exception {
        Main game = toMenu();
        boolean before = game.isSoundEnabled();
        choose(3);
        assertEquals(2, state());
        assertEquals(!before, game.isSoundEnabled());
        // Record 1 holds the sound flag in byte 0 (1 when on) and the best score in bytes 1 to 4,
        // high byte first.
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(before ? 0 : 1, record[0]);
        // Masking each byte with 255 stops sign extension; bytes 0, 0, 1, 44 give 256 + 44 = 300.
        int saved = (record[1] & 255) << 24 | (record[2] & 255) << 16 | (record[3] & 255) << 8 | record[4] & 255;
        assertEquals(game.bestScore(), saved);
        // State 2 ends by its own timeout, which flowTimesOutOnlyAfterTheStatesTimeout places
        // between 400 and 900 ms.
        play(800);
        assertEquals(1, state());
        // Choosing the item a second time restores the original flag, so later tests run with the
        // same sound setting.
        choose(3);
        assertEquals(before, game.isSoundEnabled());
    }

    @Test
    public void j04RulesPagePagesForwardAndBack() throws Exception {
        Main game = toMenu();
        choose(4);
        assertEquals(4, state());
        assertTrue(game.menuMain.getPageCount() > 1);
        assertEquals(0, game.menuMain.getPage());
        tap(DOWN);
        assertEquals(1, game.menuMain.getPage());
        tap(UP);
        assertEquals(0, game.menuMain.getPage());
        tap(SOFT_LEFT);
        assertEquals(1, state());
    }

    @Test
    public void j05SinglePlayerScoresLosesLivesAndEndsInTheScore() throws Exception {
        Main game = startSinglePlayer();
        // Drone 0 belongs to the human on key '5'; the walk over the active list keeps the last
        // Guard it meets.
        Drone drone = game.getDrone(0);
        Guard guard = null;
        for (Unit unit = game.firstActorNode(); unit != null; unit = unit.getNextActive()) {
            if (unit instanceof Guard) {
                guard = (Guard) unit;
            }
        }
        drone.setPosition(0L);
        // Waiting 750 ms before the contact matters because
        // guardIsEngagedOnceThenRemovedOnTheNextContact shows engagement is gated on about that
        // much elapsed time.
        play(750);
        // The guard is put 3000 units ahead along the drone's heading, so holding '5' over two
        // frames scores 1 point and starts round 2.
        guard.setPosition(Main.add(drone.position, Main.polar(drone.getAngle(), 3000)));
        hold('5');
        frame();
        frame();
        release('5');
        assertEquals(1, game.scoreValue());
        assertEquals(2, game.getRoundCount());
        // Setting roundTime to 1 lets the round run out within 30 ms and costs a life, so lives go
        // 3, 2, 1; the third loss reaches state 11, whose timeout leads to 16.
        for (int life = 3; life > 0; life--) {
            assertEquals(life, game.lifeCount());
            set(game, "roundTime", new Integer(1));
            play(30);
        }
        assertEquals(11, state());
        timeout();
        assertEquals(16, state());
        assertTrue(game.bestScore() >= 1);
    }

    @Test
    public void j06BestScoreSurvivesARestart() throws Exception {
        Main game = toMenu();
        // Adding 5 makes the new score beat the saved best; zeroing highScore in memory before
        // loadRecord proves the value read back came from the store.
        int best = game.bestScore() + 5;
        set(game, "score", new Integer(best));
        game.scoreCurrentRound();
        set(game, "highScore", new Integer(0));
        game.loadRecord();
        assertEquals(best, game.bestScore());
    }

    /** The first drone pushes another out of the arena, as a collision does. */
    static void pushOut(Main game, Drone pusher) throws Exception {
        Drone victim = null;
        // The scan runs from the last drone down, so the victim is the lowest-index undocked drone
        // other than the pusher; if none is free, it plays 100 ms and looks again, with no cap.
        for (int wait = 0; victim == null; wait++) {
            for (int index = game.getDroneCount() - 1; index >= 0; index--) {
                Drone drone = game.getDrone(index);
                if (drone != pusher && !drone.isDocked()) {
                    victim = drone;
                }
            }
            if (victim == null) {
                play(100);
            }
        }
        victim.struckBy(pusher);
        // Marking the pusher first and then moving the victim far outside the arena lets the next
        // frame dock it and credit the pusher.
        victim.setPosition(Main.polar(90, 60000));
        frame();
        assertTrue(victim.isDocked());
    }

    @Test
    public void j07StarsMatchWithTwoHumansAndAnAiPlayerToItsResult() throws Exception {
        Main game = startMatch(1, 2);
        assertEquals(3, game.getDroneCount());
        assertEquals('5', game.getDrone(0).getKeyCode());
        assertEquals('1', game.getDrone(1).getKeyCode());
        Drone winner = game.getDrone(1);
        for (int round = 0; round < 2; round++) {
            // Drones are pushed out until the flow leaves state 21; the winner's wins count must
            // then equal the round number plus one.
            while (state() == 21) {
                pushOut(game, winner);
            }
            assertEquals(round + 1, winner.getWins());
            finishRound();
        }
        assertEquals(28, state());
        assertSame(winner, game.matchWinner());
    }

    @Test
    public void j08TurretMatchToItsResult() throws Exception {
        Main game = startMatch(2, 1);
        assertNotNull(game.getTurret());
        Drone loser = game.getDrone(0);
        for (int round = 0; round < 2; round++) {
            // Energy starts each round at 10, so ten turret hits drain drone 0 and end the round.
            assertEquals(10, loser.getEnergy());
            for (int hit = 0; hit < 10; hit++) {
                loser.hitByTurret();
            }
            finishRound();
        }
        assertEquals(28, state());
        assertSame(loser, game.matchLoser());
        assertNull(game.matchWinner());
    }

    @Test
    public void j09PauseAndResumeFromPlayAndWhenHidden() throws Exception {
        Main game = startSinglePlayer();
        // In play, menu text slot 7 shows label 1.
        assertEquals(game.getMenuText(7), GameFlow.getLabel(1));
        tap(SOFT_LEFT);
        assertEquals(14, state());
        // While paused in 14, elapsedTicks must not move over 200 ms of frames.
        int time = game.elapsedTicks();
        play(200);
        assertEquals(time, game.elapsedTicks());
        tap(SOFT_RIGHT);
        assertEquals(12, state());
        game.onHideNotify();
        assertEquals(14, state());
        // Becoming visible again clears paused but keeps state 14 until FIRE resumes into 12.
        game.onShowNotify();
        assertFalse(game.paused);
        assertEquals(14, state());
        tap(FIRE);
        assertEquals(12, state());
        play(100);
        assertTrue(game.elapsedTicks() > time);
    }

    @Test
    public void j10LeavingAGameForTheMenu() throws Exception {
        Main game = startMatch(1, 1);
        tap(SOFT_RIGHT);
        assertEquals(27, state());
        timeout();
        assertEquals(1, state());
        // Leaving through 27 to the menu removes all drones and empties the actor list.
        assertEquals(0, game.getDroneCount());
        assertNull(game.firstActorNode());
    }

    @Test
    public void j11TypedCodeEndsTheRound() throws Exception {
        startMatch(1, 1);
        type("*3676#");
        assertEquals(22, state());
    }

    @Test
    public void j12SoundOnStartsAMidiPlayerAndSoundOffNone() throws Exception {
        Main game = toMenu();
        game.setSoundEnabled(true);
        game.playSound(3);
        Player player = (Player) get(game, "player");
        assertNotNull(player);
        assertEquals(Player.STARTED, player.getState());
        game.setSoundEnabled(false);
        game.playSound(3);
        assertNull(get(game, "player"));
        // Turning sound back on leaves it as later tests and GameShutdownTest expect.
        game.setSoundEnabled(true);
    }
}
