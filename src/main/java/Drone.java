/**
 * A drone is steered either by a held key or by a randomised AI, and it moves through three
 * phases. In phase 0 it spins in place by turnStep. In phase 1 it flies forward in chained bursts.
 * In phase 2 it is docked after leaving the arena, and it reappears at a random free spot once
 * more than 1000 ticks have passed. Each onTick runs the phase step, then applies collision drift,
 * then checks whether the drone left the arena, so docking sees the drifted position. Collisions
 * with other drones set drift and remember the pusher, and docking pays that pusher one energy. A
 * Turret links itself to the drone it targets through setTurret.
 */
class Drone extends Unit {
    /**
     * Counts onTick calls since the last setPhase. The AI will not start a chase until it exceeds
     * 2, and will not stop one until it exceeds 4.
     */
    private int age;
    /**
     * 0 is idle, 1 is chasing and 2 is docked. onTick dispatches on it, and anyDroneNear ignores
     * other drones in phase 2.
     */
    private int phase;
    /**
     * Elapsed ticks recorded at the last setPhase. The 75-tick burst gap and the 1000-tick dock
     * timeout are both measured from it.
     */
    private int phaseStart = 0;
    /**
     * Angle passed to Main.polar for movement and for the AI's look-ahead probes.
     */
    private int heading;
    private int keyCode;
    private boolean autoPlayer;
    /**
     * Signed turn applied on each idle tick. Its sign flips whenever a chase ends, so successive
     * idle spins alternate direction. The AI probes also look toward heading + turnStep, the way
     * the drone will face next.
     */
    private int turnStep = 15;
    /**
     * Number of beginChase calls in the current chase. It is capped by game.getChaseLimit() and
     * cleared by resetPhase.
     */
    private int bursts;
    /**
     * Packed two-component vector (high and low int), added to position each tick and decayed by
     * applyDrift. The value 0 means no drift.
     */
    private long drift;
    private int energy;
    /**
     * The drone that last struck this one. If this drone docks while the pusher is still set, the
     * pusher gains one energy.
     */
    private Drone pusher;
    final int id;
    /**
     * Set by addWin and cleared by resetMatch and prepareRound.
     */
    private boolean flagged;
    private int wins;
    private int losses;
    /**
     * Turret currently targeting this drone, kept in step by Turret.setTarget.
     */
    private Turret turret;
    /**
     * Either +1 or -1, flipped after each puff so puffs alternate sides.
     */
    private int puffSide = 1;

    /**
     * ready is set so Unit.update calls onTick. setPhase reads game.elapsedTicks(), so it must run
     * after super has stored the game.
     */
    private Drone(Main main, int id) {
        super(main);
        ready = true;
        this.id = id;
        energy = main.getStartEnergy();
        setPhase(0);
    }

    /**
     * The drone is positioned, given its input key and AI flag, then registered both as a unit and
     * as a drone.
     */
    static final Drone spawn(Main main, int id, int keyCode, boolean autoPlayer) {
        Drone drone = new Drone(main, id);
        drone.placeAtRandom();
        drone.setKeyCode(keyCode);
        drone.setAutoPlayer(autoPlayer);
        main.addUnit(drone);
        main.addDrone(drone);
        return drone;
    }

    final Turret getTurret() {
        return turret;
    }

    final void setTurret(Turret newTurret) {
        turret = newTurret;
    }

    final boolean isFlagged() {
        return flagged;
    }

    final int getWins() {
        return wins;
    }

    final int getLosses() {
        return losses;
    }

    final int getPlayerIndex() {
        return id;
    }

    final int getEnergy() {
        return energy;
    }

    private final void changeEnergy(int amount) {
        // Energy is kept between 0 and the game maximum; it is negative only for a turret hit.
        energy = Main.clamp(energy + amount, 0, game.maxEnergy());
        game.showLives = true;
        // Energy in the low 16 bits, drone id in the high bits.
        Actor.spawn(game, 2, position, energy | getPlayerIndex() << 16).drone = this;
    }

    /**
     * Unlike changeEnergy, this is not clamped to the game maximum, spawns no display actor, and
     * recomputes the score instead.
     */
    private final void addEnergy(int amount) {
        energy += amount;
        game.computeScore();
    }

    final boolean isIdle() {
        if (phase == 0) {
            return true;
        }
        return false;
    }

    final boolean isDocked() {
        if (phase == 2) {
            return true;
        }
        return false;
    }

    final int getPhaseTime() {
        return game.elapsedTicks() - phaseStart;
    }

    /**
     * Also zeroes age, so the AI warm-up restarts on every phase change, including each new chase
     * burst.
     */
    final void setPhase(int newPhase) {
        phase = newPhase;
        phaseStart = game.elapsedTicks();
        age = 0;
    }

    final int getAngle() {
        return heading;
    }

    final int getKeyCode() {
        return keyCode;
    }

    final void setKeyCode(int newKeyCode) {
        keyCode = newKeyCode;
    }

    void setAutoPlayer(boolean newAutoPlayer) {
        autoPlayer = newAutoPlayer;
    }

    /**
     * Drift is applied after the phase step and before checkLeave, so a push can carry the drone
     * out of the arena and dock it in the same tick.
     */
    public void onTick() {
        switch (phase) {
        case 0:
            idleTick();
            break;
        case 1:
            chaseTick();
            break;
        case 2:
            dockTick();
            break;
        }
        applyDrift();
        checkLeave();
        // A drift of 0 means none, so a pusher kept from a collision lasts only while it
        // drifts.
        if (drift == 0L) {
            pusher = null;
        }
        age++;
    }

    /**
     * Collision checks add this radius to the other unit's radius. Two drones therefore touch
     * within 4096 units.
     */
    public final int getRadius() {
        return 2048;
    }

    protected final int getLevel() {
        return 4;
    }

    /**
     * Called through canTarget when a move of this drone would overlap another flying unit.
     * Returning true blocks the move. Touching a guard engages it but never blocks. Touching a
     * drone strikes it and blocks this drone's move.
     */
    public final boolean hit(Unit other) {
        if (other instanceof Guard) {
            ((Guard) other).engage(this);
            return false;
        }
        if (other instanceof Drone) {
            ((Drone) other).struckBy(this);
            return true;
        }
        return false;
    }

    public final boolean isFlying() {
        return true;
    }

    public boolean isFrozen() {
        return false;
    }

    private final void resetPhase() {
        setPhase(0);
        bursts = 0;
    }

    /**
     * Each idle tick either starts a chase or rotates the heading by turnStep.
     */
    private final void idleTick() {
        if (shouldStartChase()) {
            beginChase();
        } else {
            turnBy(turnStep);
        }
    }

    /**
     * For a human player the drone's own key must be held. On screen 12, key 8 also counts as
     * held.
     */
    private final boolean shouldStartChase() {
        if (autoPlayer) {
            return aiStartsChase();
        }
        if (game.currentScreen() == 12) {
            if (!game.isInputHeld(keyCode) && !game.keyHeld(8)) {
                return false;
            }
            return true;
        }
        return game.isInputHeld(keyCode);
    }

    /**
     * Each call restarts phaseStart, so the 75-tick gap in chaseTick counts from the latest burst,
     * and it leaves a puff behind.
     */
    private final void beginChase() {
        setPhase(1);
        spawnPuff();
        bursts++;
    }

    /**
     * Stopping reverses turnStep and returns to idle. Otherwise the drone moves 1280 units along
     * its heading each tick. A new burst is added every 75 ticks until bursts reaches the chase
     * limit. With a limit of 3, the drone makes three bursts and then keeps flying without puffs
     * until told to stop.
     */
    private final void chaseTick() {
        if (shouldStopChase()) {
            turnStep = -turnStep;
            resetPhase();
            return;
        }
        moveForward(heading, 1280);
        if (bursts < game.getChaseLimit() && now() - phaseStart > 75) {
            beginChase();
        }
    }

    /**
     * Mirror of shouldStartChase. For a human player, releasing the key, or on screen 12 releasing
     * both the key and key 8, ends the chase.
     */
    private final boolean shouldStopChase() {
        if (autoPlayer) {
            return aiStopsChase();
        }
        if (game.currentScreen() == 12) {
            if (!game.isInputHeld(keyCode) && !game.keyHeld(8)) {
                return true;
            }
            return false;
        }
        return !game.isInputHeld(keyCode);
    }

    /**
     * The pusher's reward goes through changeEnergy, so it is clamped to the maximum. Clearing the
     * pusher means only one reward is paid per push.
     */
    private final void dock() {
        setPhase(2);
        playSound(8);
        if (pusher != null) {
            pusher.changeEnergy(1);
            pusher = null;
        }
    }

    /**
     * checkLeave keeps running while the drone is docked, but phase 2 stops it from docking again
     * before the drone is moved back onto the board.
     */
    private final void dockTick() {
        if (now() - phaseStart > 1000) {
            placeAtRandom();
            resetPhase();
        }
    }

    /**
     * The strategy is chosen in order: game state 1 first, then whether a turret is chasing this
     * drone, then the default.
     */
    private final boolean aiStartsChase() {
        if (age <= 2) {
            return false;
        }
        if (game.gameStateValue() == 1) {
            return chooseWithCount();
        }
        if (turret != null) {
            return chooseWithTurret();
        }
        return chooseDefault();
    }

    /**
     * Probes 3072 units ahead along the current heading and along the next turn. A drone ahead
     * adds 2 and closing on the centre adds 1, for a score of at most 3. The score is compared
     * with Main.random(5), so a higher score makes a chase likelier.
     */
    private final boolean chooseWithCount() {
        long pos1 = Main.add(position, Main.polar(heading, 3072));
        long pos2 = Main.add(position, Main.polar(heading + turnStep, 3072));
        int score = 0;
        if (anyDroneNear(pos1, pos2)) {
            score += 2;
        }
        if (approachesCentre(pos1, pos2)) {
            score++;
        }
        if (Main.random(5) < score) {
            return true;
        }
        return false;
    }

    /**
     * Same scoring as chooseWithCount, but a drone ahead adds 3, so the score can reach 4.
     */
    private final boolean chooseWithTurret() {
        long pos1 = Main.add(position, Main.polar(heading, 3072));
        long pos2 = Main.add(position, Main.polar(heading + turnStep, 3072));
        int score = 0;
        if (anyDroneNear(pos1, pos2)) {
            score += 3;
        }
        if (approachesCentre(pos1, pos2)) {
            score++;
        }
        if (Main.random(5) < score) {
            return true;
        }
        return false;
    }

    /**
     * Scores only when the probe ahead stays in the inner area and the path moves away from the
     * turret's aim point. That gives 3, plus 2 more if the drone is also closing on the centre.
     */
    private final boolean chooseDefault() {
        long pos1 = Main.add(position, Main.polar(heading, 3072));
        long pos2 = Main.add(position, Main.polar(heading + turnStep, 3072));
        int score = 0;
        if (game.isInInnerArea(pos1) && turretClear()) {
            score += 3;
            if (approachesCentre(pos1, pos2)) {
                score += 2;
            }
        }
        if (Main.random(5) < score) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same order of cases as aiStartsChase, but after a longer warm-up of more than 4
     * ticks.
     */
    private final boolean aiStopsChase() {
        if (age <= 4) {
            return false;
        }
        if (game.gameStateValue() == 1) {
            return chooseEvade();
        }
        if (turret != null) {
            return chooseTurret();
        }
        return chooseRetreat();
    }

    /**
     * A point 4352 units ahead that lies outside the arena forces a stop. Otherwise no drone ahead
     * adds 2 and not closing on the centre adds 1.
     */
    private final boolean chooseEvade() {
        long pos1 = Main.add(position, Main.polar(heading, 3072));
        long pos2 = Main.add(position, Main.polar(heading + turnStep, 3072));
        if (!game.isInArena(Main.add(position, Main.polar(heading, 4352)))) {
            return true;
        }
        int score = 0;
        if (!anyDroneNear(pos1, pos2)) {
            score += 2;
        }
        if (!approachesCentre(pos1, pos2)) {
            score++;
        }
        if (Main.random(5) < score) {
            return true;
        }
        return false;
    }

    /**
     * Probes 90 degrees to the side instead of toward the next turn. Only the absence of a drone
     * ahead scores, so the score is either 0 or 2.
     */
    private final boolean chooseTurret() {
        long pos1 = Main.add(position, Main.polar(heading, 3072));
        long pos2 = Main.add(position, Main.polar(heading + 90, 3072));
        int score = 0;
        if (!anyDroneNear(pos1, pos2)) {
            score += 2;
        }
        if (Main.random(5) < score) {
            return true;
        }
        return false;
    }

    /**
     * Scores one point each for: moving toward the turret's aim point, not closing on the centre,
     * the probe leaving the inner area, and the probe leaving the arena. The maximum is 4.
     */
    private final boolean chooseRetreat() {
        long pos1 = Main.add(position, Main.polar(heading, 3072));
        long pos2 = Main.add(position, Main.polar(heading + turnStep, 3072));
        int score = 0;
        if (!turretClear()) {
            score++;
        }
        if (!approachesCentre(pos1, pos2)) {
            score++;
        }
        if (!game.isInInnerArea(pos1)) {
            score++;
        }
        if (!game.isInArena(pos1)) {
            score++;
        }
        if (Main.random(5) < score) {
            return true;
        }
        return false;
    }

    /**
     * Only the first probe is used. Both sides are squared lengths, so with a current value of
     * 10000 the probe must be under 5000, about 71 per cent of the real distance.
     */
    private final boolean approachesCentre(long from, long to) {
        // Compares distances to the origin; approaching means the point ahead is less than half the
        // current distance from the centre.
        int dist = game.lengthSquared(Main.sub(position, 0L));
        if (game.lengthSquared(Main.sub(from, 0L)) < dist / 2) {
            return true;
        }
        return false;
    }

    /**
     * Skips the drone whose list index equals this drone's id, and skips docked drones.
     */
    private final boolean anyDroneNear(long from, long to) {
        for (int i = game.getDroneCount() - 1; i >= 0; i--) {
            if (i != id) {
                Drone other = game.getDrone(i);
                if (other.phase != 2 && isCloser(from, to, other.position)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Expects game.getTurret() to return a turret. When the turret's target is moving, the point
     * to avoid is projected 3072 units ahead of that target.
     */
    private final boolean turretClear() {
        Turret t = game.getTurret();
        Drone chased = t.getTarget();
        long pos = t.position;
        if (chased != null && !chased.isIdle()) {
            pos = Main.add(pos, Main.polar(chased.heading, 3072));
        }
        return movesAwayFrom(pos);
    }

    /**
     * True when the first probe is nearer the point than the current position is, and the second
     * probe is no nearer than the first.
     */
    private final boolean isCloser(long from, long to, long point) {
        int dist1 = game.lengthSquared(Main.sub(position, point));
        int dist2 = game.lengthSquared(Main.sub(from, point));
        int dist3 = game.lengthSquared(Main.sub(to, point));
        if (dist2 < dist1 && dist3 >= dist2) {
            return true;
        }
        return false;
    }

    /**
     * True only if the straight step stays in the inner area and increases the distance. It must
     * also beat each 90-degree side step that stays in the inner area. Side steps outside the
     * inner area do not count against it.
     */
    private final boolean movesAwayFrom(long point) {
        long pos1 = Main.add(position, Main.polar(heading, 3072));
        long pos2 = Main.add(position, Main.polar(heading + 90, 3072));
        long pos3 = Main.add(position, Main.polar(heading - 90, 3072));
        long baseDist = game.lengthSquared(Main.sub(position, point));
        int dist1 = game.lengthSquared(Main.sub(pos1, point));
        int dist2 = game.lengthSquared(Main.sub(pos2, point));
        int dist3 = game.lengthSquared(Main.sub(pos3, point));
        if (game.isInInnerArea(pos1) && dist1 > baseDist
            && (!(dist1 <= dist2) || !game.isInInnerArea(pos2))
            && (!(dist1 <= dist3) || !game.isInInnerArea(pos3))) {
            return true;
        }
        return false;
    }

    /**
     * Docked drones are left to their own timeout instead of being respawned.
     */
    void rejoin() {
        if (isDocked()) {
            return;
        }
        game.respawnDrone(this, getPlayerIndex());
    }

    final void render() {
        if (isDocked()) {
            game.drawDockedDrone(this);
        } else {
            game.drawDrone(this);
        }
    }

    /**
     * Full match reset: energy, flag and the win and loss tallies.
     */
    final void resetMatch() {
        energy = game.getStartEnergy();
        flagged = false;
        wins = 0;
        losses = 0;
    }

    /**
     * The reset is skipped only when the game state is 0 and at least one round has been counted.
     * Wins and losses are never touched here.
     */
    final void prepareRound() {
        if (game.gameStateValue() != 0 || game.getRoundCount() < 1) {
            resetPhase();
            drift = 0L;
            pusher = null;
            turret = null;
            energy = game.getStartEnergy();
            flagged = false;
        }
    }

    final void addWin() {
        flagged = true;
        wins++;
    }

    final void addLoss() {
        losses++;
    }

    /**
     * Drift points from the striker to this drone, scaled by Main.scale with 160. The striker is
     * kept as pusher. If the striker is being chased, its turret switches to this drone. Otherwise
     * this drone's turret switches to the striker. Either switch is subject to the turret's
     * 750-tick throttle.
     */
    final void struckBy(Drone other) {
        playSound(10);
        drift = Main.sub(position, other.position);
        drift = Main.scale(drift, 160);
        pusher = other;
        Turret otherTurret = other.getTurret();
        if (otherTurret != null) {
            otherTurret.onDroneSpotted(this);
        } else if (turret != null) {
            turret.onDroneSpotted(other);
        }
        // Spawned halfway between the two drones.
        Actor.spawn(game, 4, Main.add(position, Main.divide(Main.sub(other.position, position), 2)), 0);
    }

    /**
     * The turret hit costs one energy, clamped at 0, and spawns an effect carrying this drone's
     * id.
     */
    final void hitByTurret() {
        changeEnergy(-1);
        Actor.spawn(game, 3, position, id);
    }

    final void addEnergyOne() {
        addEnergy(1);
    }

    final long getPointAhead() {
        return Main.add(position, Main.polar(heading, 800));
    }

    // Spawns behind the drone, alternating sides each call.
    private final void spawnPuff() {
        // With puffSide 1 the puff goes at heading + 155. On the next call it goes at heading +
        // 205.
        long pos1 = Main.add(position, Main.polar(Main.addAngle(heading, 180 - puffSide * 25), 2048));
        puffSide *= -1;
        Actor.spawn(game, 1, pos1, 0);
    }

    private final void moveForward(int angle, int distance) {
        moveTo(Main.polar(angle, distance));
    }

    /**
     * The move is dropped when blocked. The blocking test also runs hit, so guards and drones
     * react even when the move goes ahead. With a closed boundary, a step that leaves the arena is
     * also dropped.
     */
    private final void moveTo(long delta) {
        long pos1 = Main.add(position, delta);
        if (isBlockedAt(pos1)) {
            return;
        }
        if (!game.isBoundaryOpen() && !game.isInArena(pos1)) {
            return;
        }
        setPosition(pos1);
    }

    private final void turnBy(int amount) {
        heading = Main.addAngle(heading, amount);
    }

    /**
     * Position is a vector from the origin. With an open boundary, a drone in the outer ring is
     * pushed outward by position / 45. With a closed boundary, a drone outside the inner area is
     * pushed back toward the centre by position / -6. A drone fully outside the arena docks unless
     * it is already docked.
     */
    private final void checkLeave() {
        boolean inside = game.isInArena(position);
        if (game.isBoundaryOpen()) {
            if (inside && !game.isInInnerArea(position)) {
                drift = Main.divide(position, 45);
            }
        } else if (!game.isInInnerArea(position)) {
            drift = Main.divide(position, -6);
        }
        if (inside) {
            return;
        }
        if (phase != 2) {
            dock();
        }
    }

    // Applies the drift and decays it until it is negligible.
    private final void applyDrift() {
        if (drift == 0L) {
            return;
        }
        moveTo(drift);
        // Each tick scales the drift by the factor 179. It is cleared once both components are
        // below 32 in size.
        drift = Main.scale(drift, 179);
        // The threshold of 32 per component ends the decay, so drift cannot shrink forever without
        // reaching zero.
        if (Main.absInt(Main.highInt(drift)) < 32 && Main.absInt(Main.lowInt(drift)) < 32) {
            drift = 0L;
        }
    }
}
