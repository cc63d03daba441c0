/*
 * A vertical menu of Item widgets with one selected index. addItem appends an item and sets this
 * panel as its owner. handleKey moves or activates the selection on newly pressed keys.
 * layoutItems spaces the non-hidden items evenly, and paint draws them. Selection moves wrap
 * around the list and skip items that are hidden or not selectable.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectionPanel extends BaseScreen {
	public Vector items;
	public int selected = 0;
	public boolean centered = false;

	public SelectionPanel() {
		this.items = new Vector();
	}

	public final void addItem(Item uiItem) {
		this.items.addElement(uiItem);
		uiItem.owner = this;
	}

	public final Item selectedItem() {
		return (Item) this.items.elementAt(this.selected);
	}

	private void selectPrevious() {
		// With at most 2×size steps the loop stops even when no item qualifies, leaving the
		// selection on whatever item it reached.
		int attempts = this.items.size() * 2;
		Item candidate;
		do {
			this.selected--;
			while (this.selected < 0) {
				// Wraps the index into 0..size-1, so with 4 items, -1 becomes 3.
				this.selected += this.items.size() - 1 - 0 + 1;
			}
			while (this.selected > this.items.size() - 1) {
				this.selected -= this.items.size() - 1 - 0 + 1;
			}
			candidate = (Item) this.items.elementAt(this.selected);
		} while (!(--attempts <= 0 || (candidate.selectable
				&& !candidate.hidden)));
	}

	public final void selectNext() {
		int attempts = this.items.size() * 2;
		Item candidate;
		do {
			this.selected++;
			while (this.selected < 0) {
				this.selected += this.items.size() - 1 - 0 + 1;
			}
			while (this.selected > this.items.size() - 1) {
				this.selected -= this.items.size() - 1 - 0 + 1;
			}
			candidate = (Item) this.items.elementAt(this.selected);
		} while (!(--attempts <= 0 || (candidate.selectable
				&& !candidate.hidden)));
	}

	private void activateSelected() {
		((Item) this.items.elementAt(this.selected)).activate();
	}

	public final void refresh() {
		// The index is stepped back first so the search begins at the current item itself, which
		// keeps it if it is still selectable. Items are then updated before layout so that layout
		// sees their current sizes and hidden flags.
		this.selected--;
		int attempts = this.items.size() * 2;
		Item candidate;
		do {
			this.selected++;
			while (this.selected < 0) {
				this.selected += this.items.size() - 1 - 0 + 1;
			}
			while (this.selected > this.items.size() - 1) {
				this.selected -= this.items.size() - 1 - 0 + 1;
			}
			candidate = (Item) this.items.elementAt(this.selected);
		} while (!(--attempts <= 0 || (candidate.selectable
				&& !candidate.hidden)));
		for (int i = 0; i < this.items.size(); ++i) {
			Item item = (Item) this.items.elementAt(i);
			item.update();
		}
		this.layoutItems();
	}

	public final void onEnter() {
	}

	// Spreads the visible items evenly over the panel height
	public final void layoutItems() {
		// The leftover height is split into visibleCount+1 equal gaps. For example, a height of
		// 100 with visible items of heights 20 and 30 gives a gap of 16 and y offsets of 16 and
		// 52.
		int itemCount = this.items.size();
		int totalHeight = 0;
		int visibleCount = 0;
		short maxWidth = 0;
		for (int i = 0; i < itemCount; ++i) {
			Item item = (Item) this.items.elementAt(i);
			Widget widget = item;
			if (!item.hidden) {
				totalHeight += (short) widget.bounds.height;
				if (widget.bounds.width > maxWidth) {
					maxWidth = widget.bounds.width;
				}
				visibleCount++;
			}
		}
		int itemGap = (int) (this.bounds.height - totalHeight) / (visibleCount + 1);
		int currentY = itemGap;
		for (int j = 0; j < itemCount; ++j) {
			Item current = (Item) this.items.elementAt(j);
			Widget aggregateWidget = current;
			if (current.hidden) {
				continue;
			}
			Rect r = aggregateWidget.bounds;
			// When centered is set, every item shares the left edge that centres the widest item;
			// otherwise each item is centred on its own width.
			if (this.centered) {
				r.x = (short) (this.bounds.x + (this.bounds.width - maxWidth) / 2);
			} else {
				r.x = (short) (this.bounds.x + (this.bounds.width - r.width) / 2);
			}
			r.y = (short) (this.bounds.y + currentY);
			currentY += r.height + itemGap;
		}
	}

	public final void paint(Graphics g) {
		int count = this.items.size();
		for (int i = 0; i < count; ++i) {
			Item item;
			if (!(item = (Item) this.items.elementAt(i)).hidden) {
				item.paint(g);
			}
		}
	}

	public final boolean handleKey(int keys, int pressed) {
		// (keys ^ prevKeyState) & keys keeps only the bits pressed this frame, so holding a key
		// does not repeat the action. At most one action runs per call, tried in the order bit 1,
		// bit 8, then bits 0x210. The result is true only for newly pressed bits 1, 8 or 16 (25),
		// so a 0x200 press alone activates the item but returns false.
		if (((keys ^ GameScreen.prevKeyState) & keys & 1) != 0) {
			selectPrevious();
		} else if (((keys ^ GameScreen.prevKeyState) & keys & 8) != 0) {
			selectNext();
		} else if (((keys ^ GameScreen.prevKeyState) & keys & 0x210) != 0) {
			activateSelected();
		}
		return ((keys ^ GameScreen.prevKeyState) & keys & 25) != 0;
	}
}
