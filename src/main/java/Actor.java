/**
 * 带持续时间的单位，参数取自配置表 5。
 */
class Actor extends Unit {
    /**
     * 配置表中本类型的第 1 个字段。
     */
    protected final int getLevel() {
        return readField(1);
    }

    /**
     * 按类型交给 Main 绘制。
     */
    final void render() {
        // Kinds without a case here draw nothing.
        switch (kind) {
            case 0:
                game.drawExplosion(this);
                break;
            case 2:
                game.drawNumbers(this);
                break;
            case 1:
                game.drawPuff(this);
                break;
            case 3:
                game.drawEffect(this);
                break;
            case 4:
                game.drawSpark(this);
                break;
        }
    }

    /**
     * 关联的 Drone。
     */
    Drone drone;

    /**
     * 由 spawn 使用，记录类型、索引及创建时间。
     */
    private Actor(Main main, int kind, int data) {
        super(main);
        this.ready = true;
        this.kind = kind;
        this.data = data;
        // The start time for getAge and getRemaining.
        this.baseline = now();
    }

    /**
     * 创建 Actor，设置位置并加入 Main。
     */
    final static Actor spawn(Main main, int kind, long position, int data) {
        Actor actor = new Actor(main, kind, data);
        // The position is set before addUnit, so the unit is already placed when Main registers
        // it.
        actor.setPosition(position);
        main.addUnit(actor);
        return actor;
    }

    /**
     * 返回创建时给定的索引。
     */
    final int getData() {
        return this.data;
    }

    /**
     * 配置表中的行号（类型）。
     */
    private final int kind;

    /**
     * 从配置表 5 读取本类型的字段。
     */
    final private int readField(int field) {
        // The kind is the row and the field is the column of table 5, so each kind reads its own
        // settings.
        return Main.tableValue(5, this.kind, field);
    }

    /**
     * 配置中的持续时间乘以 3。
     */
    final int getLifetime() {
        int value = readField(0);
        // The stored value is tripled: a stored 10 gives 30.
        return value * 3;
    }

    /**
     * 创建时刻的时间。
     */
    private final int baseline;

    /**
     * 返回已经过的时间，不超过持续时间。
     */
    final int getAge() {
        // Elapsed time since creation, capped at the lifetime; with a lifetime of 30, an elapsed
        // 45 returns 30.
        return Main.minInt(this.getLifetime(), (now() - baseline));
    }

    private final int data;

    /**
     * 返回剩余时间，不小于 0。
     */
    final int getRemaining() {
        // With a lifetime of 30, an elapsed 12 gives 18 and an elapsed 40 gives 0 instead of -10.
        return Main.maxInt(0, (this.getLifetime() - (now() - baseline)));
    }

    /**
     * 剩余时间耗尽时移除自身。
     */
    public void onTick() {
        // Remaining time reaches 0 once elapsed time reaches the lifetime; a stored duration of 0
        // makes the actor detach on its first tick.
        if (this.getRemaining() <= 0) {
            detach();
        }
    }

    /**
     * 半径始终为 0。
     */
    public final int getRadius() {
        return 0;
    }

    /**
     * 始终返回 false。
     */
    public final boolean isFlying() {
        return false;
    }

    /**
     * Actor 本身不产生命中效果。
     */
    public boolean hit(Unit target) {
        return false;
    }
}
