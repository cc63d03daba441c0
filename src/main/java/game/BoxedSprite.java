package game;

import javax.microedition.lcdui.Graphics;

public final class BoxedSprite extends AnimPlayer {
	public BoxedSprite(AnimSprite sprite, int frameIndex) {
		super(sprite, frameIndex);
		bounds.c += 3;
		bounds.d += 3;
	}

	public static void drawWithShadow(Graphics g, AnimSprite sprite,
			int frameIndex, int x, int y, int[] clip) {
		if (clip == null) {
			if (AnimSprite.clipped) {
				g.setClip(0, 0, GameScreen.screenWidth * 2,
						GameScreen.screenHeight * 2);
				AnimSprite.clipped = false;
			}
			g.setColor(0);
			g.fillRect(x + 2, y + 2, sprite.getWidth(frameIndex) + 2,
					sprite.getHeight(frameIndex) + 2);
			sprite.paintFrame(g, frameIndex, x + 1, y + 1);
			if (AnimSprite.clipped) {
				g.setClip(0, 0, GameScreen.screenWidth * 2,
						GameScreen.screenHeight * 2);
				AnimSprite.clipped = false;
			}
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, sprite.getWidth(frameIndex) + 1,
					sprite.getHeight(frameIndex) + 1);
		} else {
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimSprite.clipped = true;
			g.setColor(0);
			g.fillRect(x + 2, y + 2, sprite.getWidth(frameIndex) + 2,
					sprite.getHeight(frameIndex) + 2);
			sprite.paintFrame(g, frameIndex, x + 1, y + 1, clip);
			g.setClip(clip[0], clip[1], clip[2], clip[3]);
			AnimSprite.clipped = true;
			g.setColor(0xFFFFFF);
			g.drawRect(x, y, sprite.getWidth(frameIndex) + 1,
					sprite.getHeight(frameIndex) + 1);
		}
	}

	public final void paint(Graphics g) {
		AnimPlayer.clipRect[0] = GameScreen.clip.a;
		AnimPlayer.clipRect[1] = GameScreen.clip.b;
		AnimPlayer.clipRect[2] = GameScreen.clip.c;
		AnimPlayer.clipRect[3] = GameScreen.clip.d;
		drawWithShadow(g, sprite, frame, bounds.a, bounds.b, AnimPlayer.clipRect);
	}
}
