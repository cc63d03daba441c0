/*
 * Runs the world map menu as a column of header, action, map, footer and detail-panel widgets,
 * plus a blinking marker on the chosen location and a plane sprite that flies between location
 * markers. Key input changes the static selected index, and applySelection wraps it to 0..2 and
 * starts a new flight from where the plane was last drawn. paint advances the flight and blink
 * timers each frame from FrameClock, but draws only after refresh has set active; hide clears it.
 * A location above MainMenu.levelProgress[1] counts as locked unless gameMode is 1, which changes
 * the preview, the cursor text and the footer bar state.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class WorldMapScreen extends LayoutGroup {

    public AnimPlayer map;
    /**
     * Three bar players drawn at the header, middle and footer rows. Index 2 also reflects the
     * lock and pending state.
     */
    public AnimPlayer[] nodes = new AnimPlayer[3];
    public TextLabel headerLabel;
    public TextLabel actionLabel;
    public TextLabel footerLabel;
    public Widget panel;
    public static AnimSprite locationAnim;
    public static AnimSprite previewAnim;
    public static AnimSprite lockedAnim;
    public static AnimSprite mapAnim;
    public static AnimSprite planeAnim;
    public static AnimResource worldMapBundle;
    public static AnimResource arenaBundle;
    /**
     * selected is static, so the chosen location outlives screen instances. It indexes
     * markerOffsets and the location sprite frames.
     */
    public static int selected = 0;
    public boolean pending = false;
    /**
     * Set by refresh and cleared by hide. paint draws nothing while it is false.
     */
    private static boolean active = false;
    // World map location positions
    public static final int[][] markerOffsets = {{123, 39}, {23, 45}, {196, 46}};
    /**
     * scaleX and scaleY start as the reference map size, 240 by 110, that markerOffsets are
     * written in. The constructor replaces each with a 16.16 factor from that size to the map
     * sprite's first frame.
     */
    public static int scaleX = 240;
    public static int scaleY = 110;
    public int headerY;
    public int topY;
    public int middleY;
    public int lowerY;
    public int footerY;
    public int panelY;
    public int paddingX = GameScreen.toScreenX(8);
    public int paddingY = GameScreen.toScreenX(2);
    /**
     * Text box shown in the panel to the right of the preview. The panel positions it and layout
     * fills its text.
     */
    public Dialog cursor = new Dialog();
    /**
     * Plane flight: fromX/fromY is the start point and targetX/targetY the last drawn point, both
     * relative to the map widget. animTime runs from 0 to animDuration.
     */
    public int fromX = 0;
    public int fromY = 0;
    public int targetX = 0;
    public int targetY = 0;
    public int animTime = 0;
    public int animDuration = 21845;
    public int planeFrame = 0;
    /**
     * blinkTimer counts frame ticks. The marker shows once the timer passes blinkDelay, and after
     * it passes blinkPeriod the timer restarts at minus blinkPeriod.
     */
    public int blinkTimer = 0;
    public int blinkDelay = 50;
    public int blinkPeriod = 200;
    /**
     * Footer arrow frame, toggled every 200 ticks in paint.
     */
    private int blinkFrame = 0;
    private int blinkCountdown = 200;
    /**
     * Location index chosen by setSelected and committed by confirmSelection.
     */
    public int pendingIndex = 0;

    public static final int getSelected() {
        return selected;
    }

    /**
     * Indexes outside 0..2 give an empty string.
     */
    public static final String getTitle(int i) {
        switch (i) {
            case 0:
                return new StringBuffer().append("").append(Strings.getString(103)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(Strings.getString(104)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(Strings.getString(105)).append("").toString();
            default:
                return "";
        }
    }

    private static String getAction(int i) {
        switch (i) {
            case 0:
                return new StringBuffer().append("").append(Strings.getString(109)).append("").toString();
            case 1:
                return new StringBuffer().append("").append(Strings.getString(110)).append("").toString();
            case 2:
                return new StringBuffer().append("").append(Strings.getString(111)).append("").toString();
            default:
                return "";
        }
    }

    // Scales a map coordinate by the 16.16 fixed-point factor scaleX
    private static int toScreenX(int i) {
        // Only the integer part of the scaled value is returned, with negative results truncated
        // toward zero. With scaleX at 131072, 123 becomes 246.
        int fixed = i < 0 ? -(-i << 16) : i << 16;
        int scaled = ((fixed ^ scaleX) & 0x8000000) != 0 ? -(int) ((long) -fixed * scaleX >> 16)
                : (int) ((long) fixed * scaleX >> 16);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    // Scales a map coordinate by the 16.16 fixed-point factor scaleY
    private static int toScreenY(int i) {
        // Same steps as toScreenX using scaleY. A 220-high map frame gives scaleY 131072, so 39
        // becomes 78.
        int fixed = i < 0 ? -(-i << 16) : i << 16;
        int scaled = ((fixed ^ scaleY) & 0x8000000) != 0 ? -(int) ((long) -fixed * scaleY >> 16)
                : (int) ((long) fixed * scaleY >> 16);
        if (scaled < 0) {
            return -(-scaled >> 16);
        }
        return scaled >> 16;
    }

    public WorldMapScreen() {
        super(2);
        // Sprites are looked up by name. The code below allows previewAnim to be null.
        worldMapBundle = new AnimResource("/worldmap.is.anim", false, false);
        mapAnim = worldMapBundle.getSprite("map");
        locationAnim = worldMapBundle.getSprite("location");
        planeAnim = worldMapBundle.getSprite("plane");
        // Uses the reference width 240. A 480-wide first frame gives (480 << 16) / 240 = 131072,
        // which is 2.0 in 16.16.
        scaleX = (mapAnim.frameWidth(0) << 16) / scaleX;
        scaleY = (mapAnim.frameHeight(0) << 16) / scaleY;
        arenaBundle = new AnimResource("/arenas.is.anim", false, false);
        previewAnim = arenaBundle.getSprite("preview");
        lockedAnim = arenaBundle.getSprite("locked");
        map = new AnimPlayer(mapAnim, 0);
        headerLabel = new TextLabel(Fonts.labelFont, new StringBuffer().append("").append(Strings.getString(95)).append("").toString());
        actionLabel = new TextLabel(Fonts.actionFont, new StringBuffer().append("").append(Strings.getString(100)).append("").toString());
        footerLabel = new TextLabel(Fonts.labelFont, new StringBuffer().append("").append(Strings.getString(103)).append("").toString());
        nodes[0] = new AnimPlayer(MainMenu.barAnim, 0);
        nodes[1] = new AnimPlayer(MainMenu.barAnim, 0);
        nodes[2] = new AnimPlayer(MainMenu.barAnim, 0);
        short barHeight = MainMenu.barAnim.frameHeight(0);
        // Row tops stack downward: header bar, a gap of one bar height plus margins, action bar,
        // map, footer bar, then the panel.
        headerY = 2;
        topY = 4 + barHeight;
        middleY = topY + GameScreen.toScreenY(6);
        lowerY = middleY + barHeight;
        footerY = lowerY + mapAnim.frameHeight(0);
        panelY = footerY + barHeight;
        // Preview size is captured as finals so the panel can read it. It is zero when there is no
        // preview sprite.
        final short previewWidth = previewAnim == null ? 0 : previewAnim.frameWidth(0);
        final short previewHeight = previewAnim == null ? 0 : previewAnim.frameHeight(0);
        // Detail panel with the preview on the left and the cursor box to its right, at least
        // three action-font rows high.
        panel = new Widget() {
            public int rowHeight;
            public int contentX;
            private final int boxHeight;
            private final int boxWidth;
            private final WorldMapScreen screen;

            {
                screen = WorldMapScreen.this;
                boxHeight = (int) previewHeight;
                boxWidth = (int) previewWidth;
                rowHeight = Fonts.actionFont.height() + 2;
            }

            public final void update() {
                // Height is the larger of the padded preview and three rows. A 40-high preview
                // with paddingY 2, against rows of 14, gives max(44, 42) = 44.
                bounds.height = (short) (boxHeight + 2 * screen.paddingY > rowHeight * 3 ? boxHeight + 2 * screen.paddingY : rowHeight * 3);
                contentX = boxWidth + 2 * screen.paddingX;
                screen.cursor.style = 3;
                screen.cursor.bounds.y = bounds.y;
                screen.cursor.bounds.x = (short) (contentX + GameScreen.toScreenX(4));
                screen.cursor.bounds.width = (short) (GameScreen.screenWidth - screen.cursor.bounds.x);
                screen.cursor.bounds.height = bounds.height;
                screen.cursor.layout();
            }

            private void drawPreview(Graphics g, int idx, int x) {
                if (WorldMapScreen.previewAnim != null) {
                    // Unlocked when within progress or in gameMode 1. Locked locations draw frame
                    // idx - 1 of the locked sprite.
                    if (idx <= MainMenu.levelProgress[1] || MainMenu.gameMode == 1) {
                        BoxedSprite.drawWithShadow(g, WorldMapScreen.previewAnim, idx, x, bounds.y + screen.paddingY, null);
                    } else {
                        BoxedSprite.drawWithShadow(g, WorldMapScreen.lockedAnim, idx - 1, x, bounds.y + screen.paddingY, null);
                    }
                }
            }

            public final void draw(Graphics g) {
                if (AnimSprite.clipDirty) {
                    g.setClip(0, 0, GameScreen.screenWidth * 2, GameScreen.screenHeight * 2);
                    AnimSprite.clipDirty = false;
                }
                if (WorldMapScreen.previewAnim == null) {
                    bounds.x = 0;
                }
                g.setColor(20620);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                g.setColor(10330);
                g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height);
                // While the plane flies, the preview slides in from -boxWidth and reaches its
                // padded x when animTime hits animDuration.
                if (screen.animTime < screen.animDuration) {
                    int t = (int) (((long) screen.animTime << 16) / screen.animDuration);
                    int offX = lerpPosition(t, -boxWidth, bounds.x + screen.paddingX);
                    drawPreview(g, WorldMapScreen.getSelected(), offX);
                } else {
                    drawPreview(g, WorldMapScreen.getSelected(), bounds.x + screen.paddingX);
                }
                if (WorldMapScreen.previewAnim == null) {
                    screen.cursor.bounds.x = 0;
                } else {
                    // During group painting the panel's bounds include the group origin. The
                    // cursor is not a group item, so it is placed from those bounds here.
                    screen.cursor.bounds.x = (short) (bounds.x + contentX + GameScreen.toScreenX(4));
                }
                screen.cursor.bounds.y = bounds.y;
                screen.cursor.draw(g);
            }
        };
        // update runs first so the panel height is known when its centre is computed below.
        panel.update();
        // Each item is placed by its centre: bars at the middle of their row, and the map at the
        // middle of its own row.
        addItem(headerLabel, headerY + barHeight / 2 + 0);
        addItem(actionLabel, middleY + barHeight / 2 + 0);
        addItem(map, lowerY + mapAnim.frameHeight(0) / 2);
        addItem(footerLabel, footerY + barHeight / 2 + 0);
        addItem(panel, panelY + panel.bounds.height / 2);
        layout();
    }

    private static void unloadBundles() {
        try {
            worldMapBundle.unload();
            arenaBundle.unload();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadBundles() {
        try {
            worldMapBundle.load();
            arenaBundle.load();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void refresh() {
        unloadBundles();
        pending = false;
        if (selected < 0 || selected > 4) {
            selected = 0;
        }
        // The header checks pendingState before gameMode. The action text checks gameMode first,
        // so mode 1 wins over pendingState 2 there.
        if (MainMenu.pendingState != 0) {
            headerLabel.setText(new StringBuffer().append("").append(Strings.getString(96)).append("").toString());
        } else if (MainMenu.gameMode == 1) {
            headerLabel.setText(new StringBuffer().append("").append(Strings.getString(98)).append("").toString());
        } else {
            headerLabel.setText(new StringBuffer().append("").append(Strings.getString(97)).append("").toString());
        }
        footerLabel.setText(getTitle(getSelected()));
        if (MainMenu.gameMode == 1) {
            actionLabel.setText(new StringBuffer().append("").append(Strings.getString(101)).append("").toString());
        } else if (MainMenu.pendingState == 2) {
            actionLabel.setText(new StringBuffer().append("").append(Strings.getString(102)).append("").toString());
        } else {
            actionLabel.setText(new StringBuffer().append("").append(Strings.getString(100)).append("").toString());
        }
        layout();
        // Track 2 is queued only when it is not already current, so re-entering does not restart
        // it.
        if (SoundPlayer.currentTrack != 2) {
            SoundPlayer.queueTrack(0, 2, true);
        }
        // Updates every widget, including panel and cursor sizes, then lays out again with the new
        // label widths.
        super.refresh();
        // Set last, so painting starts only after text and layout are ready.
        active = true;
    }

    public final void hide() {
        active = false;
        super.hide();
        loadBundles();
    }

    public final void layout() {
        // Column layout first. The bars are then pinned to the left edge at their row tops, and
        // the cursor text is rebuilt because the selection or progress may have changed.
        super.layout();
        nodes[0].bounds.x = 0;
        nodes[0].bounds.y = (short) headerY;
        nodes[1].bounds.x = 0;
        nodes[1].bounds.y = (short) middleY;
        nodes[2].bounds.x = 0;
        nodes[2].bounds.y = (short) footerY;
        cursor.clear();
        if (getSelected() > MainMenu.levelProgress[1] && MainMenu.gameMode != 1) {
            cursor.setText(Fonts.actionFont, new StringBuffer().append("").append(Strings.getString(112)).append("").toString());
        } else {
            cursor.setText(Fonts.actionFont, getAction(getSelected()));
        }
        cursor.layout();
    }

    // Interpolates from start to end by t, a 16.16 fixed-point fraction
    public static final int lerpPosition(int t, int start, int end) {
        // The difference becomes 16.16, is multiplied by t and shifted back, and its integer part
        // is added to start. For t 32768 (one half), start -40 and end 20, the result is -40 + 30
        // = -10.
        int i = end - start;
        int res = i < 0 ? -(-i << 16) : i << 16;
        int product = ((t ^ res) & 0x8000000) != 0 ? -(int) ((long) -t * res >> 16)
                : (int) ((long) t * res >> 16);
        return start + (product < 0 ? -(-product >> 16) : product >> 16);
    }

    private void paintPlane(Graphics g) {
        // animTime is clamped to 0..animDuration, so t below ranges over 0..65536.
        int timeDelta = animTime + FrameClock.frameDelta < 0 ? 0 : animTime + FrameClock.frameDelta > animDuration ? animDuration : animTime + FrameClock.frameDelta;
        animTime = timeDelta;
        int t = (int) (((long) animTime << 16) / animDuration);
        // Flights end at the centre of the selected location's marker frame, in map-relative
        // pixels.
        int markerX = toScreenX(markerOffsets[getSelected()][0]) + locationAnim.frameWidth(getSelected()) / 2;
        int markerY = toScreenY(markerOffsets[getSelected()][1]) + locationAnim.frameHeight(getSelected()) / 2;
        targetX = lerpPosition(t, fromX, markerX);
        targetY = lerpPosition(t, fromY, markerY);
        // targetX and targetY are map-relative, so the screen and map origins are added.
        int drawX = bounds.x + map.bounds.x + targetX;
        int drawY = bounds.y + map.bounds.y + targetY;
        // Frame 0 is used while the marker lies to the right of the plane, and frame 1 otherwise.
        // After arrival the frame stays fixed.
        if (animTime < animDuration) {
            planeFrame = markerX > targetX ? 0 : 1;
        }
        planeAnim.draw(g, planeFrame, drawX - (planeAnim.frameWidth(planeFrame) >> 1), drawY - (planeAnim.frameHeight(planeFrame) >> 1));
    }

    private void paintBlink(Graphics g) {
        blinkTimer += FrameClock.frameTicks;
        // With the defaults the marker is hidden from -200 to 50 and shown from 50 to 200, about
        // 250 ticks off and 150 on.
        if (blinkTimer > blinkDelay && locationAnim != null) {
            locationAnim.draw(g, getSelected(),
                    bounds.x + map.bounds.x + toScreenX(markerOffsets[getSelected()][0]),
                    bounds.y + map.bounds.y + toScreenY(markerOffsets[getSelected()][1]));
        }
        if (blinkTimer > blinkPeriod) {
            blinkTimer = -blinkPeriod;
        }
    }

    public final void paint(Graphics g) {
        if (!active) {
            return;
        }
        nodes[0].draw(g);
        nodes[1].draw(g);
        // Bar 2 state is 2 for a locked location, else 1 once activate has set pending, else 0.
        if (getSelected() > MainMenu.levelProgress[1] && MainMenu.gameMode != 1) {
            nodes[2].state = 2;
        } else {
            nodes[2].state = pending ? 1 : 0;
        }
        nodes[2].draw(g);
        // Bars draw before the items so the labels sit over them. The marker and plane draw after,
        // over the map.
        super.paint(g);
        paintBlink(g);
        paintPlane(g);
        if (MainMenu.gameMode != 1) {
            // Outside gameMode 1, arrows flank the footer label and swap frame every 200 ticks.
            blinkCountdown -= FrameClock.frameTicks;
            if (blinkCountdown < 0) {
                blinkCountdown += 200;
                blinkFrame = 1 - blinkFrame;
            }
            MainMenu.leftTriAnim.draw(g, blinkFrame, footerLabel.bounds.x - MainMenu.leftTriAnim.frameWidth(0) - 2,
                    footerLabel.bounds.y + footerLabel.bounds.height / 2 - MainMenu.leftTriAnim.frameHeight(0) / 2);
            MainMenu.rightTriAnim.draw(g, blinkFrame, footerLabel.bounds.x + footerLabel.bounds.width + 2,
                    footerLabel.bounds.y + footerLabel.bounds.height / 2 - MainMenu.rightTriAnim.frameHeight(0) / 2);
        }
    }

    public final void setSelected(int i) {
        // The remainder keeps the sign, so a negative i gives -2..0. applySelection wraps it once
        // confirmSelection commits it.
        pendingIndex = i % 3;
        Fonts.schedule(6, 2000);
    }

    public final void confirmSelection() {
        if (selected != pendingIndex) {
            // The current marker centre becomes the flight start, because applySelection copies
            // targetX/targetY into fromX/fromY.
            targetX = toScreenX(markerOffsets[getSelected()][0]) + locationAnim.frameWidth(getSelected()) / 2;
            targetY = toScreenY(markerOffsets[getSelected()][1]) + locationAnim.frameHeight(getSelected()) / 2;
            selected = pendingIndex;
            applySelection();
        }
        Fonts.schedule(7, 2000);
    }

    public final void activate() {
        // Allowed for unlocked locations, when pendingState is 2, or in gameMode 1.
        if (getSelected() <= MainMenu.levelProgress[1] || MainMenu.pendingState == 2 || MainMenu.gameMode == 1) {
            pending = true;
            MemoryGameScreen.refreshAll();
        }
    }

    private void applySelection() {
        // Wraps into 0..2, so -1 becomes 2 and 3 becomes 0.
        while (selected < 0) {
            selected += 3;
        }
        while (selected > 2) {
            selected -= 3;
        }
        footerLabel.setText(getTitle(getSelected()));
        // Starts from the last drawn point, so a change made mid-flight continues from where the
        // plane is.
        fromX = targetX;
        fromY = targetY;
        animTime = 0;
        layout();
    }

    public final boolean handleKey(int held, int flags) {
        // Input is ignored in gameMode 1 or pendingState 2, yet the key is always reported as
        // handled.
        if (MainMenu.gameMode != 1 && MainMenu.pendingState != 2) {
            if ((held & 2) != 0) {
                selected--;
            }
            if ((held & 4) != 0) {
                selected++;
            }
            // Mask 6 matches either direction bit. Pressing both leaves selected unchanged but
            // still restarts the flight.
            if ((held & 6) != 0) {
                applySelection();
            }
            // Mask 528 matches bit 16 or bit 512.
            if ((held & 528) != 0) {
                activate();
            }
        }
        return true;
    }
}
