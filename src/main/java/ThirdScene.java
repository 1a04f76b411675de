/*
 * Runs a three-lane chase level. The player advances along `distance` in fixed-point units, where
 * 256 units make one tile column and the screen x is the distance shifted right by 3. The player
 * dodges or jumps tiles held in the ring buffer `laneMap` while a pursuer follows at
 * `trailDistance`. The constructor reads tables from the game's data, and startLevel or loadState
 * must set the level state before loadImages builds the images that paint draws. step advances one
 * frame in this order: input, collision, speed, pursuer, camera, then terrain generation when the
 * view crosses a column. saveState and loadState must write and read the same fields in the same
 * order.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ThirdScene
{
	public Scooby game;
	/**
	 * checkpointDistance is the last pursuer position recorded before the finish while not
	 * falling, and the end bonus measures progress from it; scrollOffset is the view's left edge
	 * in distance units.
	 */
	public int checkpointDistance, scrollOffset, speed, maxSpeed, acceleration;
	public boolean finished;
	// tile configuration
	public int tileSpecs[];
	/**
	 * Two bytes per tile id: byte id*2 equal to 0 means the tile hits even a jumping player, and
	 * byte id*2+1 is compared with the mode to bar a tile from being generated.
	 */
	public byte tileFlags[];
	public byte tileOffsetX[], tileOffsetY[];
	/**
	 * Heights of the decoded tile images, used to stand each image on its row's baseline.
	 */
	public int tileHeights[];
	// animation configuration
	public int animSpecs[];
	/**
	 * Pairs of columns and rows, one pair for each of the 12 animation sheets.
	 */
	public byte animGrid[];

	public Image hudImages[];  // 0: progress marker, 1: lives icon, 2: pursuer overlay, 3/4: background strip (light/dark)
	public Image tileImages[], tileImagesAlt[];
	public Image frameImages[];
	public Image dashImage, scrollColumns[];
	/**
	 * Four ints per frame: x and y of the frame within its sheet, then width and height; paint
	 * clips to the size and shifts the image back by x and y.
	 */
	public int frameRects[];
	/**
	 * lanePos and laneTarget are lanes in 8.8 fixed point (0, 256 or 512), and lanePos moves
	 * toward laneTarget.
	 */
	public int levelLength, spawnThreshold, distance, trailDistance, tick, lanePos, laneTarget;
	public boolean offscreen, dark;
	public int hudSprites[];
	/**
	 * actionPhase is 0 in normal running and 1 to 24 during a collision; jumpTimer counts down
	 * from 16 in steps of 2; stepFrame cycles 1 to 9 while the pursuer catches the player;
	 * fallPhase starts once lives drop below zero.
	 */
	public byte actionPhase, animFrame, stepFrame, jumpTimer, lives, flashTimer, fallPhase, hitCount;
	/**
	 * laneMap holds 3 lanes of 6 columns at lane*6 + column%6, with -1 meaning empty; nextRow and
	 * prevRow are scratch columns for generation.
	 */
	public byte laneMap[], nextRow[], prevRow[];

	public ThirdScene()
	{
	}

	public ThirdScene(Scooby game)
	{
		this.game = game;
		game.loadBank(2);
		// The tables are copied at fixed offsets after bank 2 is loaded; loadImages reads
		// hudSprites in groups of three, and tileSpecs and animSpecs in groups of five.
		tileFlags = game.copyData(0xBF3E, 20);
		tileOffsetX = game.copyData(0xBF52, 8);  // X-offset of tile images
		tileOffsetY = game.copyData(0xBF5A, 8);  // Y-offset of tile images
		animGrid = game.copyData(0xBF62, 24);	// columns and rows per animation sheet
		hudSprites = game.readIntArray(0xBF7A, 60);
		tileSpecs = game.readIntArray(0xBFB6, 160);
		animSpecs = game.readIntArray(0xC056, 240);
	}

	public void startLevel(boolean dark, int level)
	{
		this.dark = dark;
		laneMap = new byte [6 * 3];
		for (int i = 0; i < laneMap.length; i++)
			laneMap[i] = -1;
		// The run starts two columns in, in the middle lane (256). For level 2 this gives
		// spawnThreshold 236, maxSpeed 65, acceleration 11*65/16 = 44 and levelLength 10*65*32 =
		// 20800.
		distance = 8 * 64;
		scrollOffset = 4 * 35;
		lives = (byte) game.roundNumber;
		flashTimer = 20 * 2 + 10;
		laneTarget = lanePos = 256;
		spawnThreshold = 238 - level;
		maxSpeed = 63 + level;
		acceleration = 11 * maxSpeed / 16;
		levelLength = 10 * maxSpeed * (20 + 6 * level);
	}

	public void loadState()
	{
		// The read order mirrors saveState exactly.
		dark = (game.readUnsignedByte() == 1);
		levelLength = game.readInt();
		spawnThreshold = game.readUnsignedByte();
		distance = game.readInt();
		trailDistance = game.readInt();
		checkpointDistance = game.readInt();
		scrollOffset = game.readInt();
		lanePos = game.readInt();
		laneTarget = game.readInt();
		speed = game.readUnsignedByte();
		maxSpeed = game.readUnsignedByte();
		acceleration = game.readUnsignedByte();
		lives = (byte) game.readUnsignedByte();
		jumpTimer = (byte) game.readUnsignedByte();
		actionPhase = (byte) game.readUnsignedByte();
		animFrame = (byte) game.readUnsignedByte();
		stepFrame = (byte) game.readUnsignedByte();
		fallPhase = (byte) game.readUnsignedByte();
		hitCount = (byte) game.readUnsignedByte();
		// flashTimer is not saved, so the lives box is shown again after loading.
		flashTimer = 20 * 2 + 10;
		laneMap = new byte [6 * 3];
		game.readBytes(laneMap);
		// Setting offscreen hides the pursuer until the fall sequence, because paint skips it
		// while offscreen and before the finish.
		offscreen = true;
	}

	public void saveState()
	{
		// flashTimer, tick, offscreen and finished are not written.
		game.writeByte(dark ? 1 : 0);
		game.writeInt(levelLength);
		game.writeByte(spawnThreshold);
		game.writeInt(distance);
		game.writeInt(trailDistance);
		game.writeInt(checkpointDistance);
		game.writeInt(scrollOffset);
		game.writeInt(lanePos);
		game.writeInt(laneTarget);
		game.writeByte(speed);
		game.writeByte(maxSpeed);
		game.writeByte(acceleration);
		game.writeByte(lives);
		game.writeByte(jumpTimer);
		game.writeByte(actionPhase);
		game.writeByte(animFrame);
		game.writeByte(stepFrame);
		game.writeByte(fallPhase);
		game.writeByte(hitCount);
		game.writeBytes(laneMap);
	}

	public void loadImages()
	{
		nextRow = new byte [3];
		prevRow = new byte [3];
		drawIds = new byte [2];
		Image img = null;
		int darkVal = (dark ? 1 : 0);
		hudImages = new Image [5];
		for (int i = 0; i < 5; i++)
		{
			// An entry is skipped when its mode flag equals 1 - darkVal, so flag 0 means light
			// only, 1 means dark only, and any other value means both.
			if (hudSprites[i * 3 + 2] != 1 - darkVal)
				hudImages[i] = game.decodeImage(hudSprites[i * 3], hudSprites[i * 3 + 1]);
		}
		game.collectGarbage();
		tileImages = new Image [8];
		tileImagesAlt = new Image [8];
		tileHeights = new int [8];
		for (int i = 0; i < 8; i++)
		{
			if (tileSpecs[i * 5 + 4] != 1 - darkVal)
			{
				img = game.decodeImage(tileSpecs[i * 5], tileSpecs[i * 5 + 1]);
				tileHeights[i] = img.getHeight();
				// A tile whose third spec is not -1 is wrapped and drawn through drawImageAt;
				// otherwise paint draws the image directly.
				if (tileSpecs[i * 5 + 2] != -1)
					tileImagesAlt[i] = game.wrapImage(img, 1, 1, 0);
				else
					tileImages[i] = img;
			}
		}
		game.collectGarbage();
		// background columns
		int i, cels, height = dark ? 20 : 24, r;
		scrollColumns = new Image [10];
		for (i = 0; i < 10; i++)
		{
			// r picks one cell of the background strip: column r%5, 16 pixels wide, and row r/5,
			// one band tall. For example, r=7 shifts the strip 32 left and one band up.
			r = game.randomInt(10);
			if (r != 0)
				r = game.randomInt(r);
			scrollColumns[i] = game.createFilledImage(16, 24, 0, 0);
			Graphics imgGraph = scrollColumns[i].getGraphics();
			// The clip centres the band in the 24-pixel column, so the 20-pixel dark band starts 2
			// pixels down.
			imgGraph.setClip(0, (24 - height) >> 1, 16, height);
			imgGraph.drawImage(hudImages[dark ? 4 : 3], -(r % 5) * 16, ((24 - height) >> 1) - (r / 5) * height, Graphics.TOP | Graphics.LEFT);
		}
		game.collectGarbage();
		// fetch animations
		int offset = 0, f;
		frameImages = new Image [43];
		frameRects = new int [43 * 4];
		// offset is the running frame index across all 12 sheets. Skipped sheets still advance it
		// by their cel count, so each frame number stays the same in both modes.
		for (i = 0; i < 12; i++)
		{
			cels = animGrid[i << 1] * animGrid[(i << 1) + 1];
			if (animSpecs[i * 5 + 4] != 1 - darkVal)
			{
				if (animSpecs[i * 5] != -1)  // otherwise reuse the previous sheet
				{
					img = game.decodeImage(animSpecs[i * 5], animSpecs[i * 5 + 1]);
				}
				for (f = 0; f < cels; f++)
				{
					// A frame's size is the sheet divided by the grid, and frame f sits at column
					// f%cols, row f/cols. For a 64x32 sheet in a 4x2 grid, frame 5 is 16x16 at
					// (16,16).
					frameRects[(offset << 2) + 2] = img.getWidth() / animGrid[i << 1];
					frameRects[(offset << 2) + 3] = img.getHeight() / animGrid[(i << 1) + 1];
					frameRects[offset << 2] = frameRects[(offset << 2) + 2] * (f % animGrid[i << 1]);
					frameRects[(offset << 2) + 1] = frameRects[(offset << 2) + 3] * (f / animGrid[i << 1]);
					frameImages[offset++] = game.wrapImage(img, animGrid[i << 1], animGrid[(i << 1) + 1], f);
				}
			}
			else
				offset += cels;
		}
		img = null; // release the last sheet
		if (!dark)
		{
			// The dash is built only for light mode, the only mode in which paint draws it.
			dashImage = game.createFilledImage(11, 2, 0, -1);
			dashImage.getGraphics().drawLine(2, 0, 8, 0);
		}
	}

	/**
	 * Drops every image array; the lane buffers and drawIds are kept when imagesOnly is true.
	 */
	public void releaseImages(boolean imagesOnly)
	{
		int i;
		if (hudImages != null)
		{
			for (i = 0; i < 5; i++)
				hudImages[i] = null;
			hudImages = null;
		}
		if (tileImages != null)
		{
			for (i = 0; i < 8; i++)
				tileImages[i] = null;
			tileImages = null;
		}
		if (tileImagesAlt != null)
		{
			for (i = 0; i < 8; i++)
				tileImagesAlt[i] = null;
			tileImagesAlt = null;
		}
		if (frameImages != null)
		{
			for (i = 0; i < 43; i++)
				frameImages[i] = null;
			frameImages = null;
		}
		if (scrollColumns != null)
		{
			for (i = 0; i < 10; i++)
				scrollColumns[i] = null;
			scrollColumns = null;
		}
		if (imagesOnly)
			return;
		laneMap = null;
		nextRow = null;
		prevRow = null;
		drawIds = null;
	}

	public byte drawIds[];

	public void step()
	{
		byte laneId = -1;
		// The column looked up depends on the lane, because (256 - lanePos)/5 adds 51 in lane 0
		// and subtracts 51 in lane 2. At distance 1000 in the middle lane this gives (1128 >> 8) %
		// 6 = 4.
		byte id = laneMap[(lanePos >> 8) * 6 + (((distance + 8 * 16) + (256 - lanePos) / 5) >> 8) % 6]; // tile under the player
		// A tile counts as a hit only if it is flagged unjumpable or the player is on the ground.
		if (id != -1 && (tileFlags[id << 1] == 0 || jumpTimer == 0))
			laneId = id;
		// collision sequence
		if (actionPhase != 0)
		{
			// Phases 1 to 7 and the looping phase 24 push the player forward. In phase 24,
			// animFrame cycles 4 to 7, and paint hides frames 6 and 7 to make the player blink.
			if (actionPhase < 8 || actionPhase == 24)
				distance += speed + (3 * maxSpeed) / 16;
			// proceed sequence
			if (actionPhase < 24)
				actionPhase++;
			else // loop
				animFrame = (byte) (4 + ((animFrame + 1) & 3));
			// hold the sequence while falling
			if (actionPhase == 24 && fallPhase != 0)
				actionPhase = 23;
			// The collision sequence ends only once no tile is under the player.
			if (laneId == -1 && actionPhase == 24)
				animFrame = actionPhase = 0;
		}
		else
		{
			// lane switch or jump
			if (jumpTimer == 0 && lanePos == laneTarget)
			{
				// Input is read only when the player is neither jumping nor mid-switch.
				if (lanePos > 0 && game.keyStates[2])
				{
					laneTarget -= 256;
					game.playSound(0xC1C7, 21);
				}
				else if (lanePos < 2 * 256 && game.keyStates[8])
				{
					laneTarget += 256;
					game.playSound(0xC1DC, 21);
				}
				else if (game.keyStates[5])
				{
					jumpTimer = 16;
					game.playSound(0xC1F1, 33);
				}
			}
			if (jumpTimer != 0)
				jumpTimer -= 2;
			else if (lanePos != laneTarget)
			{
				// Each frame moves 80 units, so a switch from 0 to 256 goes 80, 160, 240 and is
				// then clamped to 256.
				int diff = laneTarget > lanePos ? 256 * 5 / 16 : -(256 * 5 / 16);
				lanePos += diff;
				if ((diff > 0 && lanePos > laneTarget)
					|| (diff < 0 && lanePos < laneTarget))
					lanePos = laneTarget;
			}
			if (animFrame == 0)
			{
				if (laneId != -1)   // hit: stop
				{
					// A hit stops the player and snaps it back to the lane it was leaving.
					speed = jumpTimer = 0;
					actionPhase = 1;
					if (lanePos < laneTarget) laneTarget -= 256;
					else if (lanePos > laneTarget) laneTarget += 256;
					lanePos = laneTarget;
					game.playSound(0xC19F, 40);
				}
				// stepFrame runs 1 to 9 and then wraps to 0. At 5 a life is lost: below zero the
				// fall begins, otherwise a speed burst of maxSpeed+16 starts and decays by 1 each
				// frame.
				if (stepFrame > 0)
				{
					if (stepFrame == 5)
					{
						lives--;
						flashTimer = 30;
						game.playSound(0x17CF, 49);
						if (lives < 0)
							fallPhase = actionPhase = 1;
						else
							speed = maxSpeed + 16;
					}
					stepFrame = (byte) ((stepFrame + 1) % 10);
				}
				else if (trailDistance == distance)
					stepFrame = 1; // caught up
			}
			// speed
			if (distance >= levelLength + 25 * 8 * 2)
				speed = 0;
			else if (jumpTimer > 0 && speed > 3 * maxSpeed / 4)
				speed -= 2; // jump - slow down
			else if (speed < maxSpeed)
				speed += maxSpeed / 32;
			else if (speed > maxSpeed)
				speed--;
			// Speed stops 400 units past the finish. Below maxSpeed it grows by maxSpeed/32 per
			// frame, which is 2 for a maxSpeed of 65.
			distance += speed;
		}
		// trailing position
		if (fallPhase > 1)
		{
			// During the fall the pursuer moves forward for 10 steps and back for 10, in units of
			// acceleration.
			trailDistance += ((((fallPhase - 5) % 20) < 10) ? 1 : -1) * acceleration;
			fallPhase++;
		}
		else
		{
			// At the start the pursuer's step scales with distance; at distance 512 it moves
			// acceleration/2.
			trailDistance += (distance < 4 * 256) ? (distance * acceleration) / (4 * 256) : acceleration;  // startup
			if (trailDistance > distance)
				trailDistance = distance;
			if (distance < levelLength && fallPhase <= 0)  // checkpoint
				checkpointDistance = trailDistance;
			else if (trailDistance < (scrollOffset - 256))
				trailDistance = scrollOffset - 256; // can not lag too far behind the view
			else if (distance >= levelLength && trailDistance > (scrollOffset + 300)) // adjust to finish-line
			{
				trailDistance = scrollOffset + 300;
				hitCount++;
			}
		}
		// Together with the increment above, fallPhase advances 2 per frame once it is past 1, so
		// the level ends about 20 frames into the fall.
		if (fallPhase > 0)
			fallPhase++;
		int i, r, h, oldOffset = scrollOffset;
		// === view position
		if (distance < 8 * 256)
			scrollOffset = distance - ((8 * 256 - distance) * (25 * 2 * 8) / (8 * 256) + 9 * 8);
		else if (distance > levelLength - (4 * 256))
			scrollOffset = distance - ((distance + (4 * 256) - levelLength) * (distance + (4 * 256) - levelLength) / (8 * 256) + 9 * 8); // finish-line
		else
			scrollOffset = distance - 9 * 8;
		// The background scrolls at 1/64 of distance, so every 1024 units one 16-pixel column
		// leaves the screen. The ring slot now shown rightmost is then redrawn with a random cell.
		if ((oldOffset >> 10) != (scrollOffset >> 10)) // refill the background column that scrolled out
		{
			h = dark ? 20 : 24;
			r = game.randomInt(10);
			if (r != 0)
				r = game.randomInt(r);
			Graphics imgGraph = scrollColumns[(9 + (scrollOffset >> 10)) % 10].getGraphics();
			imgGraph.setClip(0, (24 - h) >> 1, 16, h);
			imgGraph.drawImage(hudImages[dark ? 4 : 3], -(r % 5) * 16, ((24 - h) >> 1) - (r / 5) * h, Graphics.TOP | Graphics.LEFT);
		}
		// ===	generate terrain ahead
		if ((distance > 1536) &&
			(oldOffset >> 8) != (scrollOffset >> 8))
		{
			// The spawn threshold is raised early in the run; a threshold of 236 becomes 128 + 118
			// = 246 below distance 4096.
			r = (distance < 4096) ? (128 + (spawnThreshold >> 1)) : spawnThreshold;
			// prevRow is ring column 4 and the new column is written to ring column 5, the last of
			// the six.
			for (i = 0; i < 3; i++) prevRow[i] = laneMap[i * 6 + (4 + (scrollOffset >> 8)) % 6];
			while (true)
			{
				// tiles 4 and 8 continue into the next column
				for (i = 0; i < 3; i++)
					nextRow[i] = ((prevRow[i] == 4 || prevRow[i] == 8) ? (byte) (prevRow[i] + 1) : -1);
				if (distance < levelLength - 1500) // no new obstacles near the finish
				{
					for (i = 0; i < 3; i++)
					{
						if (nextRow[i] == -1)
						{
							if (game.randomInt(256) > r)
							{
								byte tile;
								do
								{
									tile = (byte) game.randomInt(10);
									if (tile == 0)
									{
										if (nextRow[0] == -1 && nextRow[1] == -1 && nextRow[2] == -1)
											nextRow[0] = nextRow[1] = nextRow[2] = 0;
										else
											tile = 5;
									}
									else if (tileFlags[(tile << 1) + 1] == (dark ? 0 : 1))
										tile = 5;
								} while (tile == 5 || tile == 9);
								nextRow[i] = tile;
							}
						}
					}
				}
				// The column is rejected when both it and the previous column are full in every
				// lane, and the loop retries with fresh draws until a column is accepted.
				boolean accept = !(nextRow[0] != -1 && nextRow[1] != -1 && nextRow[2] != -1
					&& prevRow[0] != -1 && prevRow[1] != -1 && prevRow[2] != -1);
				// reject the column if every lane is blocked
				int blocked = 0;
				// A lane counts as blocked if it starts a two-column piece or holds an unjumpable
				// tile in either column.
				for (i = 0; i < 3; i++)
					if (nextRow[i] == 4 || nextRow[i] == 8 ||
						(prevRow[i] != -1 && tileFlags[prevRow[i] << 1] == 0) ||
						(nextRow[i] != -1 && tileFlags[nextRow[i] << 1] == 0))
						blocked++;
				if (blocked == 3)
					accept = false;
				if (accept)
				{
					for (i = 0; i < 3; i++)
						laneMap[i * 6 + (5 + (scrollOffset >> 8)) % 6] = nextRow[i];
					break;
				}
			}
		}
		// post-processing
		if (hitCount > 20 || fallPhase > 40)
		{
			finished = true;
			game.bonusExtra = (hitCount > 20 ? 200 : 20) + (5 + lives - game.roundNumber) * 20 +
				((distance > (checkpointDistance + (levelLength >> 2))) ? 100 : ((distance - checkpointDistance) * 400 / levelLength));

		}
		if (flashTimer > 0) flashTimer--;
		tick++;
		game.showPopup((byte) 15, -2);
	}

	public void paint(Graphics g, int gw, int gh)
	{
		// === clear the whole screen
		int gx = g.getTranslateX(), gy = g.getTranslateY();
		// The whole screen is filled untranslated, and the translation is then restored for the
		// 128x65 play area.
		g.translate(-gx, -gy);
		g.setClip(0, 0, gw, gh);
		g.setColor(0x1C3B71);
		g.fillRect(0, 0, gw, gh);
		g.translate(gx, gy);
		// background
		int x, y, j, i, el, f, fy;
		g.setClip(0, 0, 128, 65);
		for (i = 0; i < 10; i++)
			g.drawImage(scrollColumns[(i + (scrollOffset >> 10)) % 10], i * 16 - ((scrollOffset & ((1 << 10) - 1)) >> 6), 0, Graphics.TOP | Graphics.LEFT);
		// ground
		g.setColor(dark ? 0 : 0x9C9A63);
		g.fillRect(0, 24, 128, 50);
		el = 5; // elements per row
		if (dark)
		{
			g.setColor(0xFFFFFF);
			for (j = 0; j < 2; j++) // rows
			{
				y = 34 + j * 11;
				for (i = 0; i < el; i++)
				{
					x = i * 32 + j * 6 - ((scrollOffset & ((1 << 8) - 1)) >> 3);
					g.drawLine(x, y, x + 8, y);
				}
			}
		}
		else
		{
			g.setColor(0);
			g.fillRect(0, 32, 128, 2);
			g.fillRect(0, 43, 128, 2);
			g.fillRect(0, 54, 128, 2);
			for (j = 0; j < 3; j++)
				for (i = 0; i < el; i++)
					g.drawImage(dashImage, i * 32 + j * 6 - ((scrollOffset & ((1 << 8) - 1)) >> 3), 34 + j * 11, Graphics.TOP | Graphics.LEFT);
		}
		// === draw characters
		int lane = ((lanePos + 255) >> 8) + (dark ? 1 : 0);
		g.setColor(0xFFFFFF);
		for (j = 0; j < 4; j++)
		{
			if (j == lane)
				if ((animFrame & 2) == 0) // visible
				{
					f = (dark ? 24 : 0);
					// Lanes are 11 pixels apart, matching the tile rows at 32 + j*11.
					fy = 4 + ((lanePos * 11) >> 8);
					if (dark)
					{
						fy += 9;
						if (actionPhase > 0)
						{
							fy -= 3;
							if (actionPhase < 2)
								f = 24 + 6;
							else if (actionPhase < 4)
								f = 24 + 5;
							else if (actionPhase < 12)
							{
								fy -= 2;
								f = 24 + 7;
							}
							else
								fy += 3;
						}
						else if (jumpTimer > 0)
						{
							fy -= 3 + ((8 * 8 - (8 - jumpTimer) * (8 - jumpTimer)) >> 2); // jump height
							if (jumpTimer > 11)
								f = 24 + 4;
							else if (jumpTimer > 9)
								f = 24 + 3;
							else if (jumpTimer < 5)
								f = 24 + 5;
							else if (jumpTimer < 7)
								f = 24 + 6;
							else
								fy += 3;
						}
						else
						{
							if (lanePos < laneTarget)
								f = 24 + 2;
							else if (lanePos > laneTarget)
								f = 24 + 1;
						}
					}
					else
					{
						if (actionPhase > 0)
						{
							if (actionPhase >= 2)
							{
								if (actionPhase == 2)
									f = 4;
								else if (actionPhase == 3)
									f = 3;
								else if (actionPhase == 4)
									f = 5;
								else if (actionPhase != 24)
									f = 6;
							}
						}
						else if (jumpTimer > 0)
						{
							// The height is (64 - (8 - t)^2)/4: 0 at t=16, a 16-pixel peak at t=8,
							// and 0 again as t reaches 0.
							fy -= (8 * 8 - (8 - jumpTimer) * (8 - jumpTimer)) >> 2; // jump height
							if (jumpTimer > 11)
								f = 2;
							else if (jumpTimer > 9)
								f = 1;
							else if (jumpTimer < 5)
								f = 3;
							else if (jumpTimer < 7)
								f = 4;
						}
						else
						{
							if (lanePos < laneTarget)
							{
								if ((laneTarget - lanePos) < 40)
									f = 1;
								else if ((laneTarget - lanePos) < 120)
									f = 4;
								else
									f = 3;
							}
							else if (lanePos > laneTarget)
							{
								if ((laneTarget - lanePos) > -40)
									f = 4;
								else if ((laneTarget - lanePos) > -120)
									f = 1;
								else
									f = 2;
							}
							else if ((distance & ((1 << 10) - 1)) < 128)
								f = ((distance & ((1 << 10) - 1)) < 64) ? 1 : 4;
						}
					}
					// draw character
					x = distance - scrollOffset >> 3;
					y = fy;
					g.setClip(x, y, frameRects[(f << 2) + 2], frameRects[(f << 2) + 3]);
					g.drawImage(frameImages[f], x - frameRects[f << 2], y - frameRects[(f << 2) + 1], Graphics.LEFT | Graphics.TOP);
					g.setClip(0, 0, 128, 65);
					// hit effect
					if (stepFrame > 0 && fallPhase == 0)
					{
						// The effect plays forward and then back: stepFrame 1 to 5 gives 0 to 4,
						// and 6 to 9 gives 3 to 0, so 7 gives 2.
						f = (dark ? 32 : 7) + (stepFrame > 5 ? (9 - stepFrame) : (stepFrame - 1));
						x = 0;
						y -= 2;
						g.setClip(x, y, frameRects[(f << 2) + 2], frameRects[(f << 2) + 3]);
						g.drawImage(frameImages[f], x - frameRects[f << 2], y - frameRects[(f << 2) + 1], Graphics.LEFT | Graphics.TOP);
						g.setClip(0, 0, 128, 65);
					}
					else
					{
						// pursuer
						el = -1;
						if (offscreen && distance < levelLength)
						{
							if (fallPhase > 0)
								el = dark ? (32 + 5) : (((fallPhase - 5) % 20) < 10 ? 18 : 12);
						}
						else
						{
							el = dark ? (32 + 5) : 18;
							// Restarting tick while the pursuer is held at the finish replays its
							// animation from the start.
							if (!dark && trailDistance == scrollOffset + 300)
								tick = 1;
						}
						if (el != -1)
						{
							f = tick % 6;
							x = trailDistance - scrollOffset >> 3;
							if (el == 18)
								f = (f / 3) * 3 + (2 - f);
							f = el + f;
							y = (fy - (el == (32 + 5) ? 8 : 0));
							g.setClip(x, y, frameRects[(f << 2) + 2], frameRects[(f << 2) + 3]);
							g.drawImage(frameImages[f], x - frameRects[f << 2], y - frameRects[(f << 2) + 1], Graphics.LEFT | Graphics.TOP);
							g.setClip(0, 0, 128, 65);
							if (hitCount > 0)
								g.drawImage(hudImages[2], x, fy + (el == 18 ? 10 : 5) - (hitCount < 10 ? 10 - hitCount : 0) * 6, Graphics.LEFT | Graphics.TOP);
							// point where it leaves the screen
							if (x < -20)
								offscreen = true;
						}
					}
				}
			// Tiles //
			if (j < 3)
			{
				for (i = 0; i < 6; i++) // 32 per tile
				{
					el = laneMap[j * 6 + (i + (scrollOffset >> 8)) % 6];
					if (el != -1)
					{
						x = i * 32 + j * 6 - ((scrollOffset & ((1 << 8) - 1)) >> 3) + 11;
						y = 32 + j * 11;
						drawIds[0] = -1;
						drawIds[1] = -1;
						// Each tile id selects up to two images in drawIds plus ground patches or
						// lines. Tile 0 draws an image only in the top lane, and tiles 8 and 9
						// draw lines reaching into the neighbouring column.
						if (el == 1)
							drawIds[0] = 1;
						else
						{
							if (el == 0)
							{
								if (j == 0)
									drawIds[0] = 0;
							}
							else if (el == 2)
							{
								drawIds[0] = 2;
								g.setColor(0x9C9A63);
								g.fillRect(x + 16, y, 5, 2);
							}
							else if (el == 3)
							{
								drawIds[0] = 3;
								drawIds[1] = 4;
								g.setColor(0x9C9A63);
								g.fillRect(x, y, 21, 2);
							}
							else if (el == 4)
							{
								drawIds[0] = 3;
								g.setColor(0x9C9A63);
								g.fillRect(x, y, 32, 4);
							}
							else if (el == 5)
							{
								drawIds[1] = 4;
								g.setColor(0x9C9A63);
								g.fillRect(x - 11, y, 32, 4);
							}
							else if (el == 6)
								drawIds[0] = 5;
							else if (el == 7)
							{
								y -= 9;
								drawIds[0] = 6;
								drawIds[1] = 7;
							}
							else if (el == 8)
							{
								y -= 9;
								drawIds[0] = 6;
								g.setColor(0x633000);
								g.drawLine(x + 16, y + 1, x + 40, y + 1);
								g.drawLine(x + 16, y + 10, x + 40, y + 10);
							}
							else
							{
								y -= 9;
								drawIds[1] = 7;
								g.setColor(0x633000);
								g.drawLine(x - 16, y + 1, x + 8, y + 1);
								g.drawLine(x - 16, y + 10, x + 8, y + 10);
							}
						}
						// === image drawing
						for (int a = 0; a < 2; a++)
						{
							if (drawIds[a] != -1)
							{
								// Images are drawn bottom-aligned at y, using the stored heights.
								if (tileImages[drawIds[a]] != null)
									g.drawImage(tileImages[drawIds[a]], x + tileOffsetX[drawIds[a]], y + tileOffsetY[drawIds[a]] - tileHeights[drawIds[a]], Graphics.LEFT | Graphics.TOP);
								else
								{
									int tx = x + tileOffsetX[drawIds[a]];
									int ty = y + tileOffsetY[drawIds[a]] - tileHeights[drawIds[a]];
									game.drawImageAt(tileImagesAlt[drawIds[a]], tx, ty, g);
								}
							}
						}
					}
				}
			}
		}
		// draw lives
		if (flashTimer > 0 && lives >= 0 && (flashTimer & 4) == 0)
		{
			Font font = g.getFont();
			String str = String.valueOf(lives);
			int rectHeight = font.getHeight() + 2 + 2;
			// The box sits above the play area, which is why the clip extends to y = -30.
			y = -rectHeight;
			int rectWidth = font.stringWidth(str) + hudImages[1].getWidth() + 6;
			g.setClip(0, -30, 128, 95);
			g.setColor(0xFFFFFF);
			g.fillRect(128 - 1 - rectWidth - 1, y, rectWidth, rectHeight);
			g.setColor(0);
			g.drawRect(128 - 1 - rectWidth - 1, y, rectWidth, rectHeight);
			g.drawString(str, 128 - rectWidth, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawImage(hudImages[1], 126, y + 2, Graphics.TOP | Graphics.RIGHT);
		}
		// draw progress bar
		g.setColor(0x9595C1);
		g.fillRect(3, 60, 124, 5);
		g.setColor(dark ? 0xFFFFFF : 0);
		g.fillRect(1, 60, 2, 5);
		g.fillRect(128 - 1 - 2, 60, 2, 5);
		g.drawLine(3, 62, 124, 62);
		// pursuer and player markers
		x = 3 + ((124 - 10) * trailDistance / levelLength);
		g.setClip(x, 60, 7, 7);
		g.drawImage(hudImages[0], x, 60, Graphics.TOP | Graphics.LEFT);
		x = 3 + ((124 - 10) * distance / levelLength);
		g.setClip(x, 60, 7, 7);
		// The pursuer marker clips the left 7 columns of the image, and the player marker, drawn 7
		// to the left, clips the next 7.
		g.drawImage(hudImages[0], x - 7, 60, Graphics.TOP | Graphics.LEFT);
	}

}
