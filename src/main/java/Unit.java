/**
 * Base for units kept in the game's doubly linked unit list, ordered by getPriority. Inactive
 * nodes stay linked but are skipped when walking the list. Position is a packed long, with x in
 * the high int and y in the low int. update runs onCheck each time, but runs onTick only when
 * ready is set. setPosition re-sorts an active unit and notifies the game. Movement checks walk
 * the active list through isBlockedAt, calling hit on each overlapping flying unit; subclasses
 * decide through hit whether that blocks.
 */
abstract class Unit {
    /**
     * Set by activate and cleared by deactivate. getPrevActive and getNextActive pass over units
     * where it is false.
     */
    boolean active;
    /**
     * When false, update still runs onCheck but skips onTick.
     */
    boolean ready;
    protected Main game;
    private Unit prevNode;
    private Unit nextNode;
    private int lastTime;
    /**
     * Incremented by each activate and decremented by each deactivate.
     */
    static int count;
    static final int ORIGIN_HIGH = Main.toFixed(Main.highInt(0L));
    static final int ORIGIN_LOW = Main.toFixed(Main.lowInt(0L));
    long position;

    final void setNext(Unit next) {
        nextNode = next;
    }

    final void setPrev(Unit prev) {
        prevNode = prev;
    }

    /**
     * Recurses once per inactive neighbour, so a long run of inactive nodes deepens the call
     * stack.
     */
    final Unit getPrevActive() {
        if (prevNode == null) {
            return null;
        }
        if (prevNode.active) {
            return prevNode;
        }
        return prevNode.getPrevActive();
    }

    final Unit getNextActive() {
        if (nextNode == null) {
            return null;
        }
        if (nextNode.active) {
            return nextNode;
        }
        return nextNode.getNextActive();
    }

    final void detach() {
        game.removeUnit(self());
    }

    final void activate() {
        active = true;
        lastTime = now();
        onStart();
        onMoved();
        count++;
    }

    /**
     * Only the previous link is cleared; nextNode keeps pointing forward.
     */
    final void deactivate() {
        active = false;
        prevNode = null;
        onStop();
        count--;
    }

    /**
     * onCheck runs before the ready test, so a unit that is not ready, such as a Guard, can still
     * expire itself.
     */
    final void update() {
        onCheck();
        int time = now();
        if (!ready) {
            lastTime = time;
            return;
        }
        onTick();
        lastTime = time;
    }

    final Unit self() {
        return this;
    }

    final int now() {
        return game.elapsedTicks();
    }

    // Moves this unit in the list when its priority no longer fits between its neighbours.
    protected final void relink() {
        Unit prev = getPrevActive();
        Unit next = getNextActive();
        int priority = getPriority();
        if ((next != null && next.getPriority() < priority)
            || (prev != null && prev.getPriority() > priority)) {
            game.unlinkUnit(self());
            game.insertUnit(self(), prev, next);
        }
    }

    /**
     * Either end may be null, which allows linking at the head or tail of the list.
     */
    static final void link(Unit first, Unit second) {
        if (first != null) {
            first.setNext(second);
        }
        if (second != null) {
            second.setPrev(first);
        }
    }

    protected final int getX() {
        return Main.highInt(position);
    }

    protected final int getY() {
        return Main.lowInt(position);
    }

    /**
     * An inactive unit only stores the position. An active one is re-sorted, and the game gets the
     * old position so it can update its records.
     */
    final void setPosition(long position) {
        if (this.position == position) {
            return;
        }
        long oldPosition = this.position;
        this.position = position;
        if (!active) {
            return;
        }
        relink();
        game.onUnitMoved(self(), oldPosition);
        onMoved();
    }

    public final void onMoved() {
    }

    /**
     * Inactive units are never reachable. Otherwise the test uses the sum of both radii plus the
     * margin.
     */
    public final boolean canReachWithin(Unit other, long point, int margin) {
        if (!other.active) {
            return false;
        }
        return Main.withinRadiusVec(other.position, point, getRadius() + other.getRadius() + margin);
    }

    /**
     * Any hit side effects happen during this scan, and the scan stops at the first unit that
     * blocks.
     */
    public final boolean isBlockedAt(long point) {
        for (Unit other = game.firstActorNode(); other != null; other = other.getNextActive()) {
            if (other != this && canTarget(other, point)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ground units are ignored, and hit is called only when the other unit overlaps the point.
     */
    public final boolean canTarget(Unit other, long point) {
        if (!other.isFlying()) {
            return false;
        }
        boolean ok = canReachWithin(other, point, 0);
        if (ok) {
            ok = hit(other);
        }
        return ok;
    }

    Unit(Main game) {
        this.game = game;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onTick() {
    }

    public final int getPriority() {
        return getLevel();
    }

    public void onCheck() {
    }

    void render() {
    }

    protected int getLevel() {
        return 7;
    }

    /**
     * Draws an angle with Main.random(360) and a radius with Main.random(10240), retrying until
     * the spot is free.
     */
    final void placeAtRandom() {
        long candidate;
        do {
            candidate = Main.polar(Main.random(360), Main.random(10240));
        } while (!game.isFreeSpot(this, candidate));
        setPosition(candidate);
    }

    public int getRadius() {
        return 0;
    }

    public boolean isFlying() {
        return false;
    }

    public boolean hit(Unit other) {
        return false;
    }

    public boolean isFrozen() {
        return false;
    }

    final void playSound(int event) {
        game.playSound(event);
    }
}
