/*
 * Draws a sprite frame inside a black drop shadow and a white outline. BoxedSprite is an
 * AnimPlayer whose bounds grow by 3 pixels to hold that frame, and its paint hands the current
 * GameScreen clip to the static drawWithShadow, which has separate clipped and unclipped paths.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class BoxedSprite extends AnimPlayer {
	public BoxedSprite(AnimSprite sprite, int frameIndex) {
		super(sprite, frameIndex);
		bounds.width += 3;
		bounds.height += 3;
	}

	public static void drawWithShadow(Graphics g, AnimSprite sprite,
			int frameIndex, int x, int y, int[] clip) {
		if (clip == null) {
			// A clipped draw leaves a narrow clip and sets clipDirty, so the unclipped path widens
			// the clip to twice the screen size only when that flag is set. The check is repeated
			// after paintFrame, which may dirty the clip again.
			if (AnimSprite.clipDirty) {
				g.setClip(0, 0, GameScreen.screenWidth * 2,
						GameScreen.screenHeight * 2);
				AnimSprite.clipDirty = false;
			}
			g.setColor(0);
			g.fillRect(x + 2, y + 2, sprite.getWidth(frameIndex) + 2,
					sprite.getHeight(frameIndex) + 2);
			sprite.paintFrame(g, frameIndex, x + 1, y + 1);
			if (AnimSprite.clipDirty) {
				g.setClip(0, 0, GameScreen.screenWidth * 2,
						GameScreen.screenHeight * 2);
				AnimSprite.clipDirty = false;
			}
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, sprite.getWidth(frameIndex) + 1,
					sprite.getHeight(frameIndex) + 1);
		} else {
			// The clip is applied before paintFrame and again before the outline, and clipDirty is
			// set so that a later unclipped call widens the clip.
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimSprite.clipDirty = true;
			g.setColor(0);
			g.fillRect(x + 2, y + 2, sprite.getWidth(frameIndex) + 2,
					sprite.getHeight(frameIndex) + 2);
			sprite.paintFrame(g, frameIndex, x + 1, y + 1, clip);
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimSprite.clipDirty = true;
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, sprite.getWidth(frameIndex) + 1,
					sprite.getHeight(frameIndex) + 1);
		}
	}

	public final void paint(Graphics g) {
		// The clip is copied into the static AnimPlayer.clipRect, which all instances share during
		// the draw.
		AnimPlayer.clipRect[0] = GameScreen.clip.x;
		AnimPlayer.clipRect[1] = GameScreen.clip.y;
		AnimPlayer.clipRect[2] = GameScreen.clip.width;
		AnimPlayer.clipRect[3] = GameScreen.clip.height;
		drawWithShadow(g, sprite, frame, bounds.x, bounds.y, AnimPlayer.clipRect);
	}
}
