/*
 * Places a marker sprite over the battle unit that one character is aiming at and animates it.
 * Each updateFrame call picks the target index from BattleEngine or ShotController according to
 * the character and the active side, and keeps the previous target during battle phase 5. It shows
 * or hides the sprite when a target appears or disappears, and moves it to the unit's x and z at
 * height 0. The eight marker images live in a static table shared by all instances, filled once
 * from GameLoop.images and cleared by release.
 */
import javax.microedition.lcdui.Image;

public final class CharacterAnimator {
    public int characterIndex;
    public boolean visible = true;
    public Sprite sprite;
    /**
     * Index into BattleEngine.units of the marked unit, or -1 when nothing is marked.
     */
    public int targetIndex;
    /**
     * -1 means idle, 0 means the target has just changed, and 10 down to 1 counts the frames of
     * the highlight animation.
     */
    public int highlightTimer;
    public static Image[] frames;

    public CharacterAnimator(int characterIndex) {
        this.highlightTimer = -1;
        this.targetIndex = -1;
        this.characterIndex = characterIndex;
        // Must come before frames[0] is read; the table is filled only while it is still null.
        CharacterAnimator.loadFrames();
        this.sprite = new Sprite(frames[0], null, null, null, null);
        this.setFrame(0, 0);
        this.sprite.visible = false;
        this.sprite.drawFirst = true;
    }

    public final void release() {
        frames = null;
        this.sprite = null;
    }

    private static final void loadFrames() {
        if (frames != null) {
            return;
        }
        frames = new Image[8];
        frames[0] = GameLoop.images[13];
        frames[1] = GameLoop.images[14];
        frames[2] = GameLoop.images[15];
        frames[4] = GameLoop.images[17];
        frames[5] = GameLoop.images[18];
        frames[6] = GameLoop.images[19];
        frames[3] = GameLoop.images[16];
        frames[7] = GameLoop.images[20];
    }

    /**
     * Frame set 3 cuts cell number frame out of the strip, 25×13 for character 0 and 34×18
     * otherwise, so frame 2 of character 0 starts at x 50; every other set uses the whole image.
     * The offset centres the anchor, e.g. (12, 6) for a 25×13 cell.
     */
    private final void setFrame(int frameSet, int frame) {
        this.sprite.image = frames[this.characterIndex + frameSet];
        // frame set 3 is a strip of equally sized frames
        int width = frameSet == 3 ? (this.characterIndex == 0 ? 25 : 34) : this.sprite.image.getWidth();
        int height = frameSet == 3 ? (this.characterIndex == 0 ? 13 : 18) : this.sprite.image.getHeight();
        if (frameSet != 3) {
            this.sprite.bounds.set(0, 0, width, height);
        } else {
            this.sprite.bounds.set(frame * width, 0, width, height);
        }
        this.sprite.offset.x = width / 2;
        this.sprite.offset.y = height / 2;
    }

    public final void updateFrame() {
        int target = -1;
        if (this.characterIndex == 0) {
            if (this.visible) {
                if (BattleEngine.hasTarget()) {
                    target = BattleEngine.getTargetIndex();
                } else if (Settings.activeSide == 0 && ShotController.state == 2) {
                    target = ShotController.targetIndex;
                }
            }
        } else if (this.visible && Settings.activeSide == 1 && BattleEngine.hasFocus) {
            target = BattleEngine.focusIndex;
        }
        if (BattleEngine.battlePhase == 5) {
            target = this.targetIndex;
        }
        if (this.targetIndex == -1 && target != -1) {
            this.sprite.visible = true;
        } else if (this.targetIndex != -1 && target == -1) {
            this.sprite.visible = false;
        }
        // Any change, including to none, restarts the timer at 0 so the focus check below runs
        // again.
        if (this.targetIndex != target) {
            this.highlightTimer = 0;
        }
        this.targetIndex = target;
        if (this.targetIndex == -1) {
            this.highlightTimer = -1;
            return;
        }
        Unit unit = BattleEngine.units[this.targetIndex];
        // The timer stays 0 while the target is unchanged, so this check repeats every frame until
        // the marked unit becomes the focus.
        if (this.highlightTimer == 0 && unit.index == BattleEngine.focusIndex) {
            this.highlightTimer = 10;
        }
        int threat = 3;
        int frame = 0;
        // With the timer counting 10 down to 1, character 0 shows strip frames 0,0,1,1,2,2,2,3,3,3
        // and the other character 0,0,0,1,1,1,2,2,2,2.
        if (this.highlightTimer > 0) {
            if (this.characterIndex == 0) {
                frame = this.highlightTimer <= 3 ? 3 : (this.highlightTimer <= 6 ? 2 : (this.highlightTimer <= 8 ? 1 : 0));
            } else if (this.highlightTimer <= 4) {
                frame = 2;
            } else if (this.highlightTimer <= 7) {
                frame = 1;
            }
        } else {
            threat = unit.assessThreat();
        }
        this.setFrame(threat, frame);
        this.sprite.pos.x = unit.pos.x;
        this.sprite.pos.y = 0;
        this.sprite.pos.z = unit.pos.z;
        // Reaching 0 sets -1, which fails both the ==0 and >0 tests, so the highlight plays once
        // per target and the threat frame set takes over.
        if (this.highlightTimer > 0 && --this.highlightTimer == 0) {
            this.highlightTimer = -1;
        }
    }
}
