/*
 * Generates a layered grid level of horizontal and vertical segments, then plays it one tick at a
 * time and draws it. generate, or load from a save, fills nodes, pieces and pieceTimers.
 * createImages must run before paint, which reads the decoded image arrays; release drops either
 * the images alone or everything. Each tick reads game.keyStates to move piece 0, the player,
 * along its segment, through doors and across layer links, applies pickups, and advances the other
 * pieces, which chase, flee or wander. paint then renders a five-cell side view cached in
 * panelCache, a minimap and the HUD gauges from the same shared state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainScene {
	/**
	 * Leaves game and every data table null, while all other methods read them.
	 */
	public MainScene() {
	}
	
	/**
	 * itemSprites is read as one triple per item id (28 ids) and tileSprites as one triple per HUD
	 * image (33 images), each triple being two values for decodeImage plus a theme flag.
	 * headerSprites holds five values for each of five animation strips, frameCounts gives one
	 * frame count per strip, and tileKinds gives one kind per item id, counting from id 5.
	 */
	public MainScene(Scooby game) {
		this.game = game;
		this.game.loadBank(1);
		
		tileKinds = this.game.copyData(22103, 23);
		frameCounts = this.game.copyData(22126, 5);
		itemSprites = this.game.readIntArray(22131, 336);
		tileSprites = this.game.readIntArray(22467, 396);
		headerSprites = this.game.readIntArray(22863, 100);
	}
	
	/**
	 * For dir 0, neighbor only has to share spot's row, meaning the same quotient by width. For
	 * dir 1, it only has to lie inside the width*height grid. With width 10, spot 19 and neighbor
	 * 20 fail for dir 0 (row 1 against row 2) but pass for dir 1.
	 */
	public boolean inBounds(int spot, int neighbor, int dir) {
		if (dir == 0) {
			if (neighbor / width != spot / width) return false;
		} else {
			if (neighbor >= width * height || neighbor < 0) return false;
		}
		return true;
	}
	
	/**
	 * Builds the level in a temporary nodeMap holding five bytes per cell per layer: item id,
	 * pickup code, horizontal segment id, vertical segment id and flags. It then packs that map
	 * into per-segment records in nodes and places the pieces. A higher difficulty gives larger
	 * grids, more layers, more gates, more hidden branches and more pickups.
	 */
	public void generate(boolean setNightMode, int difficulty) {
		// At difficulty 2, minLength is 9+3/2=10, maxLength is 14 and difficultyFactor starts at
		// 13. From difficulty 5 on, lengths are fixed at 12..20.
		int minLength = 9;
		if (difficulty < 5) {
			minLength += (difficulty + 1) / 2;
		} else {
			minLength = 12;
		}
		
		int maxLength = 10;
		if (difficulty < 5) {
			maxLength += difficulty * 2;
		} else {
			maxLength = 20;
		}
		
		int difficultyFactor = 11;
		if (difficulty < 6) {
			difficultyFactor += difficulty;
		} else {
			difficultyFactor = 17;
		}

		// difficultyFactor becomes the number of enemy pieces per layer. At difficulty 0 it is
		// (11..16)/6, so 1 or 2; from difficulty 6 on it is (17..22)/6, so 2 or 3.
		difficultyFactor = (difficultyFactor + this.game.randomInt(6)) / 6;
		nightMode = setNightMode;
		
		int themeIndex = (nightMode ? 1 : 0);
		
		// At difficulty 3 this gives (4 or 5)>>1 = 2 layers; from difficulty 7 on it gives (8 or
		// 9)>>1 = 4 layers.
		layers = (byte) (1 + (difficulty < 7 ? difficulty : 7));
		layers += this.game.randomInt(2);
		layers >>= 1;
		
		width = (byte) (this.game.randomInt(maxLength + 1 - minLength) + minLength);
		height = (byte) (this.game.randomInt(maxLength + 1 - minLength) + minLength);
		
		// The number of code-4 pickups the player must collect, from difficulty+1 to difficulty+3.
		goal = (byte) (this.game.randomInt(3) + difficulty + 1);
		
		// Cell c of layer p starts at (p*width*height + c)*5. Segment slots start at -1 (no
		// segment) and flags start at 0.
		byte[] nodeMap = new byte[width * height * layers * 5];
		for (int i = 0; i < width * height * layers; i++) {
			nodeMap[i * 5] = -1;
			nodeMap[i * 5 + 1] = -1;
			nodeMap[i * 5 + 2] = -1;
			nodeMap[i * 5 + 3] = -1;
		}
		
		byte[] nodeCount = new byte[layers];

		// Night levels put the player on layer 1 when there are several layers; day levels use the
		// top layer.
		int originLayer = (nightMode ? (layers > 1 ? 1 : 0) : layers - 1);
		// Five bytes per piece: layer, segment id, cell slot along the segment, sub-cell fraction
		// (256 per cell) and heading ±1. Piece 0 is the player, followed by difficultyFactor
		// enemies per layer.
		pieces = new byte[(difficultyFactor * layers + 1) * 5];
		
		// Every layer gets four border segments: id 0 is the left column, 1 the right column, 2
		// the top row and 3 the bottom row. Each edge cell therefore already lies on a segment,
		// which lets the later walks stop there, and ids 0..3 are used, so nodeCount starts at 4.
		for (int p = 0; p < layers; p++) {
			int offset = p * width * height;
			for (int i = 0; i < height; i++) nodeMap[(i * width + offset) * 5 + 3] = 0;
			for (int i = 0; i < height; i++) nodeMap[((i + 1) * width - 1 + offset) * 5 + 3] = 1;
			for (int i = 0; i < width; i++) nodeMap[(i + offset) * 5 + 2] = 2;
			for (int i = 0; i < width; i++) nodeMap[(i + (height - 1) * width + offset) * 5 + 2] = 3;
			nodeCount[p] = 4;
		}
		
		for (int p = 0; p < layers; p++) {
			int offset = p * width * height;
			int connections = this.game.randomInt(maxLength + 1 - minLength) + minLength - 2;
			for (int i = 0; i < connections; i++) {
				boolean valid = true;
				// Even attempts run horizontally (dir 0) and odd attempts vertically.
				int dir = i & 1;
				int start;
				// The start cell must lie on a perpendicular segment (slot 3-dir) and must not
				// already carry a segment of this direction (slot 2+dir).
				do {
					start = this.game.randomInt(width * height);
				} while (nodeMap[(start + offset) * 5 + 3 - dir] == -1 || nodeMap[(start + offset) * 5 + 2 + dir] != -1);
				int test = start;
				int size = 0;
				// The step is ±1 horizontally or ±width vertically. The walk stops on leaving the
				// grid or on meeting a perpendicular segment. If the stopping cell already holds a
				// same-direction segment, the new one would overlap it, so valid is cleared.
				int modifier = this.game.randomInt(2) * 2 - 1;
				if (dir == 1) modifier *= width;
				do {
					size++;
					test += modifier;
				} while (inBounds(start, test, dir) && nodeMap[(test + offset) * 5 + 3 - dir] == -1);
				if (!inBounds(start, test, dir)) {
					size--;
				} else if (nodeMap[(test + offset) * 5 + 2 + dir] != -1) {
					valid = false;
				}
				// The chance is difficulty*5 percent, capped at 25. By day the origin layer never
				// gets gates; by night only layers below originLayer, or layer 3, do. The gate
				// becomes flag bit 0, which tick treats as falling unless shielded.
				boolean gate = (nightMode ? !(p >= originLayer && p != 3) : !(p == originLayer)) && this.game.randomInt(100) >= 100 - (difficulty < 6 ? difficulty * 5 : 25);
				
				// A size above 2 gives a segment of size+1 cells (at least 4) that runs from one
				// perpendicular segment to another. For example, start 12, modifier +1 and a wall
				// met at cell 17 give size 5 and cells 12..17.
				if (valid && size > 2) {
					// One time in three the connection is L-shaped: a leg of cross+1 cells (at
					// least 3, as pieces need) along dir, then a perpendicular leg from its end.
					// Each leg gets its own id, and nothing is written if the second leg is too
					// short.
					if (this.game.randomInt(3) == 2) {
						int modifier2 = this.game.randomInt(2) * 2 - 1;
						int cross = this.game.randomInt(size - 2) + 2;
						int stop = start + cross * modifier;
						if (dir == 0) modifier2 *= width;
						test = stop;
						int size2 = 0;
						do {
							size2++;
							test += modifier2;
						} while (inBounds(stop, test, 1 - dir) && nodeMap[(test + offset) * 5 + 2 + dir] == -1);
						if (!inBounds(stop, test, 1 - dir)) {
							size2--;
						} else if (nodeMap[(test + offset) * 5 + 3 - dir] != -1) {
							valid = false;
						}
						if (valid && size2 > 2) {
							nodeMap[(start + offset) * 5 + 4] = (byte) (gate ? 1 : 0);
							for (int i2 = 0; i2 <= cross; i2++) {
								nodeMap[(start + i2 * modifier + offset) * 5 + 2 + dir] = nodeCount[p];
							}
							nodeCount[p]++;
							nodeMap[(stop + offset) * 5 + 4] = (byte) (gate ? 1 : 0);
							for (int i2 = 0; i2 <= size2; i2++) {
								nodeMap[(stop + i2 * modifier2 + offset) * 5 + 3 - dir] = nodeCount[p];
							}
							nodeCount[p]++;
						}
						continue;
					} else {
						// Cells 0..size inclusive are written, so both end cells carry the id and
						// later become this segment's end neighbours.
						nodeMap[(start + offset) * 5 + 4] = (byte) (gate ? 1 : 0);
						for (int i2 = 0; i2 <= size; i2++) {
							nodeMap[(start + i2 * modifier + offset) * 5 + 2 + dir] = nodeCount[p];
						}
						nodeCount[p]++;
					}
				}
			}
			
			// Every layer but the top gets exactly one link segment, retried until one fits. Its
			// start cell gets flag 16, and a new segment one layer up starts at the same cell with
			// flag 32. These become end values 100 and -100, which the player follows to change
			// layer. The last cell of the lower segment and the cells of the upper one, all but its
			// last, get -2 across them so nothing crosses the link.
			if (p != layers - 1) {
				while (true) {
					int dir = this.game.randomInt(2);
					boolean valid = true;
					int start;
					do {
						start = this.game.randomInt(width * height);
					} while (nodeMap[(start + offset) * 5 + 3 - dir] == -1 || nodeMap[(start + offset) * 5 + 2 + dir] != -1);
					int test = start;
					int size = 0;
					int size2 = 0;
					int stop = 0;
					int modifier = this.game.randomInt(2) * 2 - 1;
					if (dir == 1) modifier *= width;
					do {
						size++;
						test += modifier;
					} while (inBounds(start, test, dir) && nodeMap[(test + offset) * 5 + 3 - dir] == -1);
					if (!inBounds(start, test, dir)) {
						size--;
					} else if (nodeMap[(test + offset) * 5 + 2 + dir] != -1) {
						valid = false;
					}
					// The lower segment is cut at a random stop 1..size-1 cells in. size2 then
					// counts the cells from stop to the grid edge in the same direction, ignoring
					// other segments, and these cells become the upper-layer segment.
					if (size >= 2) {
						size = this.game.randomInt(size - 1) + 1;
						stop = start + size * modifier;
						test = stop;
						do {
							size2++;
							test += modifier;
						} while (inBounds(start, test, dir));
						size2--;
					}
					if (valid && size >= 3 && size2 >= 3) {
						nodeMap[(start + offset) * 5 + 4] = 16;
						for (int i = 0; i <= size; i++) {
							nodeMap[(start + i * modifier + offset) * 5 + 2 + dir] = nodeCount[p];
						}
						nodeCount[p]++;
						nodeMap[(stop + offset) * 5 + 3 - dir] = -2;
						nodeMap[(stop + offset + width * height) * 5 + 4] = 32;
						for (int i = 0; i <= size2; i++) {
							nodeMap[(stop + i * modifier + offset + width * height) * 5 + 2 + dir] = nodeCount[p + 1];
							if (i != size2) nodeMap[(stop + i * modifier + offset + width * height) * 5 + 3 - dir] = -2;
						}
						nodeCount[p + 1]++;
						// The chance is 4, 24 and 44 percent at difficulties 0, 1 and 2, and 64
						// percent from 3 on. Flag 4 or 8 is ORed onto the stop cell of the lower
						// or upper segment, chosen by layer and step sign. An ammo pickup (code 1)
						// goes to a cell in that layer that lies on exactly one segment, has no
						// pickup yet, and is not on the segment just made.
						if (nightMode && this.game.randomInt(100) > (difficulty < 3 ? 95 - difficulty * 20 : 35)) {
							int dest = (p >= originLayer ? p : p + 1);
							nodeMap[(stop + offset + (dest == p ? 0 : (width * height))) * 5 + 4] |= (modifier > 0 && dest == p || modifier < 0 && dest != p) ? 4 : 8;
							int test2;
							do {
								test2 = this.game.randomInt(width * height) + dest * width * height;
							} while (nodeMap[(test2) * 5 + 2 + dir] == nodeCount[dest] - 1 || nodeMap[(test2) * 5 + 2] * nodeMap[(test2) * 5 + 3] >= 0 || nodeMap[(test2) * 5 + 1] != -1);
							nodeMap[(test2) * 5 + 1] = 1;
						}
						break;
					}
				}
			}
			
			// Plain branches exist only by day, up to connections/2-1 of them. For example, 12
			// connections at difficulty 2 give 12*8>>5 = 3 hidden branches.
			int plainSegments = (nightMode ? 0 : this.game.randomInt(connections >> 1));
			int hiddenSegments = 0;
			if (difficulty > 5) {
				hiddenSegments = connections >> 1;
			} else {
				hiddenSegments = (connections * (4 + (difficulty << 1))) >> 5;
			}
			int itemId = 0;

			// The first plainSegments attempts build plain dead-end branches, and the remaining
			// ones build hidden branches.
			for (int i = 0; i < hiddenSegments + plainSegments; i++) {
				boolean valid = true;
				int dir = this.game.randomInt(2);
				int start;
				do {
					start = this.game.randomInt(width * height);
				} while (nodeMap[(start + offset) * 5 + 3 - dir] == -1 || nodeMap[(start + offset) * 5 + 2 + dir] != -1);
				int test = start;
				int size = 0, length = 0;
				int modifier = this.game.randomInt(2) * 2 - 1;
				if (dir == 1) modifier *= width;
				do {
					size++;
					test += modifier;
				} while (inBounds(start, test, dir) && nodeMap[(test + offset) * 5 + 3 - dir] == -1);
				if (!inBounds(start, test, dir)) {
					size--;
				} else if (nodeMap[(test + offset) * 5 + 2 + dir] != -1) {
					valid = false;
				}
				// length is 2..size-1, so the branch ends short of the segment it was heading for:
				// a dead end of length+1 cells. Hidden branches get flag 2 at their start and -2
				// across every cell but the first, which keeps crossing segments off them.
				if (valid && size > 3) {
					length = this.game.randomInt(size - 2) + 2;

					nodeMap[(start + offset) * 5 + 4] = (byte) (i < plainSegments ? 0 : 2);
					for (int i2 = 0; i2 <= length; i2++) {
						nodeMap[(start + i2 * modifier + offset) * 5 + 2 + dir] = nodeCount[p];
						if (i2 != 0 && i >= plainSegments) {
							nodeMap[(start + i2 * modifier + offset) * 5 + 3 - dir] = -2;
						}
					}
					nodeCount[p]++;
					
					if (i >= plainSegments) {
						itemId = this.game.randomInt(23) + 5;
						
						// Item ids run 5..27 and tileKinds is indexed by id-5. Ids whose sprite
						// belongs to the other theme (itemSprites[id*3+2] == 1-themeIndex) are
						// rejected, because createImages does not decode them.
						while (tileKinds[itemId - 5] != 2 || itemSprites[itemId * 3 + 2] == 1 - themeIndex) {
							itemId = this.game.randomInt(23) + 5;
						}
						// The item sits on the start cell, the junction with the parent segment.
						// It is therefore recorded among the parent's contents at the same slot as
						// the door into the branch, where findSibling sees it.
						nodeMap[(start + offset) * 5] = (byte) itemId;
					}
				}
			}
			
			if (p == originLayer) {
				// The player starts on the bottom border (id 3) of originLayer. That border begins
				// at column 0, so the column equals the slot, and -128 read unsigned is 128, the
				// middle of the cell.
				pieces[0] = (byte) p;
				boolean junction = false;
				byte i2;
				do {
					// The loop repeats while the chosen column also carries a vertical segment.
					// Columns 0 and width-1 always do, so an interior column is picked.
					i2 = (byte) this.game.randomInt(width);
					junction = nodeMap[(i2 + (height - 1) * width + offset) * 5 + 2] != -1 && nodeMap[(i2 + (height - 1) * width + offset) * 5 + 3] != -1;
				} while (junction);
				nodeMap[(i2 + (height - 1) * width + offset) * 5] = (nightMode ? (byte) 9 : (byte) 27);
				pieces[1] = 3;
				pieces[2] = i2;
				pieces[3] = -128;
				facingRight = true;
			}
			
			// Cells on at least one segment get a random decoration with a 2-in-5 chance, but only
			// if they are empty and not a junction. Ids 9, 10, 26 and 27, and sprites of the other
			// theme, are excluded.
			for (int i = 0; i < width * height; i++) {
				if (nodeMap[(i + offset) * 5 + 2] >= 0 || nodeMap[(i + offset) * 5 + 3] >= 0) {
					if (this.game.randomInt(5) > 2) {
						if (nodeMap[(i + offset) * 5] == -1) {
							if (nodeMap[(i + offset) * 5 + 2] >= 0 && nodeMap[(i + offset) * 5 + 3] >= 0) continue;
							itemId = this.game.randomInt(23) + 5;
							
							while (itemId == 10 || itemId == 9 || itemId == 26 || itemId == 27 || itemSprites[itemId * 3 + 2] == 1 - themeIndex) {
								itemId = this.game.randomInt(23) + 5;
							}
							nodeMap[(i + offset) * 5] = (byte) itemId;
						}
					}
				}
			}
		}
		
		// The rounds place life pickups (code 0), goal pickups (code 4, goal of them),
		// heat-lowering pickups (code 3) and, only when there are several layers, one shield (code
		// 2) on originLayer.
		for (int p = 0; p < (layers != 1 ? 4 : 3); p++) {
			int count = 0; 
			int targetCode = 0;
			if (p == 0) {
				// At difficulty 1 this is 1 or 2 life pickups; from difficulty 4 on it is 3 to 5.
				count = this.game.randomInt(difficulty < 4 ? 2 : 3) + (difficulty < 3 ? difficulty : 3);
				targetCode = 0;
			} else if (p == 1) {
				count = goal;
				targetCode = 4;
			} else if (p == 2) {
				count = this.game.randomInt(difficulty + 1);
				targetCode = 3;
			} else {
				count = 1;
				targetCode = 2;
			}
			
			for (int i = 0; i < count; i++) {
				int target = -1;
				do {
					if (p == 3) {
						target = this.game.randomInt(width * height) + originLayer * width * height;
					} else {
						target = this.game.randomInt(width * height * layers);
					}
					
					// With chance difficulty/(difficulty+1), the cell must already hold an item:
					// any item in round 0, kind 2 for goals, kind 1 otherwise. Higher difficulty
					// therefore hides more pickups under items. At difficulty 0, randomInt(1) is
					// always 0, so no item is required.
					if (this.game.randomInt(difficulty + 1) != 0) {
						if (nodeMap[(target) * 5] == -1 || (p == 1 && tileKinds[nodeMap[target * 5] - 5] != 2 || p > 1 && tileKinds[nodeMap[target * 5] - 5] != 1)) {
							target = -1;
						}
					}
				} while (target == -1 || nodeMap[target * 5 + 2] == -1 && nodeMap[target * 5 + 3] == -1 || nodeMap[target * 5 + 2] != -1 && nodeMap[target * 5 + 3] != -1 || nodeMap[target * 5 + 1] != -1);
				nodeMap[(target) * 5 + 1] = (byte) targetCode;
			}
		}
		
		// Record per segment: [0] x and [1] y of its first cell, [2] 1 for horizontal or 0 for
		// vertical, [3] cell count, [4] low flag nibble, [5] and [6] start and end neighbours, [7]
		// entry count, then entries of three bytes each.
		nodes = new byte[layers][][];
		for (int p = 0; p < layers; p++) {
			int offset = p * width * height;
			nodes[p] = new byte[nodeCount[p]][];
			for (int i = 0; i < width * height; i++) {
				for (int dir = 0; dir < 2; dir++) {
					byte arrow = (byte) (dir == 0 ? 1 : width); // E : S
					byte num = nodeMap[(i + offset) * 5 + 2 + dir];
					// The row-major scan meets each segment first at its lowest-index (leftmost or
					// topmost) cell, so all content slots count from that cell.
					if (num >= 0 && nodes[p][num] == null) { // first cell of this segment
						// extra counts doors (perpendicular segments on inner cells), pickups and
						// items. The first cell's crossing is skipped here and the last cell's
						// crossing is removed below, because those two become neighbours [5] and
						// [6] instead of doors.
						int start = i, size = 0, extra = 0;
						while (inBounds(i, start, dir) && nodeMap[(start + offset) * 5 + 2 + dir] == num) {
							if (start != i && nodeMap[(start + offset) * 5 + 3 - dir] >= 0) {
								extra++; // for sides
							}
							if (nodeMap[(start + offset) * 5 + 1] != -1) extra++; // for pickups
							if (nodeMap[(start + offset) * 5] != -1) extra++;
							size++;
							start += arrow;
						}
						int end = start - arrow;
						if (end != i && nodeMap[(end + offset) * 5 + 3 - dir] >= 0) extra--;
						
						nodes[p][num] = new byte[8 + extra * 3];
						nodes[p][num][0] = (byte) (i % width);
						nodes[p][num][1] = (byte) (i / width);
						nodes[p][num][2] = (byte) (1 - dir);
						nodes[p][num][3] = (byte) size;
						
						// The link flags 16 and 32 are read from the combined ends only to produce
						// ±100 neighbours. Only bits 0..3 are stored: 1 gate, 2 hidden, 4 and 8
						// end locks.
						byte endFlags = (byte) (nodeMap[(i + offset) * 5 + 4] | nodeMap[(end + offset) * 5 + 4]);
						nodes[p][num][4] = (byte) (endFlags & 0xF);
						
						// An end neighbour is the perpendicular segment id if there is one,
						// otherwise 100 or -100 for a layer link, otherwise -1 for a dead end. A
						// -2 counts as no segment here.
						for (int k = 0; k < 2; k++) {
							int testNum = nodeMap[((k == 0 ? i : end) + offset) * 5 + 3 - dir];
							int endSlot = (k == 0 ? 5 : 6);
							if (testNum >= 0) {
								nodes[p][num][endSlot] = (byte) testNum;
							} else if ((endFlags & 0x10) == 16) { 
								nodes[p][num][endSlot] = 100;
							} else if ((endFlags & 0x20) == 32) {
								nodes[p][num][endSlot] = -100;
							} else {
								nodes[p][num][endSlot] = -1;
							}
						}
						
						nodes[p][num][7] = (byte) extra;
						int index = 0;
						start = i;
						// Entries are written in slot order. A door is (target id, 10 by night or
						// 26 by day, slot); an item is (99, id, slot), with id -1 on end cells; a
						// pickup is (99, code, slot).
						for (int i2 = 0; i2 < nodes[p][num][3]; i2++) { // scan for contents
							if (start != i && start != end && nodeMap[(start + offset) * 5 + 3 - dir] >= 0) { // door
								nodes[p][num][8 + index] = nodeMap[(start + offset) * 5 + 3 - dir];
								nodes[p][num][9 + index] = (nightMode ? (byte) 10 : (byte) 26);
								nodes[p][num][10 + index] = (byte) i2;
								index += 3;
							}
							
							if (nodeMap[(start + offset) * 5] != -1) { // item
								nodes[p][num][8 + index] = 99;
								nodes[p][num][9 + index] = (start != i && start != end ? nodeMap[(start + offset) * 5] : -1);
								nodes[p][num][10 + index] = (byte) i2;
								index += 3;
							}
							
							if (nodeMap[(start + offset) * 5 + 1] != -1) { // pickup
								nodes[p][num][8 + index] = 99;
								nodes[p][num][9 + index] = nodeMap[(start + offset) * 5 + 1];
								nodes[p][num][10 + index] = (byte) i2;
								index += 3;
								
								nodeMap[(start + offset) * 5 + 1] = -1; // erase to prevent double counting
							}
							
							start += arrow;
						}
					}
				}
			}
			
			// Any entry holding item id 14 is blanked to -1, so it is neither drawn nor found by
			// the pickup searches.
			for (int i = 0; i < nodeCount[p]; i++) {
				byte extra = nodes[p][i][7];
				for (int i2 = 0; i2 < extra; i2++) {	
					if (nodes[p][i][9 + i2 * 3] == 14) nodes[p][i][9 + i2 * 3] = -1;
				}
			}
		}
		
		// Enemy i lives on layer i/difficultyFactor. The first one is put on border 0 or 1. No
		// enemy starts on the player's segment or on a hidden one, and slots are 0..size-3.
		pieceTimers = new byte[difficultyFactor * layers];
		byte segment = -1;
		for (int i = 0; i < pieceTimers.length; i++) {
			int p = i / difficultyFactor;
			pieces[(i + 1) * 5 + 0] = (byte) p; // level
			do {
				segment = (byte) (i == 0 ? this.game.randomInt(2) : this.game.randomInt(nodes[p].length));
				pieces[(i + 1) * 5 + 1] = segment;
			} while (segment == pieces[1] || (nodes[p][segment][4] & 2) != 0);
			pieces[(i + 1) * 5 + 2] = (byte) (this.game.randomInt(nodes[p][segment][3] - 2));
			pieces[(i + 1) * 5 + 3] = -128;
			pieces[(i + 1) * 5 + 4] = (byte) (this.game.randomInt(2) * 2 - 1);
		}
		
		// Two layers with a random 1 give (10+1)*300+10 = 3310 ticks, which tick counts down by
		// one per call.
		turnsLeft = (layers * 5 + this.game.randomInt(4)) * 300 + 10;
		updatePhase();
		hintTimer = 50;
	}
	
	/**
	 * Must read fields in exactly the order save writes them, and needs the game constructor to
	 * have loaded the tables first. Negative bytes such as heat and the piece fractions survive
	 * because the unsigned value is cast back to byte.
	 */
	public void load() {
		nightMode = this.game.readUnsignedByte() == 1;
		shielded = this.game.readUnsignedByte() == 1;
		hiding = this.game.readUnsignedByte() == 1;
		facingRight = this.game.readUnsignedByte() == 1;
		
		powerActive = this.game.readUnsignedByte() == 1;
		powerFromAbove = this.game.readUnsignedByte() == 1;
		
		layers = (byte) this.game.readUnsignedByte();
		width = (byte) this.game.readUnsignedByte();
		height = (byte) this.game.readUnsignedByte();
		
		flashTicks = (byte) this.game.readUnsignedByte();
		flashTotal = (byte) this.game.readUnsignedByte();
		turnsLeft = this.game.readInt();
		
		ammo = (byte) this.game.readUnsignedByte();
		tilt = (byte) this.game.readUnsignedByte();
		heat = (byte) this.game.readUnsignedByte();
		lives = (byte) this.game.readUnsignedByte();
		collected = (byte) this.game.readUnsignedByte();
		goal = (byte) this.game.readUnsignedByte();
		
		pieceTimers = new byte[this.game.readUnsignedByte()];
		this.game.readBytes(pieceTimers);
		pieces = new byte[this.game.readUnsignedByte()];
		this.game.readBytes(pieces);
		
		nodes = new byte[layers][][];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new byte[this.game.readUnsignedByte()][];
			for (int i2 = 0; i2 < nodes[i].length; i2++) {
				nodes[i][i2] = new byte[this.game.readUnsignedByte()];
				this.game.readBytes(nodes[i][i2]);
			}
		}
		updatePhase();
		hintTimer = 50;
	}
	
	/**
	 * Every array length is written as a single byte, so pieces, pieceTimers, each layer's segment
	 * list and each record must stay under 256 bytes.
	 */
	public void save() {
		this.game.writeByte(nightMode ? 1 : 0);
		this.game.writeByte(shielded ? 1 : 0);
		this.game.writeByte(hiding ? 1 : 0);
		this.game.writeByte(facingRight ? 1 : 0);
		
		this.game.writeByte(powerActive ? 1 : 0);
		this.game.writeByte(powerFromAbove ? 1 : 0);
		
		this.game.writeByte(layers);
		this.game.writeByte(width);
		this.game.writeByte(height);
		
		this.game.writeByte(flashTicks);
		this.game.writeByte(flashTotal);
		this.game.writeInt(turnsLeft);
		
		this.game.writeByte(ammo);
		this.game.writeByte(tilt);
		this.game.writeByte(heat);
		this.game.writeByte(lives);
		this.game.writeByte(collected);
		this.game.writeByte(goal);
		
		this.game.writeByte(pieceTimers.length);
		this.game.writeBytes(pieceTimers);
		this.game.writeByte(pieces.length);
		this.game.writeBytes(pieces);
		
		for (int i = 0; i < layers; i++) {
			this.game.writeByte(nodes[i].length);
			for (int i2 = 0; i2 < nodes[i].length; i2++) {
				this.game.writeByte(nodes[i][i2].length);
				this.game.writeBytes(nodes[i][i2]);
			}
		}
	}
	
	public void createImages() {
		int themeIndex = (nightMode ? 1 : 0);

		actorImages = new Image[28];
		for (int i = 0; i < 28; i++) {
			// Sprites of the other theme stay null. generate never places such item ids, and paint
			// checks for null before drawing items.
			if (itemSprites[i * 3 + 2] != 1 - themeIndex) actorImages[i] = this.game.decodeImage(itemSprites[i * 3], itemSprites[i * 3 + 1]);
		}
		
		hudImages = new Image[33];
		for (int i = 0; i < 33; i++) {
			// generate places ammo and shield pickups and gate segments only when there is more
			// than one layer, so on one layer their gauge and falling sprites (2, 3 and 7..14) are
			// not decoded.
			if (tileSprites[i * 3 + 2] != 1 - themeIndex && (layers > 1 || i != 2 && i != 3 && (i < 7 || i > 14))) hudImages[i] = this.game.decodeImage(tileSprites[i * 3], tileSprites[i * 3 + 1]);
		}
		
		Image image = null;
		int index = 0;
		cellImages = new Image[38];
		cellRects = new int[38 * 4];

		// Each strip is a sheet of frameCounts[i]/2 columns by 2 rows, and cellRects stores x, y,
		// width and height for every frame. paint uses frames 0..19 for the player and 20..37 for
		// enemies. A strip whose first value is -1 reuses the previous image, and wrapImage then
		// gets the frame index with its column reversed within the row.
		for (int i = 0; i < 5; i++) {
			if (headerSprites[i * 5 + 4] != 1 - themeIndex) {
				if (headerSprites[i * 5] != -1) image = this.game.decodeImage(headerSprites[i * 5], headerSprites[i * 5 + 1]);
				int cols = frameCounts[i] >> 1;
				for (int i2 = 0; i2 < frameCounts[i]; i2++) {
					cellRects[(index << 2) + 2] = image.getWidth() / cols;
					cellRects[(index << 2) + 3] = image.getHeight() / 2;
					cellRects[index << 2] = cellRects[(index << 2) + 2] * (i2 % cols);
					cellRects[(index << 2) + 1] = cellRects[(index << 2) + 3] * (i2 / cols);
					cellImages[index++] = this.game.wrapImage(image, cols, 2, (headerSprites[i * 5] != -1 ? i2 : (i2 / cols) * cols + (cols - 1 - (i2 % cols))));
				}
			} else {
				// Strips of the other theme still advance index, so every later strip keeps its
				// fixed frame numbers.
				index += frameCounts[i];
			}
		}
		
		image = null;
	}
	
	/**
	 * With imagesOnly true only images are dropped; the level can still be saved, or redrawn
	 * after createImages.
	 */
	public void release(boolean imagesOnly) {
		if (actorImages != null) {
			for (int i = 0; i < 28; i++) actorImages[i] = null;
			actorImages = null;
		}
		
		if (hudImages != null) {
			for (int i = 0; i < 33; i++) hudImages[i] = null;
			hudImages = null;
		}
		
		if (cellImages != null) {
			for (int i = 0; i < 38; i++) cellImages[i] = null;
			cellImages = null;
		}
		panelCache = null;
		
		minimap = null;
		if (imagesOnly) return;
		
		// A full release also drops the level data, so after it only generate or load can make the
		// scene usable again.
		for (int i = 0; i < layers; i++) {
			for (int i2 = 0; i2 < nodes[i].length; i2++) nodes[i][i2] = null;
			nodes[i] = null;
		}
		nodes = null;
		pieces = null;
		pieceTimers = null;
		marked = null;
	}
	
	/**
	 * Returns the last other entry on the same cell with non-empty data. With skipDecorations only
	 * pickups (data < 5) and items with a nonzero tileKinds entry count.
	 */
	public int findSibling(byte level, byte num, int index, boolean skipDecorations) {
		int result = -1;
		byte testPos = nodes[level][num][10 + index * 3];
		for (int i = 0; i < nodes[level][num][7]; i++) {
			byte testType;
			// & 0x3F strips bit 6, which tick sets on items already used. When several entries
			// match, the highest index wins.
			if (i != index && nodes[level][num][10 + i * 3] == testPos && (testType = nodes[level][num][9 + i * 3]) != -1) { 
				if (!skipDecorations || testType < 5) {
					result = i;
				} else if (tileKinds[(testType & 0x3F) - 5] != 0) {
					result = i;
				}
			}
		}
		return result;
	}
	
	/**
	 * Finds a segment that piece index can enter at position (256 per cell). preview looks only at
	 * the segment's two end neighbours, and only when they are not mutually linked. corner looks
	 * at door entries within a quarter cell of a door's centre. With same false, a door is refused
	 * when the target's end leading back here is locked (4 at its start, 8 at its end).
	 */
	public byte findTarget(int index, int position, boolean preview, boolean corner, boolean same) {
		byte result = -1;
		byte level = pieces[index * 5 + 0];
		byte num = pieces[index * 5 + 1];
		if (preview) {
			byte startNeighbor = nodes[level][num][5], endNeighbor = nodes[level][num][6];
			if (position < (1 << 6) && startNeighbor >= 0 && startNeighbor < 100 && !isLinked(level, num, startNeighbor)) {
				result = startNeighbor;
			} else if (position > ((nodes[level][num][3] - 1) << 8) && endNeighbor >= 0 && endNeighbor < 100 && !isLinked(level, num, endNeighbor)) {
				result = endNeighbor;
			}
		}
		if (corner) {
			for (int i = 0; i < nodes[level][num][7]; i++) {
				if (nodes[level][num][8 + i * 3] == 99) continue; // skip item entries
				// A door at slot 3 has its centre at 3*256+128 = 896 and matches positions
				// 833..959.
				int testPos = (nodes[level][num][10 + i * 3] << 8) + (1 << 7);
				if (position > testPos - (1 << 6) && position < testPos + (1 << 6)) {
					result = nodes[level][num][8 + i * 3];
					if (!same) {
						if (nodes[level][result][5] == num && (nodes[level][result][4] & 4) != 0 ||
							nodes[level][result][6] == num && (nodes[level][result][4] & 8) != 0) {
							result = -1;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the last item entry of a nonzero kind within reach (only kind 2 when heavy).
	 * directional means the player stands on an unused item. Otherwise it means the player is one
	 * cell beside a kind-2 item while not on any item.
	 */
	public int findPickup(byte level, byte num, int position, boolean heavy, boolean directional) {
		int result = -1;
		byte extra = nodes[level][num][7];
		for (int i = 0; i < extra; i++) {
			byte data = nodes[level][num][9 + i * 3];
			if (nodes[level][num][8 + i * 3] != 99 || data < 5) continue;
			byte test = tileKinds[(data & 0x3F) - 5];
			if (test == 0) continue;
			if (!heavy || test == 2) {
				int testPosition = (nodes[level][num][10 + i * 3] << 8) + (1 << 7);
				// A kind-2 item at slot 4 has its centre at 1152 and is reached from 1041 to 1263;
				// a kind-1 item is reached within ±96.
				int size = (test == 2 ? 112 : 96);
				if (directional) {
					if (position > testPosition - size && position < testPosition + size) {
						if ((data & (1 << 6)) == 0) {
							result = i;
						}
					}
				} else {
					// The position must lie within ±128 of the centre of the cell before or after
					// the item. The inner scan then rejects the item when any nonzero-kind item is
					// within ±128 of the position itself.
					if (((position > testPosition - 256 - (1 << 7)) && (position < testPosition - 256 + (1 << 7))) || ((position > testPosition + 256 - (1 << 7)) && (position < testPosition + 256 + (1 << 7)))) {
						boolean skip = false;
						for (int i2 = 0; i2 < extra; i2++) {
							if (nodes[level][num][8 + i * 3] != 99) {
								skip = true;
							} else if (nodes[level][num][9 + i2 * 3] >= 5) {
								int testPosition2 = (nodes[level][num][10 + i2 * 3] << 8) + (1 << 7);
								size = (1 << 7);
								if (position > testPosition2 - size && position < testPosition2 + size) {
									if (tileKinds[(nodes[level][num][9 + i2 * 3] & 0x3F) - 5] != 0) {
										skip = true;
									}
								}
							}
						}
						if (!skip) {
							result = i;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Compares num2's first-cell coordinate with num1's, on y when num1 is horizontal and on x
	 * otherwise, then mirrors the result by facingRight. For example, when facing right on a
	 * horizontal segment at y 5, a vertical door segment starting at y 0 gives 1.
	 */
	public byte sideOf(byte level, byte num1, byte num2) {
		int axis = 0, mod = -1;
		if (nodes[level][num1][2] == 1) {
			axis = 1;
			mod = 1;
		}
		return (facingRight == (nodes[level][num2][axis] < nodes[level][num1][axis]) ? (byte) mod : (byte) -mod);
	}
	
	/**
	 * Both segments must name each other as an end neighbour; a door entry alone is not a link.
	 */
	public boolean isLinked(byte level, byte num1, byte num2) {
		return (nodes[level][num1][5] == num2 || (nodes[level][num1][6] == num2)) &&
				(nodes[level][num2][5] == num1 || (nodes[level][num2][6] == num1));
	}
	
	/**
	 * Gives the slot on num2 where it meets num1: 0 at num2's start, size-2 at its end (the last
	 * slot used as a stop), otherwise the slot of the door entry naming num1, or 0 if there is
	 * none.
	 */
	public byte slotOf(byte level, byte num1, byte num2) {
		if (nodes[level][num2][5] == num1) return 0;
		if (nodes[level][num2][6] == num1) return (byte) (nodes[level][num2][3] - 2);
		byte pos = 0;
		for (int i = 0; i < nodes[level][num2][7]; i++) {
			if (nodes[level][num2][8 + i * 3] == num1) pos = nodes[level][num2][10 + i * 3];
		}
		return pos;
	}
	
	/**
	 * Moves the player onto num2 at the middle of the meeting slot, with heading 1, -1 or 0 for
	 * start, end or middle. It opens for good the lock on num2's end leading back to num1.
	 * direction 0 marks an edge crossing from tick, the only case that updates facing.
	 */
	public void turnPiece(byte level, byte num1, byte num2, byte direction, int position) {
		if ((nodes[level][num2][4] & (1 << 0)) != 0) {
			if ((nodes[level][num1][4] & (1 << 0)) == 0) this.game.playSound(23002, 26);
		}
		
		pieces[1] = num2;
		pieces[2] = slotOf(level, num1, num2);
		pieces[3] = (byte) (1 << 7);

		if (pieces[2] == 0) { // start
			pieces[4] = 1;
		} else if (pieces[2] == nodes[level][num2][3] - 2) { // stop
			pieces[4] = -1;
		} else {
			pieces[4] = 0;
		}
		
		if (nodes[level][num2][5] == num1) {
			nodes[level][num2][4] &= ~(1 << 2);
		} else if (nodes[level][num2][6] == num1) {
			nodes[level][num2][4] &= ~(1 << 3);
		}
		
		if (direction == 0) {
			// Arriving at an end, the player turns around when the crossing position lies on the
			// far side of that end. Arriving mid-segment, facing follows the crossing side and
			// num1's orientation.
			if (pieces[4] != 0) { 
				if (position > (1 << 7) && pieces[2] != 0 || position < (1 << 7) && pieces[2] == 0) facingRight = !facingRight;
			} else { 
				facingRight = (position > (1 << 7) && (nodes[level][num1][2] == 1) || position < (1 << 7) && (nodes[level][num1][2] == 0));
			}
		}
		panelCache = null;
		updatePhase();
	}
	
	public void updatePhase() {
		// Size 12 gives (14%5 >> 1)+1 = 3, so window column (slot+3)/5 changes between slots 1 and
		// 2.
		phase = (byte) (((nodes[pieces[0]][pieces[1]][3] + 2) % 5 >> 1) + 1); // column offset of the current segment's view
	}
	
	/**
	 * Codes: 0 adds a life, 1 adds ammo, 2 gives a shield, 3 lowers heat by 16, 4 counts toward
	 * goal and restarts hintTimer. The entry is blanked afterwards, so each pickup works only
	 * once.
	 */
	public void applyPickup(byte level, byte num, int slot) {
		byte type = nodes[level][num][9 + slot * 3];
		if (type == 0) {
			lives++;
			pose = 6;
			poseChanged = true;
			this.game.playSound(22963, 39);
		} else if (type == 1) {
			ammo++;
			pose = 5;
			poseChanged = true;
			this.game.playSound(23028, 28);
		} else if (type == 2) {
			shielded = true;
			pose = 8;
			poseChanged = true;
			this.game.playSound(23028, 28);
		} else if (type == 3) {
			heat -= 16;
			pose = 7;
			poseChanged = true;
		} else if (type == 4) {
			collected++;
			pose = 4;
			poseChanged = true;
			hintTimer = 40;
			this.game.playSound(22963, 39);
		}
		nodes[level][num][9 + slot * 3] = -1;
	}
	
	/**
	 * Returns -1 when the piece is within 5 cells of a layer-link start, 1 when it is within 5
	 * cells of a layer-link end, otherwise 0. tick uses this to keep enemies away from link ends
	 * and to stop chases starting while the player is near one.
	 */
	public byte checkEdge(int index) {
		byte landing = 0;
		
		byte level = pieces[index * 5 + 0];
		byte num = pieces[index * 5 + 1];
		
		byte num1 = nodes[level][num][5], num2 = nodes[level][num][6];
		if (!(num1 == -100 || num1 == 100)) {
			if ((num2 == -100 || num2 == 100)) {
				if (pieces[index * 5 + 2] > nodes[level][num][3] - 5 - 1) {
					landing = 1; // right edge
				}
			}
		} else {
			if (pieces[index * 5 + 2] < 5) {
				landing = -1; // left edge
			}
		}
		return landing;
	}
	
	/**
	 * Runs in this order: timer, finishing a running power flash, player input, pose hint,
	 * auto-pickup, enemies, heat and tilt, popup, end check. timeUp is set on time out, on tilt
	 * overflow or on reaching goal.
	 */
	public void tick() {
		boolean action = false;
		// The position packs slot and fraction into one number: slot 3 with fraction 128 gives
		// 896.
		int position = ((pieces[2] & 0xFF) << 8) + (pieces[3] & 0xFF);

		pose = 11; // default state
		poseChanged = false;
		hiding = false;
		
		byte level = pieces[0];
		byte num = pieces[1];
		
		boolean falling = (nodes[level][num][4] & (1 << 0)) != 0 && !shielded;
		
		turnsLeft--;
		if (turnsLeft == 0) timeUp = true; 
		// The counter shows in the last 110 ticks and for 34 ticks around every multiple of 300
		// (turnsLeft%300 from 275 up to 8). Below 100 it beeps every 10 ticks.
		if (turnsLeft < 110 || ((turnsLeft + 291) % 300) > 265) {
			if (flashTicks <= 0) this.game.showCounter(turnsLeft / 10);
			pose = -1;
			if (turnsLeft < 100 && turnsLeft % 10 == 9) {
				this.game.playSound(6144, 19);
			}
		}
		
		if (falling) pose = 12;
		
		// During a flash, input is cleared, and at its end the player's slot is resolved. A power
		// use erases everything there except door entries (10 or 26); otherwise the pickups on
		// that slot are applied.
		if (flashTicks > 0) {
			flashTicks--;
			this.game.showPopup((byte) 2, ((flashTotal - flashTicks) << 8) / flashTotal);
			pose = -1;
			if (flashTicks == 0) {
				byte extra = nodes[level][num][7];
				if (powerActive) {
					for (int i = 0; i < extra; i++) {
						if (nodes[level][num][10 + i * 3] == pieces[2]) {
							if (nodes[level][num][9 + i * 3] != 10 && nodes[level][num][9 + i * 3] != 26) nodes[level][num][9 + i * 3] = -1;
						}
					}
					panelCache = null;
				} else {
					for (int i = 0; i < extra; i++) {
						if (nodes[level][num][10 + i * 3] == pieces[2] && nodes[level][num][9 + i * 3] < 5) applyPickup(level, num, i);
					}
				}
			}
			
			this.game.keyStates[2] = false;
			this.game.keyStates[4] = false;
			this.game.keyStates[6] = false;
			this.game.keyStates[8] = false;
		}
		
		// keyStates[2] acts on side 1 and keyStates[8] on side -1. A door on that side is tried
		// first; otherwise [2] can use an item or start hiding.
		if ((this.game.keyStates[2] || this.game.keyStates[8]) && !falling) { // drop or pick up
			int side = (this.game.keyStates[2] ? 1 : -1);
			boolean found = false;
			byte door = findTarget(0, position, false, true, true);
			if (door != -1 && (sideOf(level, num, door) == side)) { // open/close door
				found = true;
				// An unlocked door stays shut while any door entry on this segment shares its cell
				// with a nonzero-kind item. A locked door costs one ammo, and with none left it
				// only shows pose 9 and plays a sound.
				if (findTarget(0, position, false, true, false) != -1) {
					boolean prevent = false;
					for (int i = 0; i < nodes[level][num][7]; i ++) {
						if (nodes[level][num][8 + i * 3] == door) prevent |= (findSibling(level, num, i, true) != -1);
					}
					if (prevent) found = false;
				} else {
					poseChanged = true;
		
					if (ammo > 0) {
						ammo--;
						pose = 10;
					} else {
						found = false;
						pose = 9;
						this.game.playSound(23056, 24);
					}
				}
				
				if (found) {
					turnPiece(level, num, door, (byte) side, position);
				}
			} 

			if (!found) { 
				if (this.game.keyStates[2]) {
					int cur = findPickup(level, num, position, false, true);
					if (cur != -1) { // power up
						// A kind-2 item flashes for 16 ticks and others for 8. Bit 6 marks it used
						// so findPickup skips it next time. A door on the same cell turns the
						// flash into a power use whose direction comes from that door's side.
						int number = (nodes[level][num][9 + cur * 3] & 0x3F);
						flashTicks = tileKinds[number - 5] == 2 ? (byte) 16 : (byte) 8;
						nodes[level][num][9 + cur * 3] |= 1 << 6;
						flashTotal = flashTicks;
						
						int sib = findSibling(level, num, cur, false);
						powerActive = (sib != -1 && (nodes[level][num][9 + sib * 3] == 10 || nodes[level][num][9 + sib * 3] == 26));
						if (powerActive) { 
							powerFromAbove = (sideOf(level, num, nodes[level][num][8 + sib * 3]) == 1);
						}
					} else if (findPickup(level, num, position, true, false) != -1) { 
						hiding = true;
					}
				}
			}
		} else {
			if (this.game.keyStates[4] || this.game.keyStates[6]) {
				// The step is 50 per tick, about a fifth of a cell, with its sign flipped when
				// facing left: pressing [6] while facing left moves by -50.
				int movement = ((this.game.keyStates[4] ? -1 : 0) + (this.game.keyStates[6] ? 1 : 0)) * (facingRight ? 50 : -50);
				int newPosition = position + movement;
				if (newPosition >= 0 && newPosition <= (nodes[level][num][3] - 1) << 8) {  // move to new position
					int col = ((newPosition >> 8) + phase) / 5;
					int col2 = (pieces[2] + phase) / 5;
					if (col != col2) {
						panelCache = null;
					}
					pieces[2] = (byte) (newPosition >> 8);
					pieces[3] = (byte) (newPosition & 0xFF);
					pieces[4] = (movement > 0 ? (byte) 1 : (byte) -1);
					action = true;
				} else { // reached an edge
					// Past an edge, the player crosses into the end neighbour. An unlinked
					// neighbour behind a set lock costs one ammo and blocks the move when ammo is
					// 0; ±100 changes the layer.
					byte neighbor = nodes[level][num][(newPosition > 0 ? 6 : 5)]; 
					if (neighbor >= 0 && neighbor < 100 && (neighbor == nodes[level][num][5] || neighbor == nodes[level][num][6])) {
						if (!isLinked(level, num, neighbor) && (newPosition <= 0 || (nodes[level][num][4] & (1 << 3)) != 0) && (newPosition > 0 || (nodes[level][num][4] & (1 << 2)) != 0)) { // passing costs ammo
							if (ammo > 0) {
								ammo--;
								
								turnPiece(level, num, neighbor, (byte) 0, newPosition);
							}
						} else { 
							turnPiece(level, num, neighbor, (byte) 0, newPosition);
						}
					} else if (neighbor == -100 || neighbor == 100) { // move to a new level
						// On the new layer the player lands on the segment whose end names the
						// opposite link value, at slot 0 or size-2 depending on which end it is.
						pieces[0] += neighbor / 100; 
						pieces[3] = (byte) (1 << 7);

						level = pieces[0];
						int length = nodes[level].length;
						for (int i = 0; i < length; i++) {
							if (nodes[level][i][5] == -neighbor) {
								pieces[1] = (byte) i;
								pieces[2] = 0;
							} else if (nodes[level][i][6] == -neighbor) {
								pieces[1] = (byte) i;	
								pieces[2] = (byte) (nodes[level][i][3] - 2);
							}
						}
						num = pieces[1];
						minimap = null;
						panelCache = null;
						updatePhase();
					}
				}
			}
			
			// The hint pose is 2 near a usable item, 0 or 1 for a door by its side, and 3 when
			// hiding is possible.
			if (pose != -1 && !falling) {
				int target = findPickup(level, num, position, false, true);
				if (target != -1) {
					pose = 2;
				} else {
					target = findTarget(0, position, false, true, true);
					if (target != -1) {
						pose = (sideOf(level, num, (byte) target) == 1 ? 
								(byte) 0 
								: (byte) 1);
					} else if (findPickup(level, num, position, true, false) != -1) {
						pose = 3;
					}
				}
			}
		}
		
		if (action) { // keyboard movement
			animFrame = (byte) ((animFrame + 1) % 10);
			if (!falling) {
				int pickupIndex = -1;
				// Walking within 48 of a pickup's centre collects it, unless a nonzero-kind item
				// shares its cell.
				for (int i = 0; i < nodes[level][num][7]; i++) { 
					int testPosition = (nodes[level][num][10 + i * 3] << 8) + (1 << 7);
					int depth = 6 << 3;
					if (testPosition - position > -depth && testPosition - position < depth) {
						if (nodes[level][num][9 + i * 3] < 5 && nodes[level][num][9 + i * 3] != -1) {
							if (findSibling(level, num, i, true) == -1) pickupIndex = i;
						}
					}
				}
				if (pickupIndex != -1 && !falling) {
					applyPickup(level, num, pickupIndex);
					panelCache = null;
				}
			}
		} else {
			animFrame = (hiding ? (byte) 9 : (byte) 2); // not moving
		}
		
		// Only enemies on the player's layer move. pieceTimers above 0 means chasing, below 0
		// fleeing after a catch, and 0 wandering.
		for (int i = 0; i < pieceTimers.length; i++) { // move pieces
			int offset = (i + 1) * 5;
			if (level != pieces[offset + 0]) continue;
			
			boolean ok = false;
			// Enemies move 60 per tick while chasing or fleeing and 40 while wandering.
			int nextPosition = ((pieces[offset + 2] & 0xFF) << 8) + (pieces[offset + 3] & 0xFF) + pieces[offset + 4] * (pieceTimers[i] != 0 ? 60 : 40);
			boolean behindItem = false;
			byte num2 = pieces[offset + 1], num3 = -1;
			// A hiding player is invisible to an enemy on the same segment when a kind-2 item sits
			// one slot back along that enemy's heading.
			if (hiding && num2 == pieces[1]) {
				for (int i2 = 0; i2 < nodes[level][num2][7]; i2++) {
					int testIndex = nodes[level][num2][9 + i2 * 3] & 0x3F;
					if (nodes[level][num2][10 + i2 * 3] == pieces[2] - pieces[offset + 4] && testIndex >= 5 && testIndex < 28) {
						byte type = tileKinds[testIndex - 5];
						if (type == 2) behindItem = true;
					}
				}
			}
			
			// An enemy in the player's five-cell window catches the player. It adds 8 heat, turns
			// away and flees for 48 ticks. Otherwise it starts a 32-tick chase, unless the player
			// is near a link end.
			if (pieceTimers[i] >= 0 && num2 == pieces[1] && !behindItem) {
				if ((pieces[offset + 2] + phase) / 5 == (pieces[2] + phase) / 5) {
					pieceTimers[i] = -48;
					heat += 8;
					pieces[offset + 4] = (byte) (-pieces[offset + 4]); 
					pose = 13;
					this.game.playSound(6095, 49);
				} else if (checkEdge(0) == 0) pieceTimers[i] = 32; 
			} 
			
			if (pieceTimers[i] > 0) {
				if (num2 == pieces[1] && !behindItem) {
					pieces[offset + 4] = (pieces[2] < pieces[offset + 2] ?
							(byte) -1 
							: (byte) 1);
					ok = true;
				} else {
					// Off the player's segment, a chasing enemy moves on half the time; otherwise
					// it turns through a door if one lies under it.
					ok = this.game.randomInt(2) != 1 || (num3 = findTarget(i + 1, nextPosition, true, true, false)) == -1;
				}
				pieceTimers[i]--;
			} else if (pieceTimers[i] < 0) {
				if (this.game.randomInt(8) == 7 || findTarget(i + 1, nextPosition, true, false, false) != -1 && (num3 = findTarget(i + 1, nextPosition, true, true, false)) != -1) {
					ok = false;
				} else {
					ok = true;
				}
				pieceTimers[i]++;
			} else if (this.game.randomInt(4) != 3 || (num3 = findTarget(i + 1, nextPosition, true, true, false)) == -1) {
				if (this.game.randomInt(128) == 64) { 
					pieces[offset + 4] = (byte) (-pieces[offset + 4]);
					ok = false;
				} else {
					ok = true;
				}
			}
			
			// At a segment end, an enemy only passes into a linked neighbour and otherwise
			// reverses. Inside the segment, it is turned away when heading toward a nearby link
			// end.
			if (ok) {
				if (nextPosition < 0 || nextPosition > (nodes[level][num2][3] - 1) << 8) {
					byte neighbor = nodes[level][num2][(nextPosition > 0 ? 6 : 5)];
					if (neighbor >= 0 && neighbor < 100 && isLinked(level, num2, neighbor)) {
						num3 = neighbor;
					} else {
						pieces[offset + 4] = (byte) (-pieces[offset + 4]);
					}
				} else {
					byte edge = checkEdge(i + 1);
					if (edge == 0 || pieces[offset + 4] == -edge) {
						pieces[offset + 2] = (byte) (nextPosition >> 8);
						pieces[offset + 3] = (byte) (nextPosition & 255);
					} else {
						pieces[offset + 4] = (byte) (-edge);
					}
				}
			}
			
			// A found door or neighbour moves the enemy even when ok is false. Ends get a fixed
			// heading; a mid-segment entry gets a random one.
			if (num3 != -1) {
				pieces[offset + 1] = num3;
				pieces[offset + 2] = slotOf(level, num2, num3);
				pieces[offset + 3] = (byte) (1 << 7);
				
				if (pieces[offset + 2] == 0) { 
					pieces[offset + 4] = 1;
				} else if (pieces[offset + 2] == nodes[level][num3][3] - 2) {
					pieces[offset + 4] = -1;
				} else {
					pieces[offset + 4] = (byte) (this.game.randomInt(2) * 2 - 1);
				}
			}
		}
		
		// Each tick moves one unit of positive heat into tilt, so a catch (+8 heat) raises tilt by
		// 8 over 8 ticks. Tilt reaching 64 ends the level and halves lives. Negative heat from
		// code-3 pickups lowers tilt one per tick.
		if (heat > 0) {
			tilt++;
			heat--;
			if (tilt > 64 - 1) {
				timeUp = true;
				lives >>= 1;
			}
		} else if (heat < 0) {
			heat++;
			if (tilt > 0) tilt--;
		}
		
		// Poses 2 and 3 are re-sent only when the pose or the position changed; other poses are
		// sent every tick.
		if (pose != -1 && (pose != 2 && pose != 3 || pose != lastPose || position != lastPos)) {
			this.game.showPopup(pose, (poseChanged ? -1 : -2));
			lastPose = pose;
			lastPos = position;
		}
		
		// The goal check waits for hintTimer to reach zero, so the level ends 40 ticks after the
		// last goal pickup.
		if (hintTimer > 0) {
			hintTimer--;
		} else if (collected == goal) {
			timeUp = true;
		}
		frameTick++;
	}
	
	public int screenColumn(int s) {
		// Adding 5 keeps slot -1 valid: with phase 1 it maps to column 0. Facing left mirrors
		// columns 0..4 to 4..0.
		int c = (s + phase + 5) % 5;
		return (facingRight ? c : 4 - c);
	}

	/**
	 * Draws the side view (top 35 rows), the minimap (right of x 57, below y 35), and the tilt,
	 * heat, shield and ammo gauges, plus the goal hint.
	 */
	public void paint(Graphics g, int screenWidth, int screenHeight) {
		byte level = pieces[0];
		byte curNode = pieces[1];
		int pieceCount = pieceTimers.length;
		int col = (pieces[2] + phase) / 5;
		boolean falling = (nodes[level][curNode][4] & (1 << 0)) != 0 && !shielded;

		int cX = g.getTranslateX();
		int cY = g.getTranslateY();
		// The translation is removed so the fill covers the whole screen, then restored for the
		// rest.
		g.translate(-cX, -cY);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(-14926991);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.translate(cX, cY);
		g.setClip(0, 0, screenWidth, screenHeight);
		
		int dark = (nightMode ? -11184828 : -7576010);
		int med = (nightMode ? -11171704 : -10398328);
		
		int num, num2;
		// Built once per layer, at 4 pixels per cell, with one line per segment except hidden
		// ones. tick clears it on a layer change.
		if (minimap == null) {
			minimap = this.game.createFilledImage(width * 4 + 1, height * 4 + 1, 0, -1);
			Graphics gg = minimap.getGraphics();
			gg.setColor(-1);
			for (int i = 0; i < nodes[level].length; i++) {
				if ((nodes[level][i][4] & (1 << 1)) != 0) continue;
				
				int x1 = nodes[level][i][0] << 2;
				int y1 = nodes[level][i][1] << 2;
				byte dir = nodes[level][i][2];
				int psize = (nodes[level][i][3] - 1) << 2;
				
				gg.drawLine(x1 + 2, y1 + 2, x1 + dir * psize + 2,  y1 + (1 - dir) * psize + 2);
			}
		}
		
		// The side view of the current five-cell window is redrawn only after tick, turnPiece or
		// release clears panelCache.
		if (panelCache == null) {
			panelCache = this.game.createFilledImage(114, 35, -1, 0);
			Graphics gg = panelCache.getGraphics();
			if (marked == null) {
				marked = new boolean[5];
			}
			for (int i = 0; i < 5; i++) {
				marked[i] = false;
			}

			if (!falling) { 
				gg.setColor(dark);
				gg.fillRect(0, 0, 114, 31);

				num = 0;
				num2 = 31;
				gg.setColor(0);
				gg.drawLine(0, 31, 114, 31);
				gg.setColor(med);
				gg.fillRect(0, 32, 114, 3);
				
				gg.setColor(0);
				if (!nightMode) {
					while (num < 114) {
						gg.drawLine(num, num2, num += 4 + this.game.randomInt(8), num2 = 30 + this.game.randomInt(3));
					}
				} else {
					gg.drawLine(0, 31, 114, 31);
				}
				
				byte extra = nodes[level][curNode][7];
				int x2;
				for (int i = 0; i < extra; i++) {
					if ((nodes[level][curNode][10 + i * 3] + phase) / 5 == col) {
						x2 = screenColumn(nodes[level][curNode][10 + i * 3]);
					} else {
						continue;
					}
					
					int type = nodes[level][curNode][9 + i * 3] & 0x3F;
					Image itemImage;
					if (type >= 0 && type < 28 && (itemImage = actorImages[type]) != null) {
						int sibling = findSibling(level, curNode, i, true);
						// A door or pickup sprite sharing its cell with an item is left undrawn,
						// so the item hides it.
						if ((type == 10 || type == 26 || type < 5) && sibling != -1 && nodes[level][curNode][9 + sibling * 3] >= 5) continue;
						// A door on side -1 is not drawn; marked makes a dotted frame appear in
						// its column instead.
						if ((type == 10 || type == 26) && (sideOf(level, curNode, nodes[level][curNode][8 + i * 3]) == -1)) {
							marked[x2] = true;
							continue;
						}
						// Cells are 22 pixels wide: column 2 gives (640*22>>8)+2 = 57, the centre
						// of the third cell.
						int cx = (((x2 << 8) + (1 << 7)) * 22 >> 8) + 2;
						if (type < 5) {
							gg.drawImage(itemImage, cx - (itemImage.getWidth() >> 1), 34 - itemImage.getHeight(), Graphics.TOP | Graphics.LEFT);
						} else {
							gg.drawImage(itemImage, cx - (itemImage.getWidth() >> 1), 31 - itemImage.getHeight(), Graphics.TOP | Graphics.LEFT);
						}
					}
				}
				
			} else {
				gg.setColor(med);
				gg.fillRect(0, 32, 114, 3);
				gg.setColor(0);
				gg.fillRect(0, 0, screenWidth, 32);
			}
			
			gg.setColor(0xFFFFFF);
			// The start marker belongs to slot -1 and the end marker to slot size-1, and each is
			// drawn only in the window that holds it.
			for (int i = 0; i < 2; i++) {
				if (!(i == 0 && (-1 + phase) / 5 == col) && 
						!(i == 1 && (nodes[level][curNode][3] - 1 + phase) / 5 == col)) {
					continue;
				}
				int type = (nightMode ? 21 : 29);
				num = nodes[level][curNode][(i == 0 ? 5 : 6)];
				int x2 = (((screenColumn(i * nodes[level][curNode][3] - 1) << 8) + (1 << 7)) * 22 >> 8) + 2;
				if (num == 100) {
					type = (nightMode ? 15 : 25);
				} else if (num == -100) {
					type = (nightMode ? 17 : 26); 
				} else if (num != -1) {
					if (isLinked(level, curNode, (byte) num)) {
						if (sideOf(level, curNode, (byte) num) == 1) type = (nightMode ? 19 : 27);
					} else {
						type = (nightMode ? 23 : 31);
					}
				}
				
				// The side beyond the end the player faces is blacked out and uses the next sprite
				// index, except for the day link sprites 25 and 26.
				if (i == 0 && !facingRight || i == 1 && facingRight) {
					gg.setColor(0);
					if (type != 25 && type != 26) type++;
					gg.fillRect(x2, 0, screenWidth - x2, 35);
				} else {
					gg.setColor(0);
					gg.fillRect(0, 0, x2, 35);
				}
				
				gg.setColor(0);
				Image img = hudImages[type];
				gg.drawImage(img, x2 - (img.getWidth() >> 1), 35 - img.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g.setColor(dark);
		g.fillRect(0, 0, screenWidth, 35);
		g.setColor(0);
		g.fillRect(0, 35, 128, 31);
		
		int offsetX = 7;
		g.drawImage(panelCache, offsetX, 0, Graphics.TOP | Graphics.LEFT);
		g.setClip(offsetX, 0, 114, 35);

		
		// The power animation closes two bars over the player's 24-pixel column and then opens
		// them. Without a door from above, the column is blanked in the second half and a
		// shrinking dotted frame is drawn below.
		if (flashTicks > 0) {
			if (powerActive) {
				num = pieces[2];
				num = screenColumn(num);
				num2 = (num << 8) + (1 << 7);
				num = (num2 * 22 >> 8) + 2 + offsetX;

				if (flashTicks <= 8) {
					if (powerFromAbove) {
						Image itemImage = actorImages[(nightMode ? 10 : 26)];
						g.drawImage(itemImage, num - (itemImage.getWidth() >> 1), 31 - itemImage.getHeight(), Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(dark);
						g.fillRect(num - 12, 0, 24, 31);
						g.setColor(0);
					}
				}
				
				if (powerFromAbove || flashTicks > 8) {
					num2 = flashTicks - 1;
					// flashTicks 16 gives bar width 0, ticks 9 and 8 give full width (7*14>>3 =
					// 12), and tick 1 gives 0 again.
					if (num2 > 7) num2 = (15 - num2);
					
					num2 = (num2 * 14) >> 3;
					g.setColor(0);
					g.drawRect(num - 12, 0, num2, 31);
					g.drawRect(num + 12 - num2, 0, num2, 31);
					g.setColor(dark);
					g.fillRect(num - 12, 1, num2, 30);
					g.fillRect(num + 13 - num2, 1, num2, 30);
					g.setColor(0);
				}
			}
		}
		
		int x2;
		for (int p = 0; p <= pieceCount; p++) {
			if (pieces[p * 5 + 0] != level || pieces[p * 5 + 1] != curNode) continue;
			if ((pieces[p * 5 + 2] + phase) / 5 != col) continue;
			
			int pieceCol = ((pieces[p * 5 + 2] + phase) % 5);
			num = ((pieceCol << 8) + (pieces[p * 5 + 3] & 0xFF));
			// Column 2 with fraction 128 gives 640*22>>8 = 55; when facing left this is mirrored
			// to 113-55 = 58.
			x2 = (num * 22 >> 8);
			
			if (!facingRight) x2 = 113 - x2;
			num = x2 + offsetX;
			
			boolean nodeDir = ((facingRight ? 1 : -1) == pieces[p * 5 + 4]);
			
			if (p == 0) {
				// The walking frames are 0..9 facing screen right and 10..19 otherwise, indexed by
				// animFrame and cut from the sheet by cellRects.
				if (!falling || pieces[2] <= 0 || pieces[2] >= nodes[level][curNode][3] - 2) {
					num2 = (nodeDir ? 10 : 0); 
					num2 += animFrame;
					int cellX = num - (1 << 3);
					int cellY = (hiding ? 2 : 4);
					g.setClip(cellX, cellY, cellRects[(num2 << 2) + 2], cellRects[(num2 << 2) + 3]);
					g.drawImage(cellImages[num2], cellX - cellRects[num2 << 2], cellY - cellRects[(num2 << 2) + 1], Graphics.TOP | Graphics.LEFT);
					g.setClip(0, 0, 128, 65);
				} else {
					// On a gate segment away from its ends, 16-pixel frames are taken from the
					// strips at hudImages 7 to 10 plus the strips 4 indices later, stepped in
					// reverse when facing screen right.
					num2 = (nodeDir ? 8 : 7);
					int frame = animFrame;
					if (frame >= 5) {
						num2 += 2;
						frame -= 5;
					}
					if (nodeDir) {
						frame = 4 - frame;
					}
					
					g.setClip(offsetX, 0, 114, 35);
					g.clipRect(num - (1 << 3), 0, (1 << 4), 35);
					g.drawImage(hudImages[num2], num - (1 << 3) - frame * (1 << 4), 6, Graphics.TOP | Graphics.LEFT); 
					g.drawImage(hudImages[num2 + 11 - 7], num - (1 << 3) - frame * (1 << 4), 32, Graphics.TOP | Graphics.LEFT); 
				}
				
				if ((nodes[level][curNode][4] & (1 << 0)) != 0 && shielded) { 
					g.setColor(0);
					
					g.setClip(offsetX, 0, 114, 35);
					g.drawLine(num - 30, 0, num - 30, 31);
					g.drawLine(num - 32, 0, num - 32, 31);
					g.drawLine(num - 34, 0, num - 34, 31);
					g.drawLine(num - 35, 0, num - 35, 31);
					g.fillRect(num - 128, 0, 60, 32);

					g.drawLine(num + 30, 0, num + 30, 31);
					g.drawLine(num + 32, 0, num + 32, 31);
					g.drawLine(num + 34, 0, num + 34, 31);
					g.drawLine(num + 35, 0, num + 35, 31);
					g.fillRect(num + 37, 0, 60, 32);
				}
			} else {
				// Enemies use frames 32..37 by night, and 20..25 or 26..31 by day by heading,
				// cycling on frameTick.
				num2 = (nightMode ? 32 : (nodeDir ? 20 + 6 : 20));
				num2 += frameTick % 6;
				int cellX = num - (nightMode ? (1 << 3) : (1 << 2) + (1 << 3));
				int cellY = 4;
				g.setClip(cellX, cellY, cellRects[(num2 << 2) + 2], cellRects[(num2 << 2) + 3]);
				g.drawImage(cellImages[num2], cellX - cellRects[num2 << 2], cellY - cellRects[(num2 << 2) + 1], Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, 128, 65);
			}
		}

		g.setStrokeStyle(Graphics.DOTTED);
		
		if (flashTicks > 0 && flashTicks <= 8 && powerActive && !powerFromAbove) {
			num = flashTicks - 1;
			num <<= 2;
			num2 = screenColumn(pieces[2]);
			num2 = num2 * 22 + 3 + offsetX;
			g.drawRect(num2, 8 + num, 16, 28 - num);
		}
		
		for (int i = 0; i < 5; i++) {
			if (marked[i]) {
				g.drawRect(i * 22 + 3 + offsetX, 8, 16, 28);
			}
		}
		g.setStrokeStyle(Graphics.SOLID);
		
		col = nodes[level][curNode][2];
		// Dividing position by 64 gives 4 minimap pixels per cell. The view is offset 35 and 14
		// pixels to centre the player and clamped to the map.
		int sX = ((pieces[2] << 8) + (pieces[3] & 0xFF)) >> 6;
		sX = (nodes[level][curNode][0] << 2) + sX * col - 35;
		
		int y2 = (nodes[level][curNode][1] << 2);
		int y2a = ((pieces[2] << 8) + (pieces[3] & 0xFF)) >> 6; // pixel position
		y2 += y2a * (1 - col) - 14;
		
		if (sX > (width << 2) - 70) sX = (width << 2) - 70;
		if (sX < 0) sX = 0;
		if (y2 > (height << 2) - 29) y2 = (height << 2) - 29;
		if (y2 < 0) y2 = 0;
		
		g.setClip(57, 35, 72, 31);
		g.setColor(0xFFFFFF);
		g.drawLine(57, 35, 57, 64);
		g.setColor(0);
		g.setClip(58, 36, 71, 30);
		
		int xx = 58 - sX;
		int yy = 36 - y2;
		g.drawImage(minimap, xx, yy, Graphics.TOP | Graphics.LEFT);
		
		for (int p = 0; p <= pieceCount; p++) { 
			if (pieces[p * 5 + 0] != level) continue;
			byte segment = pieces[p * 5 + 1];

			y2a = (pieces[p * 5 + 2] << 8) + (pieces[p * 5 + 3] & 0xFF) >> 6;
			int mX = xx + (nodes[level][segment][0] << 2) + y2a * nodes[level][segment][2];
			int mY = yy + (nodes[level][segment][1] << 2) + y2a * (1 - nodes[level][segment][2]);
			
			g.setClip(58, 36, 71, 30);
			g.clipRect(mX, mY, 5, 5);
			if (p == 0) {
				// The marker sheet has 5-pixel cells: horizontal +1 uses offset 5, horizontal -1
				// uses 15, vertical +1 uses 10, vertical -1 wraps to 0, and enemies use 20.
				g.drawImage(hudImages[4], mX - ((col == 1 ? 0 : 5) + (pieces[4] == 1 ? 5 : 15)) % (5 + 15), mY, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(hudImages[4], mX - (5 + 15), mY, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		g.setClip(0, 35, 28, 31);
		g.drawImage(hudImages[0], 0, 35, Graphics.TOP | Graphics.LEFT);
		// Tilt 32 puts the gauge line at 65-15 = 50. The image above the line comes from
		// hudImages[0] and the part below from hudImages[1].
		col = 65 - ((30 * tilt >> 6));
		g.drawLine(0, col, 35, col);
		
		g.setClip(0, col + 1, 28, 31);
		g.drawImage(hudImages[1], 0, 35, Graphics.TOP | Graphics.LEFT);
		
		if (heat < 0) {
			// Heat -16 selects frame 0 and heat -1 frame 3, from a 2x2 sheet of 28x12 frames.
			col = ((heat + 16) >> 2);
			g.setClip(28, 53, 29, 13);
			g.drawImage(hudImages[5], 28 - (col & 1) * 28, 53 - (col >> 1) * 12, Graphics.TOP | Graphics.LEFT);
		} else {
			if (shielded) {
				g.setClip(32, 54, 30, 10);
				g.drawImage(hudImages[2], 32, 54, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (ammo > 0) {
			g.setClip(26, 39, 30, 12);
			g.drawImage(hudImages[3], 26, 39, Graphics.TOP | Graphics.LEFT);
			
			g.setClip(49, 41, 6, 8);
			// Digits are 6 pixels apart, so ammo n shows the strip shifted left by 6*n.
			g.drawImage(hudImages[6], 49 - (6 * ammo), 41, Graphics.TOP | Graphics.LEFT);
		}

		// The box blinks four ticks on and four off while hintTimer runs, showing the goal pickups
		// still missing.
		if (hintTimer > 0 && (hintTimer & (1 << 2)) == 0) {
			Font font = g.getFont();
			String text = this.game.texts[61].toString();
			int textHeight = font.getHeight() << 1;
			sX = -textHeight;
			int textWidth = font.stringWidth(text) + 5;
			// (61-96)>>1 shifts -35 to -18, so the box starts at least 18 pixels above the top
			// edge.
			if (sX < (61 - 96) >> 1) {
				sX = (61 - 96) >> 1;
			}
			g.setClip(0, sX, 128, 40);
			
			g.setColor(0xFFFFFF);
			g.fillRect(128 - textWidth - 2, sX, textWidth, textHeight);
			g.setColor(0);
			g.drawRect(128 - textWidth - 2, sX, textWidth, textHeight);
			g.drawString(text, 128 - 4, sX + 2, Graphics.TOP | Graphics.RIGHT);
			
			g.drawImage(actorImages[4], 128 - 4, sX + font.getHeight() + 2, Graphics.TOP | Graphics.RIGHT);
			g.drawString(String.valueOf(goal - collected), 128 - 6 - actorImages[4].getWidth(), sX + font.getHeight() + 1, Graphics.TOP | Graphics.RIGHT);
		}
	}
	
	
	public Scooby game;
	public boolean nightMode;
	public byte layers, width, height;
	
	/**
	 * Indexed by layer then segment id, in the record layout built in generate.
	 */
	public byte[][][] nodes;
	/**
	 * Five bytes per piece, piece 0 being the player; generate documents the layout.
	 */
	public byte[] pieces;
	/**
	 * One per enemy; the sign gives the mode (chase, flee or wander) and the size the ticks left
	 * in it.
	 */
	public byte[] pieceTimers;
	
	public boolean hiding;
	public boolean powerActive, powerFromAbove;
	
	/**
	 * Shifts the five-cell window grid along the current segment; updatePhase sets it.
	 */
	public byte animFrame, phase;
	public byte pose, flashTotal, flashTicks;
	public boolean poseChanged;
	public int lastPose, lastPos;
	public int turnsLeft;
	
	// HUD
	public byte ammo, collected, goal, lives;
	/**
	 * heat is pending change to tilt: positive heat drains into tilt and negative heat draws tilt
	 * down.
	 */
	public byte tilt, heat;
	public boolean shielded;
	public boolean timeUp;
	
	// graphics
	public Image minimap, panelCache;
	public Image[] actorImages;
	public Image[] hudImages;
	public Image[] cellImages;
	/**
	 * Four ints per frame (x, y, width, height) inside the image held at the same index of
	 * cellImages.
	 */
	public int[] cellRects;
	public byte[] frameCounts;
	
	
	public int[] itemSprites;
	public int[] tileSprites;
	public int[] headerSprites;
	/**
	 * Indexed by item id minus 5: kind 0 is decoration, kind 2 can hide the player, and kind 1 can
	 * also be used.
	 */
	public byte[] tileKinds;
	
	public int frameTick;
	/**
	 * Blinks the goal hint while positive, and delays the goal check until it reaches zero.
	 */
	public byte hintTimer;
	
	/**
	 * One flag per window column; it marks a door on side -1 for paint's dotted frame.
	 */
	public boolean[] marked;
	public boolean facingRight;
}
