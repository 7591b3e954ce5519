/**
 * A flying pickup that starts idle at a random free spot. A drone touching it, with touches at
 * least 700 ticks apart, switches it to the engaged state. This grants the drone one energy,
 * records the engage time, re-sorts the guard in the unit list at its new priority, and tells the
 * game. An engaged guard is frozen and drawn differently. It is removed after 5000 ticks or on the
 * next accepted touch. Guards never block movement, because both hit and engage return false.
 */
class Guard extends Unit {
    private int state;
    private int lastCheck;
    private int engageStart;

    private Guard(Main main) {
        super(main);
    }

    static final Guard create(Main main) {
        Guard guard = new Guard(main);
        guard.placeAtRandom();
        main.addUnit(guard);
        return guard;
    }

    public boolean isFlying() {
        return true;
    }

    public final int getRadius() {
        return 1536;
    }

    public boolean hit(Unit other) {
        return false;
    }

    protected final int getLevel() {
        switch (state) {
        case 1:
            return 1;
        default:
            return 2;
        }
    }

    public boolean isFrozen() {
        if (state == 1) {
            return true;
        }
        return false;
    }

    public void onCheck() {
        if (state == 0) {
            return;
        }
        // An engaged guard disappears after five seconds.
        if (now() > engageStart + 5000) {
            detach();
        }
    }

    final void render() {
        switch (state) {
        case 0:
            game.drawIdleGuard(this);
            break;
        case 1:
            game.drawEngagedGuard(this);
            break;
        }
    }

    final boolean engage(Drone drone) {
        if (now() - lastCheck < 700) {
            return false;
        }
        switch (state) {
        case 0:
            state = 1;
            engageStart = now();
            relink();
            drone.addEnergyOne();
            game.onGuardEngaged(this, drone);
            break;
        case 1:
            detach();
            break;
        }
        lastCheck = now();
        return false;
    }
}
