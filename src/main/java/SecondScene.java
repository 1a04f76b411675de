/*
 * Sets up and runs a timed round of four cards, each with a distinct kind and symbol, drawn from
 * tables that the constructor copies out of data bank 2. generate, or load for a saved round, must
 * run before createImages, which turns the round data into card images and a quoted text. paint
 * and update then share those images along with position, speed, timer and state. The state goes
 * from 1 (cards browsed while the timer counts down) to 2 (text scrolls while the timer counts up)
 * to 3, where key 5 on an aligned card sets done and passes the slot card's symbol and kind to the
 * game. release drops the images, and optionally the round data too.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SecondScene {
  public Scooby game;
  public Image textImage, hintImage, headerImage;
  public Image frontImages[], middleLabels[], bottomLabels[];
  public byte state;
  public boolean nightMode;
  /**
   * slot is a card index 0..3 that the sequence and the final selection refer to. flags holds 9
   * bytes per card: bytes 0 and 1 are random bits, and bytes 2..8 come from cardSymbols for that
   * card's symbol.
   */
  public byte slot,symbols[],kinds[],flags[],cardSymbols[],labelOffsets[],probabilities[],validPairs[],sequence[];
  /**
   * position runs 0..1023 with 256 per card, so position>>8 is the shown card and the low byte is
   * the scroll fraction; speed is the signed distance still to scroll.
   */
  public int timer, imageIds[], position, speed;
  public boolean done;

  public SecondScene() {
  }

  public SecondScene(Scooby parent) {
    game = parent;
    game.loadBank(2);
    // cardSymbols is 7 rows of 10 symbols, probabilities is 2 rows of 14 kinds, and validPairs is
    // 14 kinds by 10 symbols, indexed kind*10+symbol.
    cardSymbols = game.copyData(0xbdf6,70);
    labelOffsets = game.copyData(0xbe3c,10);
    probabilities = game.copyData(0xbe46,28);
    validPairs = game.copyData(0xbe62,140);
    imageIds = game.readIntArray(0xbeee,80);
  }

  public void generate(boolean setNightMode, int difficulty) {
    int i, j, k, m;

    nightMode = setNightMode;
    kinds = new byte[4];
    symbols = new byte[4];
    for(i = 0;i < 4;++i) {
      do {
        k = 1;
        // Kinds are distinct, 0..6 at night, else 7..13.
        kinds[i] = (byte)(game.randomInt(7) + (nightMode?0:7));
        for(j = 0;j < i;++j)
          if(kinds[j] == kinds[i]) k = 0;
      } while(k == 0);
      j = 0;
      do {
        ++j;
        // A symbol must be allowed for the card's kind and unused by earlier cards; after 256
        // failed draws this card counts as stuck.
        symbols[i] = (byte)game.randomInt(10);
        k = (validPairs[kinds[i]*10+symbols[i]] == 1?1:0);
        for(m = 0;m < i;++m)
          if(symbols[m] == symbols[i]) k = 0;
      } while(k == 0 && j < 0x100);
      // no valid symbol found: start the whole selection over
      if(j >= 0x100) i = -1;
    }
    flags = new byte[36];
    for(i = 0;i < 4;++i)
      for(j = 2;j < 9;++j) flags[i*9+j] = cardSymbols[(j-2)*10+symbols[i]];
    // probs holds two entries per card, each 1 with the percent chance probabilities[j*14+kind].
    // It only filters the sequence and is never saved.
    byte probs[] = new byte[8];
    for(i = 0;i < 4;++i)
      for(j = 0;j < 2;++j)
        probs[i*2+j] = (game.randomInt(100) < probabilities[j*14+kinds[i]] ? (byte)1 : (byte)0);
    for(i = 0;i < 4;++i) {
      flags[i*9+1] = (byte)game.randomInt(2);
      flags[i*9+0] = (byte)game.randomInt(2);
    }
    slot = (byte)game.randomInt(4);
    if(game.endingKind != 0) {
      // sequence holds endingKind distinct values 0..10. Values 6..8 are kept only if that flag
      // byte of the slot card is set, and 9 and 10 only if probs entry 0 or 1 of the slot card is
      // 1, so the loop ends only when enough values qualify.
      sequence = new byte[game.endingKind];
      for(i = 0;i < sequence.length;i = i + 1) {
        do {
          k = 1;
          sequence[i] = (byte)game.randomInt(11);
          for(j = 0;j < i;j++)
            if(sequence[j] == sequence[i]) k = 0;
          if(sequence[i] >= 9) {
            if(probs[slot*2+sequence[i]-9] == 0) k = 0;
          } else if(sequence[i] >= 6) {
            if(flags[slot*9+sequence[i]] == 0) k = 0;
          }
        } while(k == 0);
      }
    }
    state = 1;
    // Difficulty is capped at 16: difficulty 5 gives 259, and anything 16 or over gives 149.
    timer = 309-(difficulty > 16 ? 16 : difficulty)*10;
  }

  public void load() {
    int i;

    // Fields are read in the same order save writes them; probs is not stored, so a loaded round
    // keeps its saved sequence as is.
    nightMode = (game.readUnsignedByte() == 1);
    slot = (byte)game.readUnsignedByte();
    state = (byte)game.readUnsignedByte();
    timer = game.readInt();
    position = game.readInt();
    speed = game.readInt();
    symbols = new byte[4];
    game.readBytes(symbols);
    kinds = new byte[4];
    game.readBytes(kinds);
    flags = new byte[36];
    game.readBytes(flags);
    // A length byte of 0 means no sequence, matching what save writes for null.
    if((i = game.readUnsignedByte()) == 0) sequence = null;
    else {
      sequence = new byte[i];
      game.readBytes(sequence);
    }
  }

  public void save() {
    game.writeByte(nightMode ? 1 : 0);
    game.writeByte(slot);
    game.writeByte(state);
    game.writeInt(timer);
    game.writeInt(position);
    game.writeInt(speed);
    game.writeBytes(symbols);
    game.writeBytes(kinds);
    game.writeBytes(flags);
    if(sequence == null) game.writeByte(0);
    else {
      // The length goes out as one byte, so load reads back only lengths up to 255.
      game.writeByte(sequence.length);
      game.writeBytes(sequence);
    }
  }

  public void createImages() {
    int i, j;
    Image symbolImage;
    StringBuffer sb;
    Graphics g;

    frontImages = new Image[4];
    middleLabels = new Image[4];
    bottomLabels = new Image[4];
    for(i = 0;i < 4;++i) {
      // Each symbol's image id pair sits at imageIds[symbol*2] and imageIds[symbol*2+1].
      symbolImage = game.decodeImage(imageIds[symbols[i]<<1],imageIds[(symbols[i]<<1)+1]);
      frontImages[i] = game.createFilledImage(36,45,0x183873,0x000000);
      g = frontImages[i].getGraphics();
      g.drawRect(0,0,35,44);
      g.setClip(2,2,32,41);
      // With flag byte 1 clear, this is 2+((107*(76..100))>>10), that is 9..12; with it set,
      // 2+((107*(1..25))>>10), that is 2..4.
      j = 2+(107*(100-75*flags[i*9+1]-game.randomInt(25)) >> 10);
      g.drawImage(symbolImage,2,j,Graphics.LEFT | Graphics.TOP);
      // With flag byte 0 clear, a 9-pixel band labelOffsets[symbol] below the symbol's top is
      // redrawn from the source image 41 pixels further down.
      if(flags[i*9+0] == 0) {
        g.setClip(2,j+labelOffsets[symbols[i]],33,9);
        g.drawImage(symbolImage,2,j+labelOffsets[symbols[i]]-41,Graphics.LEFT|Graphics.TOP);
      }
      // Label text ids are 81..90 by symbol and 91..104 by kind.
      middleLabels[i] = game.renderTextById(81+symbols[i],0,90);
      bottomLabels[i] = game.renderTextById(91+kinds[i],0,90);
    }
    // With a sequence, the text is texts[123] followed by one word per value. Values 0..5 pick
    // between two texts by the slot card's flag byte (124+2*value+flag), 6..8 use 136..138 and
    // 9..10 use 139..140. Without a sequence it is texts[122].
    sb = new StringBuffer("\"");
    if(sequence != null) {
      sb.append(game.texts[123].toString());
      for(i = 0;i < sequence.length;++i) {
        sb.append(" ");
        if(sequence[i] < 6) sb.append(game.texts[124+(sequence[i]<<1)+flags[slot*9+sequence[i]]].toString());
        else if(sequence[i] < 9) sb.append(game.texts[136+sequence[i]-6].toString());
        else sb.append(game.texts[139+sequence[i]-9].toString());
      }
    } else sb.append(game.texts[122].toString());
    sb.append("\"");
    headerImage = game.decodeImage(0xb46,0x146);
    textImage = game.renderText(sb.toString(),0,92);
    hintImage = game.renderTextById(141,0,96);
  }

  public void release(boolean imagesOnly) {
    hintImage = textImage = headerImage = null;
    if(frontImages != null) {
      for(int i = 0;i < 4;++i)
        frontImages[i] = null;
      frontImages = null;
    }
    if(middleLabels != null) {
      for(int i = 0;i < 4;++i)
        middleLabels[i] = null;
      middleLabels = null;
    }
    if(bottomLabels != null) {
      for(int i = 0;i < 4;++i)
        bottomLabels[i] = null;
      bottomLabels = null;
    }
    // Releasing images only keeps the round data so createImages can rebuild from it.
    if(imagesOnly) return;
    symbols = null;
    kinds = null;
    flags = null;
    sequence = null;
  }

  public void update() {
    // In state 2 the timer counts up instead, and paint turns it into the text scroll.
    if(state == 2) ++timer;
    else {
      if(speed != 0) {
        // Each tick moves 32 toward the target and shrinks speed by 32, so a start of ±256 moves
        // exactly one card in 8 ticks. Adding max keeps the sum positive, so stepping back from 0
        // wraps to 992.
        final int diff = (speed < 0 ? -32 : 32), max = 1024;
        speed -= diff;
        position = (position+max+diff) % max;
      }
      // Keys 4 and 6 start a scroll only when a card is fully aligned.
      if((position&0xff) == 0) {
        if(game.keyStates[4]) speed = -256;
        else if(game.keyStates[6]) speed = 256;
      }
      if(state == 1) {
        --timer;
        if(timer <= 0) ++state;
        // The sound plays at timer 99, 89, ..., 9, the last ten displayed counts.
        if(timer < 100 && timer % 10 == 9) game.playSound(6144,19);
      } else if((position&0xff) == 0 && game.keyStates[5]) {
        done = true;
        game.playSound(0xC146,24);
        game.themeIndex = symbols[slot];
        game.variant = kinds[slot];
        game.bonusPoints = (slot == (position >> 8) ? 200 : 0);
      }
    }
    game.showPopup((byte)14,-2);
  }

  public void paint(Graphics g,int width,int height) {
    int i, x, y;

    g.setClip(0,0,96,height);
    g.setColor(0xFFFFFF);
    g.fillRect(0,0,96,height);
    g.setColor(0);
    if(state == 1) {
      // At fraction 128 with width 96, x = 3-48 = -45, and the next card is drawn at x+width.
      x = 3 - ((position&0xff)*width >> 8);
      g.drawImage(frontImages[position >> 8],27+x,0,Graphics.LEFT | Graphics.TOP);
      g.drawImage(middleLabels[position >> 8],x,46,Graphics.LEFT | Graphics.TOP);
      g.drawImage(bottomLabels[position >> 8],x,56,Graphics.LEFT | Graphics.TOP);
      if((position&0xff) == 0) {
        g.drawLine(26,18,26,26);
        g.drawLine(21,22,26,18);
        g.drawLine(21,22,26,26);
        g.drawLine(69,18,69,26);
        g.drawLine(74,22,69,18);
        g.drawLine(74,22,69,26);
      } else {
        // The next card index wraps from 3 back to 0.
        i = ((position >> 8)+1)%4;
        x += width;
        g.drawImage(frontImages[i],27+x,0,Graphics.LEFT | Graphics.TOP);
        g.drawImage(middleLabels[i],x,46,Graphics.LEFT | Graphics.TOP);
        g.drawImage(bottomLabels[i],x,56,Graphics.LEFT | Graphics.TOP);
      }
      g.setColor(0xFFFFFF);
      g.fillRect(74,0,21,13);
      g.setColor(0);
      g.setFont(game.fonts[1]);
      // Shows timer/10+1, so 259 shows 26 and 0..9 shows 1.
      g.drawString(String.valueOf(timer/10+1),84,0,Graphics.HCENTER | Graphics.TOP);
      g.drawRect(74,0,21,13);
    } else if(state == 2) {
      // Undoes the translation to clear the whole canvas, then restores it for the drawing below.
      x = g.getTranslateX();
      y = g.getTranslateY();
      g.translate(-x,-y);
      g.setClip(0,0,width,height);
      g.setColor(0x1c3b71);
      g.fillRect(0,0,width,height);
      g.translate(x,y);
      g.setColor(0);
      i = 0;
      // scroll range of the text inside the 64 pixel high area
      y = textImage.getHeight()+27+5-(64+1);
      // A negative range is halved.
      if(y < 0) y >>= 1;
      // The scroll is (timer-8)*3/4, clamped to 0..y. With text height 50, y is 17, and state
      // moves to 3 once the scroll passes 33, first at timer 54.
      if(timer > 8) {
        i = (timer-8)*3 >> 2;
        if(i > y+16) {
          // paint, not update, moves state 2 on to 3.
          game.consumeKeys();
          ++state;
        }
        if(i > y) i = y;
        if(i < 0) i = 0;
      }
      g.setColor(0x1c3b71);
      g.fillRect(0,0,96,27);
      g.setColor(0);
      // The box is the text height plus 2, capped at 37 so it ends at row 64.
      y = textImage.getHeight()+2;
      if((64-27) < y) y = 64-27;
      g.drawImage(headerImage,11,0,Graphics.LEFT | Graphics.TOP);
      g.drawRect(0,27,95,y);
      g.setColor(0xffffff);
      g.fillRect(1,28,94,y-1);
      g.setClip(2,29,92,y-3);
      g.drawImage(textImage,2,29-i,Graphics.LEFT | Graphics.TOP);
    } else {
      // The top margin is half of what 38 rows leave after the kind label, the hint and 4 more
      // rows.
      i = (38-bottomLabels[0].getHeight()-hintImage.getHeight()-4)>>1;
      g.drawImage(hintImage,0,i,Graphics.LEFT | Graphics.TOP);
      i += hintImage.getHeight();
      g.setColor(0x1c3b71);
      g.fillRect(0,i,96,27);
      g.drawImage(headerImage,11,i,Graphics.LEFT | Graphics.TOP);
      x = 3 - ((position&0xff)*width >> 8);
      g.drawImage(bottomLabels[position >> 8],x,i+27+3,Graphics.LEFT | Graphics.TOP);
      // Arrows appear only when aligned; during a scroll the next kind label is drawn one width to
      // the right.
      if((position&0xff) == 0) {
        g.drawLine(6,i+27+3,6,i+27+3+8);
        g.drawLine(2,i+27+3+4,6,i+27+3);
        g.drawLine(2,i+27+3+4,6,i+27+3+8);
        g.drawLine(89,i+27+3,89,i+27+3+8);
        g.drawLine(93,i+27+3+4,89,i+27+3);
        g.drawLine(93,i+27+3+4,89,i+27+3+8);
      } else g.drawImage(bottomLabels[((position >> 8)+1)%4],x+width,i+27+3,Graphics.LEFT | Graphics.TOP);
      g.drawRect(0,27+i,95,bottomLabels[0].getHeight()+2);
    }
  }
}
