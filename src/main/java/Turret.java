/**
 * A ground unit placed at a random free point 38400 units from the origin. Because it does not
 * fly, drones' collision checks skip it. Each tick it steers toward its target, or without one
 * toward the drone nearest a point 7680 units ahead. Each step is 1280 units long, turning by 0 or
 * 27. Every 1500 ticks it may hit a target that is within the sum of their radii, which costs the
 * target one energy. Targets are adopted through hit or struck drones, at most once per 750 ticks,
 * and setTarget keeps the drone's turret link consistent.
 */
class Turret extends Unit {
    private Drone target;
    private int angle;
    private int lastFire;
    private int lastScan;

    private Turret(Main main) {
        super(main);
        ready = true;
        // Both timers start at creation, so the first retarget waits 750 ticks and the first shot
        // waits 1500.
        lastFire = lastScan = now();
    }

    static final Turret create(Main main) {
        Turret turret = new Turret(main);
        turret.seekRandomAngle();
        main.addUnit(turret);
        return turret;
    }

    final int getHeading() {
        return angle;
    }

    final Drone getTarget() {
        return target;
    }

    /**
     * The old target's link is cleared before the new one is set, so at most one drone points back
     * to this turret.
     */
    private final void setTarget(Drone drone) {
        if (drone == target) {
            return;
        }
        if (target != null) {
            target.setTurret(null);
        }
        target = drone;
        if (target != null) {
            target.setTurret(this);
        }
    }

    public void onTick() {
        moveTowardTarget();
        fireAtTarget();
    }

    public boolean isFlying() {
        return false;
    }

    public final int getRadius() {
        return 1536;
    }

    protected final int getLevel() {
        return 6;
    }

    /**
     * A touching drone is adopted only when the turret has no target, and it never blocks the
     * move.
     */
    public final boolean hit(Unit other) {
        if (other instanceof Drone && target == null) {
            onDroneSpotted((Drone) other);
        }
        return false;
    }

    final void render() {
        game.drawTurret(this);
    }

    /**
     * Resetting lastFire means any retarget delays the next shot by a full 1500 ticks.
     */
    final void onDroneSpotted(Drone drone) {
        if (now() - lastScan < 750) {
            return;
        }
        lastScan = now();
        lastFire = now();
        setTarget(drone);
    }

    /**
     * Retries random angles on the 38400 ring until game.isFreeSpot accepts one. If no spot is
     * ever free, the loop never ends.
     */
    private final void seekRandomAngle() {
        long candidate;
        do {
            candidate = Main.polar(Main.random(360), 38400);
        } while (!game.isFreeSpot(this, candidate));
        setPosition(candidate);
    }

    /**
     * Without a target, the nearest drone is only steered toward and is not adopted, so it is
     * never fired at.
     */
    private final void moveTowardTarget() {
        Drone t = target;
        Drone nearest;
        if (t == null) {
            // Without a target, head for the drone closest to a point ahead.
            nearest = null;
            long pos = Main.add(position, Main.polar(angle, 7680));
            int bestDist = Integer.MAX_VALUE;
            for (int i = game.getDroneCount() - 1; i >= 0; i--) {
                Drone drone = game.getDrone(i);
                int dist = game.lengthSquared(Main.sub(pos, drone.position));
                if (dist < bestDist) {
                    nearest = drone;
                    bestDist = dist;
                }
            }
            t = nearest;
        }
        if (t == null) {
            return;
        }
        long nextPos = computeAimStep(t);
        if (isBlockedAt(nextPos)) {
            return;
        }
        setPosition(nextPos);
    }

    private final void fireAtTarget() {
        if (target == null) {
            return;
        }
        if (now() - lastFire < 1500) {
            return;
        }
        // Fires only while the two units overlap, using the same radius sum as collision.
        if (!Main.withinRadiusVec(position, target.position, getRadius() + target.getRadius())) {
            return;
        }
        playSound(16);
        lastFire = now();
        target.hitByTurret();
    }

    // Picks whichever of straight, left or right steps ends closest to the drone.
    private final long computeAimStep(Drone drone) {
        // On ties, the +27 turn wins over -27, and both win over going straight.
        long bestPos = drone.position;
        long nowPos = Main.add(position, Main.polar(angle, 1280));
        long aheadPos = Main.add(position, Main.polar(angle + 27, 1280));
        long tailPos = Main.add(position, Main.polar(angle - 27, 1280));
        int nowDist = game.lengthSquared(Main.sub(nowPos, drone.position));
        int aheadDist = game.lengthSquared(Main.sub(aheadPos, drone.position));
        int tailDist = game.lengthSquared(Main.sub(tailPos, drone.position));
        if (aheadDist <= nowDist && aheadDist <= tailDist) {
            bestPos = aheadPos;
            angle = Main.addAngle(angle, 27);
        } else if (tailDist <= aheadDist && tailDist <= nowDist) {
            bestPos = tailPos;
            angle = Main.addAngle(angle, -27);
        } else {
            bestPos = nowPos;
        }
        return bestPos;
    }
}
