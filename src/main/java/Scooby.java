/*
 * Runs a Nokia MIDP game as a scene state machine. A Timer fires the Ticker every 100 ms, update
 * advances the current scene number and paint draws it, while setScene frees the previous scene's
 * images and builds the ones the new scene needs. Images, sounds and int tables come from three
 * resource files read into dataBlocks and addressed by one global offset, which dataOffsets maps
 * to a block; strings come from /en in one range per bank. Play passes through MainScene,
 * SecondScene and ThirdScene (scenes 8, 9 and 10), with scene 13 paging through dialogData between
 * them and scene 6 running the menus. pauseApp writes progress and calls the live scene object's
 * save into record store S, and the first startApp reads the same layout back.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class Scooby extends MIDlet
{
    /**
     * Twelve key flags read by update and paint: index 2 moves the menu up, 8 moves it down and 5
     * selects. consumeKeys clears all of them and reports whether any was set.
     */
    public boolean[] keyStates;
    public Display display;
    public GameView view;
    public Font[] fonts;
    
    /**
     * Current scene, -1 until the first startApp. Both update and paint switch on it; 16 is the
     * loading screen that showLoading sets.
     */
    public byte scene;
    /**
     * Selected row of the current menu. -1 makes the next menu build pick the first row whose flag
     * byte has bit 64.
     */
    public int menuIndex;
    /**
     * Counts update calls since the last setScene and times the automatic scene changes. In the
     * dialog scene 13 it is counted in paint instead.
     */
    public int sceneTicks;
    /**
     * Starts true, so update does nothing before startApp. pauseApp saves only when it is false
     * and then sets it, so two pauses in a row write one save.
     */
    public boolean paused;
    
    //menu
    public byte[][][] menuItems;
    /**
     * Index into menuItems, 0 to 3. Each row has four bytes: byte 2 is a text index, and byte 3
     * holds flags: bit 128 for shown, bit 64 for selectable, and the low six bits for the action
     * number that update acts on.
     */
    public byte menu;
    
    //resources
    public byte[][] dataBlocks;
    /**
     * Bank whose data is in dataBlocks[1] and dataBlocks[2] and whose text range is loaded.
     */
    public byte bank;
    /**
     * Strings from /en. Entries 0 to 29 stay once read; loadBank nulls 30 to 150 and reads only
     * the range of the bank it loads.
     */
    public StringBuffer[] texts;
    public String[] resourcePaths;
    /**
     * Segment i of the global offset space runs from dataOffsets[i] up to dataOffsets[i+1].
     * Segment 0 is in dataBlocks[0], segments 1 and 3 in dataBlocks[1], and segments 2 and 4 in
     * dataBlocks[2]. Bank 1 fills blocks 1 and 2 with segments 1 and 2; bank 2 fills them with 3
     * and 4. Example: offset 41750 falls in segment 4 and reads dataBlocks[2] at 41750 - 32683 =
     * 9067.
     */
    public int[] dataOffsets;
    
    //načasovanie
    public Ticker ticker;
    public Timer timer;
    /**
     * Byte counter that only times the backlight call in update.
     */
    public byte tickCounter;
    
    //popup
    public Image popupImage;
    /**
     * Top of the popup box: 10 for one-time popups, 96 - 34 = 62 for passive ones and counters.
     */
    public int popupY;
    /**
     * Height of the visible popup window. A taller popupImage is scrolled through it by
     * updatePopup.
     */
    public int popupFullHeight;
    /**
     * Last number rendered by showCounter, so an unchanged value reuses popupImage; -1 forces a
     * new render.
     */
    public int lastValue;
    /**
     * Animation state: 2 opens, 8 waits, 4 and 16 scroll the text and back, 32 closes and 1
     * removes the popup.
     */
    public byte popupState;
    /**
     * Current height while opening or closing, countdown while waiting, and text shift while
     * scrolling.
     */
    public byte popupOffset;
    /**
     * True for passive popups and counters, which let the play scene keep running. False for
     * one-time popups, which hold the scene until they finish or a key is pressed.
     */
    public boolean popupActive;
    /**
     * One bit per popup kind; a set bit means that kind's one-time text is still to be shown.
     */
    public int unlockFlags;
    /**
     * Kind on screen, or -1 for counters and progress bars, so showPopup can tell when the text
     * must be rendered again.
     */
    public byte popupKind;
    
    //dialog
    public int[] dialogData;
    /**
     * Image decoded in scene 11 and moved across the level screen by paint.
     */
    public Image dialogImage;
    
    
    //obrázky
    public Image[] images;
        
    //zvuk
    public Sound sound;
    
    //save
    public boolean continueAvailable;
    /**
     * Set when a ThirdScene round ends without ending the run. Continue from the menu, or a save
     * with selector 3, then starts the next MainScene level through scene 11.
     */
    public boolean bonusPending;
    /**
     * Best and second-best totals, drawn by scene 7 and shifted when a run ends.
     */
    public int bestScore;
    public int secondBest;
    /**
     * Reset to 1 for a new game and raised by one when a ThirdScene round sets bonusPending; it
     * scales the round bonus.
     */
    public int stage;
    public int score;
    /**
     * Score of the last MainScene round, computed when its time is up.
     */
    public int roundScore;
    public int bonusPoints;
    public int bonusExtra;
    /**
     * Picks one of ten image pairs in scene 12 and the name text 81 + themeIndex.
     */
    public byte themeIndex;
    public byte variant;
    /**
     * Chooses day or night images and texts. A new game picks it at random, and it flips each time
     * stage is raised.
     */
    public boolean nightMode;
    public MainScene mainScene;
    public int endingKind;
    /**
     * MainScene lives + 1 when its round ends; dialog text 75 shows it.
     */
    public int roundNumber;
    public SecondScene secondScene;
    public ThirdScene thirdScene;
    /**
     * 0 or 3 after the menu toggle; 0 stops playSound.
     */
    public int soundLevel;
    /**
     * 0, 1 or 2. 0 re-arms every one-time popup at each new level; 2 hides them all.
     */
    public int hintsMode;
    /**
     * Filled from record 1 in startApp and read through readUnsignedByte, readInt and readBytes.
     */
    public ByteArrayInputStream saveIn;
    /**
     * Created in pauseApp and filled through writeByte, writeInt and writeBytes before it is
     * stored as the record.
     */
    public ByteArrayOutputStream saveOut;
    public Random random = new Random();
    
    /**
     * Sets defaults, loads bank 0 and starts the timer; the view becomes current only in startApp.
     * Each scene class is then created once with its no-argument constructor and dropped, with a
     * garbage collection hint around each. The last loadBank(0) finds bank 0 already read, so it
     * only clears texts 30 to 150 again.
     */
    public Scooby()
    {
        fonts = new Font[3];        
        scene = -1;
        menuIndex = -1;
        paused = true;        
        dataBlocks = new byte[3][];
                
        unlockFlags = -1;
        images = new Image[5];
        soundLevel = 3;
        hintsMode = 1;
        
        resourcePaths = new String[]{"/d_glb", "/d_shg", "/d_scbvlm"};
        dataOffsets = new int[]{0, 6227, 14233, 23080, 32683, 49682};
            
        texts = new StringBuffer[151];
        
        // Reads block 0, the menu tables and texts 0 to 29.
        loadBank(0);
        
        display = Display.getDisplay(this);
        view = new GameView(this);
        fonts[0] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fonts[1] = Font.getDefaultFont();
        fonts[2] = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        keyStates = new boolean[12];
              
        timer = new Timer();
        ticker = new Ticker(this);
        // First run at once, then every 100 ms until destroyApp or scene 18 cancels the timer.
        timer.schedule(ticker, 0, 100);
                    
        collectGarbage();
        mainScene = new MainScene();
        mainScene = null;
        collectGarbage();
        secondScene = new SecondScene();
        secondScene = null;
        collectGarbage();
        thirdScene = new ThirdScene();
        thirdScene = null;
        collectGarbage();
        
        loadBank(0);
    }
    
    /**
     * Plays length - 2 bytes from the global offset space as a Sound with format value 1, played
     * once. Any sound still held is stopped and released first, so at most one Sound exists; all
     * failures are swallowed. Example: playSound(49502, 65) copies 63 bytes from 49504, in segment
     * 4 of dataBlocks[2].
     */
    public void playSound(int offset, int length)
    {
        try
        {
            // Nothing plays when soundLevel is 0. The first 2 bytes of each clip are skipped.
            if (soundLevel == 0) return;
            byte[] soundData = copyData(offset + 2, length - 2);
            if (sound != null) 
            {
                sound.stop();
                sound.release();
                sound = null;
            }
            sound = new Sound(soundData, 1);
            sound.init(soundData, 1);
            sound.play(1);
        }
        catch (Exception ex)
        {
        }
    }
    
    public void collectGarbage()
    {
        System.gc();
    }
    
    /**
     * Loads a bank's data and its text range. Bank 0's file is read only once: dataOffsets[1] - 64
     * bytes into dataBlocks[0], then four menu tables, each a count byte followed by that many
     * 4-byte rows, and blocks 1 and 2 are allocated. Banks 1 and 2 are read only when another bank
     * is current; their file holds two segments back to back. Any exception keeps what was read so
     * far.
     */
    public void loadBank(int index)
    {
        try
        {
            if (index == 0 && dataBlocks[0] == null || index != 0 && bank != index)
            {            
                InputStream is = getClass().getResourceAsStream(resourcePaths[index]);
                                                    
                if (index == 0)
                {
                    dataBlocks[0] = new byte[dataOffsets[1] - 64];
                    DataInputStream dis = new DataInputStream(is);
                    dis.readFully(dataBlocks[0]);
                    
                    //texty hlavneho menu
                    menuItems = new byte[4][][];
                    for (int i = 0; i < 4; i++)
                    {
                        int count = is.read();
                        menuItems[i] = new byte[count][];
                        for (int j = 0; j < count; j++)
                        {
                            menuItems[i][j] = new byte[4];
                            dis.readFully(menuItems[i][j]);
                        }
                    }
                    
                    dataBlocks[1] = new byte[9603];
                    dataBlocks[2] = new byte[16999];
                }
                else
                {
                    // Segment 2 * index - 1 goes to dataBlocks[1]: 8006 bytes for bank 1 and 9603
                    // for bank 2, read in chunks of at most 1024 and advanced by what each read
                    // returned.
                    int size = dataOffsets[(index << 1)] - dataOffsets[(index << 1) - 1];
                    int offset = 0;
                    int bytesRead;
                    while (size > 0)
                    {
                        int blockSize = size > 1024 ? 1024 : size;
                        bytesRead = is.read(dataBlocks[1], offset, blockSize);
                        offset += bytesRead;
                        size -= bytesRead;
                    }
                    
                    // Segment 2 * index goes to dataBlocks[2]: 8847 bytes for bank 1 and 16999 for
                    // bank 2.
                    size = dataOffsets[(index << 1) + 1] - dataOffsets[(index << 1)];
                    offset = 0;
                    while (size > 0)
                    {
                        int blockSize = size > 1024 ? 1024 : size;
                        bytesRead = is.read(dataBlocks[2], offset, blockSize);
                        offset += bytesRead;
                        size -= bytesRead;
                    }
                }
                               
                is.close();
            }
            
            // Texts are handled even when the data was already present: always for bank 0, and for
            // other banks only on a change.
            if (index == 0 || bank != index)
            {
                bank = (byte)index;
                int first, last;
                if (index == 0)
                {
                    first = 0;
                    last = 29;
                }
                else if (index == 1)
                {
                    first = 30;
                    last = 62;
                }
                else
                {
                    first = 63;
                    last = 150;
                }    

                // Drops the other bank's strings. Texts 0 to 29 are kept, so after the first call
                // bank 0 reads nothing from /en.
                for (int i = 30; i <= 150; i++)
                    texts[i] = null;

                if (texts[first] == null)
                {
                    InputStream is = getClass().getResourceAsStream("/en");                    
                    DataInputStream dis = new DataInputStream(is);
                
                    // Strings are readUTF entries, so reaching first means reading and dropping
                    // the earlier ones: 30 for bank 1, 63 for bank 2.
                    for (int i = 0; i < first; i++)
                    {
                        dis.readUTF();
                    }
                    for (int i = first; i <= last; i++)
                    {
                        texts[i] = new StringBuffer(dis.readUTF());
                    }
                    is.close();
                }
            }
        }
        catch (Exception e)
        {
            
        }
        
        collectGarbage();
    }
    
    /**
     * First-start work runs only while scene is -1: show scene 0, make the view current and
     * restore the save. Every call clears paused so update runs again.
     */
    public void startApp() throws MIDletStateChangeException
    {
        if (scene == -1)
        {
            setScene((byte)0);
            display.setCurrent(view);
                                   
            //načítanie uloženého stavu hry
            try
            {
                // With false, openRecordStore throws if S does not exist, and the catch keeps the
                // defaults. The record is copied into saveIn before the store is closed.
                RecordStore rs = RecordStore.openRecordStore("S", false);
                saveIn = new ByteArrayInputStream(rs.getRecord(1));
                rs.closeRecordStore();
                
                // 134 marks a save from pauseApp. The fields below must be read in the same order
                // and widths pauseApp writes them.
                if (readUnsignedByte() == 134)
                {
                    unlockFlags = readInt();
                    bestScore = readInt();
                    secondBest = readInt();
                    score = readInt();
                    roundScore = readInt();
                    bonusPoints = readInt();
                    bonusExtra = readInt();
                    soundLevel = readUnsignedByte();
                    hintsMode = readUnsignedByte();
                    stage = readUnsignedByte();
                    endingKind = readUnsignedByte();
                    roundNumber = readUnsignedByte();
                    themeIndex = (byte)readUnsignedByte();
                    variant = (byte)readUnsignedByte();
                    nightMode = readUnsignedByte() == 1;
                    // The selector picks the scene object to rebuild; case 3 generates a fresh
                    // level from nightMode and stage. A saved -1 reads back as 255 and matches no
                    // case.
                    switch (readUnsignedByte())
                    {
                        case 0:
                            mainScene = new MainScene(this);
                            mainScene.load();
                            continueAvailable = true;
                            break;
                            
                        case 1:
                            secondScene = new SecondScene(this);
                            secondScene.load();
                            continueAvailable = true;
                            break;
                            
                        case 2:
                            thirdScene = new ThirdScene(this);
                            thirdScene.loadState();
                            continueAvailable = true;
                            break;
                            
                        case 3:
                            mainScene = new MainScene(this);
                            mainScene.generate(nightMode, stage);
                            continueAvailable = true;
                            break;                            
                    }
                }
                saveIn.close();
            }
            catch (Exception ex) 
            {
            }
        }
        paused = false;
    }
    
    /**
     * Returns 0 to 255. At the end of the buffer read gives -1, which the mask turns into 255.
     */
    public int readUnsignedByte()
    {
        int i = 0;
        try
        {
            i = saveIn.read() & 255;
        }
        catch (Exception ex)
        {
        }
        return i;
    }
    
    /**
     * Big-endian, matching writeInt. Past the end all four bytes are 255, giving -1.
     */
    public int readInt()
    {
        return (readUnsignedByte() << 24) + (readUnsignedByte() << 16) + 
                (readUnsignedByte() << 8) + readUnsignedByte();
    }
    
    /**
     * Near the end of saveIn fewer bytes may be read, and the rest of data keeps its values.
     */
    public void readBytes(byte[] data)
    {
        try
        {
            saveIn.read(data);
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Saves once per pause. Store S is deleted and created again, so the single record added gets
     * ID 1, the ID startApp reads. Layout: marker 134, seven ints, eight bytes, a scene selector,
     * then whatever the live scene's save method writes. Failures are swallowed and can leave no
     * save.
     */
    public void pauseApp()
    {
        if (!paused)
        {
            paused = true;
            try
            {
                RecordStore.deleteRecordStore("S");
            }
            catch (Exception ex)
            {
            }
            collectGarbage();
            
            //uloženie stavu hry
            try
            {
                RecordStore rs = RecordStore.openRecordStore("S", true);                
                saveOut = new ByteArrayOutputStream();
                writeByte(134);
                
                writeInt(unlockFlags);
                writeInt(bestScore);
                writeInt(secondBest);
                writeInt(score);
                writeInt(roundScore);
                writeInt(bonusPoints);
                writeInt(bonusExtra);
                writeByte(soundLevel);
                writeByte(hintsMode);
                writeByte(stage);
                writeByte(endingKind);
                writeByte(roundNumber);
                writeByte(themeIndex);
                writeByte(variant);
                writeByte(nightMode ? 1 : 0);
                                
                // Only one scene object is saved, checked in this order. bonusPending needs only
                // selector 3, because startApp regenerates that level.
                if (mainScene != null)
                {
                    writeByte(0);
                    mainScene.save();
                }
                else if (secondScene != null)
                {
                    writeByte(1);
                    secondScene.save();
                }
                else if (thirdScene != null)
                {
                    writeByte(2);
                    thirdScene.saveState();
                }
                else if (bonusPending)
                {
                    writeByte(3);
                }
                else
                {
                    writeByte(-1);
                }
                
                saveOut.close();
                byte[] data = saveOut.toByteArray();
                rs.addRecord(data, 0, data.length);
                rs.closeRecordStore();
            }
            catch (Exception ex) 
            {
            }            
        }
    }
    
    /**
     * ByteArrayOutputStream keeps the low 8 bits, so writeByte(-1) stores 255 and writeByte(300)
     * stores 44.
     */
    public void writeByte(int b)
    {
        try
        {
            saveOut.write(b);
        }
        catch (Exception ex) 
        {            
        }
    }
    
    /**
     * 0x01020304 is written as 1, 2, 3, 4.
     */
    public void writeInt(int i)
    {
        writeByte(i >> 24);
        writeByte(i >> 16);
        writeByte(i >> 8);
        writeByte(i);
    }
    
    public void writeBytes(byte[] data)
    {
        try
        {
            saveOut.write(data);
        }
        catch (Exception ex) 
        {            
        }
    }
    
    public void destroyApp(boolean unconditional)
    {        
        pauseApp();
        timer.cancel();
        notifyDestroyed();
    }
    
    /**
     * Resets sceneTicks, drops all five images and dialogImage, and clears the select flag so the
     * press that caused the change is not seen by the new scene. It then builds the new scene's
     * images. scene is assigned last, so the value 16 set by showLoading during slow builds is
     * overwritten. Numbers with no case here, such as 16 and 17, keep the cleared images.
     */
    public void setScene(byte scene)
    {            
        sceneTicks = 0;
        
        for (int i = 0; i < 5; i++)
            images[i] = null;
        dialogImage = null;
        collectGarbage();
        keyStates[5] = false;
        
        switch (scene)
        {
            //titulna obr.        
            case 0:         
                images[0] = decodeImage(0, 403);
                break;
                
            //title screen
            case 1:
                try
                {
                    images[0] = Image.createImage("/title-screen.png");
                }
                catch (IOException ex)
                {
                }
                break;
                
            case 2:
                images[0] = renderTextById(18, 2, 128 - 2);
                break;
                
            case 3:
                images[0] = decodeImage(403, 437);
                break;
                
            case 4:
                images[0] = renderTextById(19, 2, 128 - 2);
                break;
                
            case 5:                
               images[0] = decodeImage(840, 206);
               break;
                
            case 6:
            {
                // Entering a menu releases the images of any scene object kept for continue,
                // passing true; the object itself stays.
                if (mainScene != null) mainScene.release(true);
                if (secondScene != null) secondScene.release(true);
                if (thirdScene != null) thirdScene.releaseImages(true);

                // Bits 128 and 64 make the first row of menu 0 shown and selectable; &= 63 clears
                // both and keeps its action number.
                if (continueAvailable) 
                    menuItems[0][0][3] |= 192;
                else
                    menuItems[0][0][3] &= 63;

                // Opening the main menu writes a save through pauseApp, then clears paused so
                // updates go on.
                if (menu == 0)
                {
                    pauseApp();
                    paused = false;
                }
                // Row images go into images[i] by row position, so a menu holds at most five rows.
                // Menu 2 uses font 0, the others font 1.
                for (int i = 0; i < menuItems[menu].length; i++)
                {
                    //značka na prvej položke
                    if (menuIndex == -1 && (menuItems[menu][i][3] & 64) != 0)
                        menuIndex = i;
                    int textId = -1;
                    if (menu == 2 && i == 0)
                    {
                        // soundLevel is only 0 or 3 here, which picks text 13 or 16. hintsMode
                        // 0..2 picks texts 11..13.
                        textId = 13 + soundLevel;
                    }
                    else if (menu == 2 && i == 1)
                    {
                        textId = 11 + hintsMode;
                    }

                    if (textId != -1)
                        images[i] = renderText(fillPlaceholder(texts[menuItems[menu][i][2]].toString(), texts[textId].toString()), menu == 2 ? 0 : 1, 128 - 2);
                    else
                        images[i] = renderTextById(menuItems[menu][i][2], menu == 2 ? 0 : 1, 128 - 2);
                }
                break;
            }
                
            //high skore
            case 7:
                // 40 bytes give five offset and length pairs. randomInt(5) picks pair n at entries
                // 2n and 2n + 1, so n = 3 uses entries 6 and 7.
                int[] offsets = readIntArray(6045, 40);
                int n = randomInt(5);
                images[0] = decodeImage(offsets[ n << 1], offsets[(n << 1) + 1]);
                break;
                
            //herný hlavný obrázok prvý
            case 8:
                // The loading text is painted first, because the scene object must build its
                // images now.
                showLoading();
                mainScene.createImages();
                break;
                
            //herný hlavný obrázok druhý
            case 9:
                showLoading();
                secondScene.createImages();
                break;
                
            //herný hlavný obrázok tretí
            case 10:
                showLoading();
                thirdScene.loadImages();
                break;
                
            //level
            case 11:
                showLoading();
                // Sets bank to 0 and clears texts 30 to 150 before the new MainScene is generated.
                loadBank(0);
                
                if (hintsMode == 0)
                    unlockFlags = -1;
                
                mainScene = new MainScene(this);
                // A new level always builds a fresh MainScene and clears bonusPending, so a later
                // save no longer stores selector 3.
                mainScene.generate(nightMode, stage);
                             
                bonusPending = false;
                
                // Both 18684 and 20403 lie in segment 2, so this image comes from dataBlocks[2].
                images[0] = decodeImage(nightMode ? 20403 : 18684, nightMode ? 1700 : 1719);
                dialogImage = decodeImage(5233, 308);
                // wrapImage returns its argument unchanged.
                dialogImage = wrapImage(dialogImage, 1, 1, 0);
                break;
                
            case 12:
                // 80 bytes give ten offset and length pairs; themeIndex must be 0 to 9.
                offsets = readIntArray(48878, 80);
                n = themeIndex;
                images[0] = decodeImage(offsets[n << 1], offsets[(n << 1) + 1]);
                images[1] = decodeImage(48073, 557);
                break;
                
            //dialog
            case 13:
                
                // Clears keys so the press that opened or turned the dialog does not skip this
                // page.
                consumeKeys();
                
                // dialogData holds pages of three ints (image offset, image length, text index,
                // with offset -1 for a text-only page), followed by the scene to return to. Only
                // the first page is built here; paint drops a page and calls setScene(13) again.
                String text = texts[dialogData[2]].toString();
                if (dialogData[0] == -1)
                {            
                    // Text 20 gets the number of the scene object present: 2 for SecondScene, 3
                    // for ThirdScene, otherwise 1.
                    if (dialogData[2] == 20)
                    {
                        int arg = 1;
                        if (secondScene != null)
                            arg = 2;
                        else if (thirdScene != null)
                            arg = 3;
                        text = fillPlaceholder(text, String.valueOf(arg));
                    }
                    else if (dialogData[2] == 28)
                    {
                        // Text 28 gets the MIDlet-Version attribute of the application.
                        text = fillPlaceholder(text, getAppProperty("MIDlet-Version"));
                    }
                    
                    // Text-only pages are wrapped to 96 pixels; text 20 uses font 2.
                    images[0] = renderText(text, dialogData[2] == 20 ? 2 : 0, 96);
                }
                else //obrázok + text pod nim
                {
                    if (dialogData[2] == 75)
                    {
                        text = fillPlaceholder(text, String.valueOf(roundNumber));
                    }
                    else if (dialogData[2] == 105 || dialogData[2] == 106)
                    {
                        // Texts 105 and 106 get the theme name, text 81 + themeIndex.
                        text = fillPlaceholder(text, texts[81 + themeIndex].toString());
                    }
                    images[0] = decodeImage(dialogData[0], dialogData[1]);
                    // Picture pages show the text in quotes, 92 pixels wide, below the picture.
                    text = new StringBuffer().append("\"").append(text).append("\"").toString();
                    images[1] = renderText(text, 0, 92);
                }
                
                break;
                
            case 14:
                // The menu this scene returns to will select its first selectable row.
                menuIndex = -1;
                images[0] = decodeImage(41750, 6323);
                images[1] = renderText(texts[145].toString(), 0, 128 - 2);
                images[2] = renderText(String.valueOf(score), 0, 128 - 2);
                break;
                
            case 15:
                images[0] = renderTextById(146, 0, 128 - 2);
                // After stage was raised by one, (sum * (2 + stage)) >> 2 equals the amount the
                // scene 10 branch of update added with 3 + old stage. Example: sum 400 at new
                // stage 2 gives 1600 >> 2 = 400.
                images[1] = renderText(String.valueOf(((roundScore + bonusPoints + bonusExtra) * (2 + stage)) >> 2), 0, 128 - 2);
                images[2] = renderTextById(147, 0, 128 - 2);
                images[3] = renderText(String.valueOf(score), 0, 128 - 2);
                
                // 63 bytes of sound from offset 49504, in segment 4.
                playSound(49502, 65);
                break;
            case 18:                
                images[0] = decodeImage(403, 437);
                break;
        }
        this.scene = scene;
    }
    
    /**
     * Clearing every flag makes one press act only once.
     */
    public boolean consumeKeys()
    {
        boolean b = false;
        for (int i = 0; i < 12; i++)
        {
            b |= keyStates[i];
            keyStates[i] = false;
        }
        return b;
    }
    
    /**
     * One tick, ignored while paused. Timed scenes move on by sceneTicks or a key, the menu turns
     * key flags into actions, and play scenes 8 to 10 run their scene object. When that object
     * reports the end, it is released, scores are set and the next dialog is queued.
     */
    public void update()
    {
        if (paused) return;
        // One random draw per tick, so later random picks depend on how many ticks have passed.
        randomInt(2);
        // tickCounter is a byte and wraps from 127 to -128. The backlight call at multiples of 40
        // therefore comes every 40 ticks, except across the wrap, where 120 is followed by -120
        // only 16 ticks later. setLights(0, 100) puts light 0 at full level.
        tickCounter++;
        
        //podsvietenie
        if (tickCounter % 40 == 0)
            DeviceControl.setLights(0, 100);

        
        switch (scene)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:                               
                // Splash scenes 0 to 5 each move on after a key or on the 21st tick; scene 5 leads
                // to the menu.
                if (consumeKeys() || ++sceneTicks > 20)
                    setScene((byte)(scene + 1));
                break;
                                                            
            case 6: //menu
                // Up and down wrap around the row count: with 4 rows, up from 0 gives 3. The keys
                // stay set while the new row is not selectable, so the loop keeps moving the same
                // way and clears them only on a selectable row.
                while (true)
                {
                    int length = menuItems[menu].length;
                    if (keyStates[2])
                    {
                        menuIndex = (menuIndex + (length - 1)) % length;
                    }
                    if (keyStates[8])
                    {
                        menuIndex = (menuIndex + 1) % length;
                    }
                    //preskoč položky bez príznaku výberu
                    if ((menuItems[menu][menuIndex][3] & 64) == 0) continue;
                    
                    keyStates[2] = false;
                    keyStates[8] = false;
                    break;
                }
                
                if (keyStates[5])
                {
                    // The action number is the low six bits. Continue (1) without a save becomes
                    // new game (13), and numbers below 10 open menu n.
                    byte n = (byte)(menuItems[menu][menuIndex][3] & 63);
                    if (n == 1 && !continueAvailable) n = 13;
                    
                    if (n < 10)
                    {
                        menuIndex = -1;
                        menu = n;
                        setScene((byte)6);
                    }                                                      
                    else if (n == 10)
                    {
                        // With a level pending, continue opens scene 11. Otherwise the kept scene
                        // object rebuilds its images and scene is assigned directly, so sceneTicks
                        // and the key flags are not reset.
                        if (bonusPending)
                        {
                            setScene((byte)11);
                        }
                        else                        
                        {
                            if (mainScene != null)
                            {
                                for (int i = 0; i < 5; i++)
                                    images[i] = null;
                                collectGarbage();

                                showLoading();
                                mainScene.createImages();
                                this.scene = 8;
                            }
                            else if (secondScene != null)
                            {
                                showLoading();
                                secondScene.createImages();
                                this.scene = 9;
                            }
                            else if (thirdScene != null)
                            {
                                showLoading();
                                thirdScene.loadImages();
                                this.scene = 10;
                            }
                        }
                    }
                    else if (n == 11)
                    {
                        // Two text pages, 21 and 22, then back to scene 6.
                        dialogData = new int[7];
                        dialogData[0] = -1;
                        dialogData[1] = -1;
                        dialogData[2] = 21;
                        dialogData[3] = -1;
                        dialogData[4] = -1;
                        dialogData[5] = 22;
                        dialogData[6] = 6;                        
                        setScene((byte)13);
                    }
                    else if (n == 17)
                    {
                        // One text page, 28, then back to scene 6.
                        dialogData = new int[4];
                        dialogData[0] = -1;
                        dialogData[1] = -1;
                        dialogData[2] = 28;
                        dialogData[3] = 6;                        
                        setScene((byte)13);
                    }
                    else if (n == 12)
                    {                        
                        setScene((byte)7);
                    }
                    else if (n == 13 || n == 16)
                    {
                        // New game: every scene object is released and dropped, stage and score
                        // are reset, day or night is picked at random and the level screen starts.
                        // continueAvailable is set after setScene(11).
                        menu = 0;
                        
                        if (mainScene != null)
                        {
                            mainScene.release(false);
                            mainScene = null;
                        }
                        if (secondScene != null)
                        {
                            secondScene.release(false);
                            secondScene = null;
                        }
                        if (thirdScene != null)
                        {
                            thirdScene.releaseImages(false);
                            thirdScene = null;
                        }
                        
                        stage = 1;
                        score = 0;
                        nightMode = randomInt(2) == 1;
                        setScene((byte)11);
                        continueAvailable = true;
                    }
                    else if (n == 14)
                    {
                        // soundLevel cycles between 0 and 3 only; 1 and 2 are skipped.
                        do
                        {
                            soundLevel = (soundLevel + 1) % 4;
                        }
                        while (soundLevel == 1 || soundLevel == 2);

                        setScene((byte)6);
                    }
                    else if (n == 15)
                    {
                        // Cycles 0, 1, 2; re-arming unlockFlags lets every one-time popup show
                        // again.
                        hintsMode = (hintsMode + 1) % 3;
                        
                        setScene((byte)6);
                        unlockFlags = -1;
                    }
                }
                
                break;
                 
            case 8:
                // The scene advances only with no popup or a passive one, while updatePopup runs
                // on every tick.
                if (popupImage == null || popupActive) mainScene.tick();
                updatePopup();
                
                if (mainScene.timeUp)
                {
                    // 52 bytes give four pages and a return scene; the texts of the first two
                    // pages are set below.
                    dialogData = readIntArray(5809, 52);
                    roundNumber = mainScene.lives + 1;
                    // endingKind is 0 when nothing was collected, 3 when all of goal was, 2 for
                    // more than half and 1 otherwise. With goal 8, collecting 5 gives 2 and
                    // collecting 4 gives 1.
                    if (mainScene.collected == 0)
                    {
                        endingKind = 0;
                        dialogData[2] = 63;
                    }
                    else if (mainScene.collected == mainScene.goal)
                    {
                        endingKind = 3;
                        // With everything collected, text 67 is used when turnsLeft exceeds layers
                        // * 800, otherwise 66.
                        dialogData[2] = mainScene.turnsLeft > mainScene.layers * 800 ? 67 : 66;
                    }
                    else if (mainScene.collected > mainScene.goal >> 1)
                    {
                        endingKind = 2;
                        dialogData[2] = 65;
                    }
                    else
                    {
                        endingKind = 1;
                        dialogData[2] = 64;
                    }
                    // Up to 300 for items plus (64 - tilt) * 100 >> 6. Example: 6 of 8 with tilt
                    // 16 give 225 + 4800 / 64 = 225 + 75 = 300.
                    roundScore = ((mainScene.collected * 300) / mainScene.goal) + ((64 - mainScene.tilt) * 100 >> 6);
                    
                    dialogData[5] = nightMode ? 68 : 69;
                    
                    // Tilt above 63 puts an extra page (2564, 322, text 62) in front, giving 16
                    // entries; the text set in entry 5 moves to entry 8.
                    if (mainScene.tilt > 63)
                    {
                        int[] temp = new int[16];
                        System.arraycopy(dialogData, 0, temp, 3, 13);
                        dialogData = temp;
                        dialogData[0] = 2564;
                        dialogData[1] = 322;
                        dialogData[2] = 62;
                    }
                    
                    mainScene.release(false);
                    popupImage = null;
                    mainScene = null;
                    
                    showLoading();                    
                    
                    // The 16-entry dialog is built before SecondScene is generated and the
                    // 13-entry one after, so the length tells which path ran.
                    if (dialogData.length == 16)
                        setScene((byte)13);
                    
                    loadBank(0);
                    secondScene = new SecondScene(this);
                    secondScene.generate(nightMode, stage);
                    
                    if (dialogData.length == 13)
                        setScene((byte)13);
                }
                
                break;
                
            case 9:
                if (popupImage == null || popupActive) secondScene.update();
                updatePopup();

                if (secondScene.done)
                {
                    // 76 bytes give six pages and a return scene. Entries 8 and 14 are the texts
                    // of the third and fifth pages, and text 75 later gets roundNumber.
                    dialogData = readIntArray(5917, 76);
                    dialogData[8] = nightMode ? 71 : 72;
                    dialogData[14] = roundNumber > 1 ? 75 : 74;
                    
                    secondScene.release(false);                    
                    popupImage = null;
                    secondScene = null;

                    showLoading();
                    
                    collectGarbage();
                    thirdScene = new ThirdScene(this);
                    // The ThirdScene is started before its introduction dialog plays.
                    thirdScene.startLevel(nightMode, stage);
                    setScene((byte)13);
                }
                
                break;
                
            case 10:
                if (popupImage == null || popupActive) thirdScene.step();
                updatePopup();

                if (thirdScene.finished)
                {
                    // The outcome is read before the scene object is released.
                    boolean survived = thirdScene.fallPhase > 40;
                    
                    thirdScene.releaseImages(false);                    
                    popupImage = null;
                    thirdScene = null;

                    // fallPhase above 40 ends the run: roundScore and bonusExtra are added,
                    // continue is disabled and the best scores shift. Example: best 500, second
                    // 300 and score 600 give best 600 and second 500; a score of 400 only replaces
                    // second.
                    if (survived)
                    {
                        score += (roundScore + bonusExtra);
                        continueAvailable = false;
                        if (score > bestScore)
                        {
                            secondBest = bestScore;
                            bestScore = score;
                        } 
                        else if (score > secondBest)
                        {
                            secondBest = score;
                        }

                        dialogData = readIntArray(5861, 28);
                    }
                    else
                    {
                        // Otherwise the next level is pending: the bonus is scaled by 3 + stage
                        // before stage rises, and day and night swap. Example: sum 400 at stage 1
                        // adds 400 * 4 >> 2 = 400.
                        bonusPending = true;
                        score += (((roundScore + bonusPoints + bonusExtra) * (3 + stage)) >> 2);
                        stage++;

                        dialogData = readIntArray(5889, 28);
                        dialogData[2] = nightMode ? 78 : 79;
                        nightMode = !nightMode;
                    }
                    
                    setScene((byte)13);
                }
                
                break;            
            
            case 11: //level
                // After a key or on the 71st tick, the night or day introduction dialog follows.
                if (consumeKeys() || ++sceneTicks > 70)
                {
                    if (nightMode)
                        dialogData = readIntArray(5705, 52);
                    else
                        dialogData = readIntArray(5757, 52);
                    
                    setScene((byte)13);
                }
                break;
                
            case 12:
                // No key ends this scene. After 36 ticks a dialog follows whose first text depends
                // on bonusPoints and whose second is 107 + variant.
                if (++sceneTicks > 35)
                {
                    dialogData = readIntArray(5993, 52);
                    dialogData[2] = bonusPoints == 0 ? 105 : 106;
                    dialogData[5] = 107 + variant;
                    setScene((byte)13);
                }
                break;
                
            case 7: //high skore
            case 14:
                // High scores (7) and the final score (14) return to the menu after a key or 71
                // ticks.
                if (consumeKeys() || ++sceneTicks > 70)
                    setScene((byte)6);
                break;
                
            case 15:
                // Scene 15 ignores keys and moves to the level screen after 31 ticks.
                if (++sceneTicks > 30)                
                    setScene((byte)11);
                break;
                
            case 18:
                // Ends the MIDlet after 21 ticks without calling pauseApp, so nothing is saved
                // here.
                if (++sceneTicks > 20)
                {
                    timer.cancel();
                    notifyDestroyed();
                }
                break;
        }
        view.flushKeys();
    }
    
    /**
     * Draws n as exactly five digits in a white boxed field, lowest digit at x 63 and each higher
     * one 10 pixels left. So 1234 shows as 01234, and digits above the fifth are dropped. The
     * shift by 16 centres the 96-wide layout; the x translation is reset to 0 afterwards.
     */
    public void drawScore(Graphics g, int n, int y)
    {
        g.setFont(fonts[2]);
        g.translate((128 - 96) >> 1, 0);
        g.setColor(-1);
        g.fillRect(20, y - 2, 53, 16);
        g.setColor(0);
        for (int i = 0; i < 5; i++)
        {
            g.drawString(String.valueOf(n % 10), 63 - i * 10, y, Graphics.TOP | Graphics.LEFT);
            n /= 10;
        }
        g.drawRect(20, y - 2, 53, 16);
        g.translate(-g.getTranslateX(), 0);
    }
    
    /**
     * The default clip is 128 by 65. Several scenes undo the caller's translation to fill the
     * whole 128 by 96 area, then restore it. Play scenes draw their scene object, then the popup
     * on top.
     */
    public void paint(Graphics g)
    {
        g.setClip(0, 0, 128, 65);
        g.setColor(0);
        g.setFont(fonts[0]);
        
        int translationX;
        int translationY;
        switch (scene)
        {            
            case 14:
            {
                // After 35 ticks the score texts show. Before that the screen is cleared to black
                // and drawing falls through to the centred images[0].
                if (sceneTicks > 35)
                {
                    g.drawImage(images[1], (128 - (128 - 2)) >> 1, 10, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(images[2], (128 - (128 - 2)) >> 1, 40, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                translationX = g.getTranslateX();
                translationY = g.getTranslateY();
                g.translate(-translationX, -translationY);
                g.setClip(0, 0, 128, 96);
                g.setColor(0);
                g.fillRect(0, 0, 128, 96);
                g.translate(translationX, translationY);
                //pokračuj nižšie
            }            
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 18:
                g.drawImage(images[0], (128 - images[0].getWidth()) >> 1, (65 - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                break;
            case 6:
            {
                // Nothing is drawn until setScene has built the row images.
                if (images[0] == null) break;                
                
                // Counts shown rows: bit 128 set, and the first row of menu 0 only while
                // continueAvailable.
                int count = 0;
                for (int i = 0; i < menuItems[menu].length; i++)
                {
                    if ((menuItems[menu][i][3] & 128) != 0 &&
                            (menu != 0 || (i != 0 || continueAvailable)))
                        
                        count++;
                }
                int offset = 0;
                
                translationY = g.getTranslateY();
                g.translate(0, -translationY);                
                g.setClip(0, 0, 128, 96);
                                
                //y pozícia
                int step = (96 / 5) + 5;
                for (int i = 0; i < menuItems[menu].length; i++)
                {
                    if ((menuItems[menu][i][3] & 128) != 0 &&
                            (menu != 0 || (i != 0 || continueAvailable)))
                    {
                        // Rows are spaced step - count apart, with step 96 / 5 + 5 = 24, and the
                        // block is centred in 96. With 4 rows the spacing is 20 and the top is (96
                        // - 80) >> 1 = 8, so rows sit at 8, 28, 48 and 68.
                        int y = offset++ * (step - count) + ((96 - count * (step - count)) >> 1); 
                        
                        g.drawImage(images[i], 0, y, Graphics.TOP | Graphics.LEFT);
                                                                        
                        //čiara pod vybranou položkou
                        if (i == menuIndex)
                        {
                            g.drawLine(16, y + 5, 111, y + 5);                            
                        }
                    }
                }
                g.translate(0, translationY);
                
                break;
            }
            
            case 7:
            {
                translationX = g.getTranslateX();
                translationY = g.getTranslateY();
                g.translate(-translationX, -translationY);
                g.setClip(0, 0, 128, 96);
                g.setColor(-14926991);
                g.fillRect(0, 0, 128, 96);
                
                g.translate(translationX, translationY);
                g.drawImage(images[0], 43, 0, Graphics.TOP | Graphics.LEFT);
                
                // The second line appears only when secondBest is not 0.
                drawScore(g, bestScore, 29);
                
                if (secondBest != 0)
                    drawScore(g, secondBest, 50);
                
                break;
            }
            
            case 8:
                mainScene.paint(g, 128, 96);
                drawPopup(g);
                break;
                
            case 9:
                // SecondScene draws shifted to x 16; the translation is back at 0 for the popup.
                g.translate(16 - g.getTranslateX(), 0);
                secondScene.paint(g, 128, 96);
                g.translate(-g.getTranslateX(), 0);
                drawPopup(g);
                break;
                
            case 10:
                thirdScene.paint(g, 128, 96);
                drawPopup(g);
                break;
                
            case 11: //level
            {                 
                // x1 stays 0 for the first 10 ticks, then grows 2 per tick and stops at 80 after
                // tick 50. x2 grows 2 per tick and stops at 120 after tick 60. At tick 30, x1 = 40
                // and x2 = 60, so dialogImage sits at x 16 + 60 - 10 - 40 = 26.
                int x1 = sceneTicks > 50 ? 80 : sceneTicks < 10 ? 0 : sceneTicks - 10 << 1;
                int x2 = sceneTicks > 60 ? 120 : sceneTicks << 1;
                
                g.setColor(-1);
                g.fillRect(0, 0, 128, 65);
                
                g.setColor(0);
                g.fillRect(24, 35, 80, 20);
                                
                g.setClip(24, 10, 80, 25);
                                
                // images[0] is drawn twice in an 80 by 25 window. The second copy starts 80 pixels
                // right and 25 higher, so at x1 = 80 the window shows its lower part.
                g.drawImage(images[0], 24 - x1, 10, Graphics.TOP | Graphics.LEFT);                
                g.drawImage(images[0], 104 - x1, -15, Graphics.TOP | Graphics.LEFT);
                                
                g.setClip(24, 10, 80, 50);
                                
                drawImageAt(dialogImage, 16 + x2 - 10 - x1, 30 - 5, g);                
                                
                break;
            }
                
            case 12:
            {
                translationX = g.getTranslateX();
                translationY = g.getTranslateY();
                g.translate(-translationX, -translationY);
                g.setClip(0, 0, 128, 96);
                g.setColor(-14926991);
                g.fillRect(0, 0, 128, 96);
                g.translate(translationX, translationY);
                                
                g.translate(16 - g.getTranslateX(), 0);
                
                g.setColor(-14926991);
                g.fillRect(0, 0, 96, 65);
                
                // A signed byte per theme, at 6085 + themeIndex in block 0, lifts the theme image
                // above y 39.
                int offset = dataBlocks[0][6085 + themeIndex];
                g.drawImage(images[0], 31, 39 - offset, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], 25, 39, Graphics.TOP | Graphics.LEFT);
                
                break;
            }            
                
            case 13: //dialog
            {
                //okrem textových dialógov vyplň pozadie
                if (dialogData[2] != 20 && dialogData[2] != 21 && dialogData[2] != 22 && dialogData[2] != 28 && dialogData[2] != 121)
                {
                    translationX = g.getTranslateX();
                    translationY = g.getTranslateY();
                    g.translate(-translationX, -translationY);
                    g.setClip(0, 0, 128, 96);
                    g.setColor(-14926991);
                    g.fillRect(0, 0, 128, 96);
                    g.translate(translationX, translationY);
                }
                
                g.translate(16 - g.getTranslateX(), 0);
                
                // The 64 px dialog area is centred in 65 px, so the clip starts at y = -((64 - 65)
                // >> 1) = 1.
                g.setClip(0, -((64 - 65) >> 1), 128, 64);
                
                // How far the content exceeds a 65-pixel area, counting the text image plus a
                // 5-pixel gap; negative means it fits.
                int scrollLimit = images[0].getHeight() - (64 + 1);
                if (images[1] != null)
                {
                    scrollLimit += (images[1].getHeight()) + 5;
                }
                
                int scroll;
                // Counted in paint, since update has no scene 13 branch.
                sceneTicks++;                
                
                //posun začína po 8 tikoch
                scroll = sceneTicks > 8 ? (sceneTicks - 8) >> 1 : 0;                
                boolean skip = false;

                //koniec skrolovania
                if ((dialogData[2] != 24) && 
                        (scrollLimit > 0 ? scroll > scrollLimit + 16 : sceneTicks > (dialogData[2] == 121 ? 50 : 25))
                    || (skip = consumeKeys()))
                {
                    // A key jumps to the return scene, except on text 21 or when the last page is
                    // text 24, where it turns one page. skip is assigned only when the automatic
                    // end did not apply, so an automatic end always turns one page. Text 24 never
                    // ends by itself.
                    if (skip && (dialogData[2] != 21 && dialogData[dialogData.length - 2] != 24))
                    {
                        setScene((byte)dialogData[dialogData.length - 1]);
                    }
                    else
                    {
                        // The last page goes to dialogData[3]. Otherwise the first three entries
                        // are dropped and setScene(13) builds the next page with sceneTicks at 0.
                        if (dialogData.length == 4)
                            setScene((byte)dialogData[3]);
                        else
                        {
                            int[] temp = new int[dialogData.length - 3];
                            System.arraycopy(dialogData, 3, temp, 0, temp.length);
                            dialogData = temp;
                            setScene((byte)13);                            
                        }
                    }                       
                }
                else
                {
                    // Halving a negative limit centres short content: -15 >> 1 gives -8.
                    if (scrollLimit < 0) scrollLimit >>= 1;
                    if (scroll > scrollLimit) scroll = scrollLimit;

                    if (images[1] == null)
                    {
                        // Text-only pages other than 20 and 121 use the full 128 by 96 area and do
                        // not scroll when shorter than 96.
                        if (dialogData[2] != 20 && dialogData[2] != 121)
                        {
                            g.translate(0, -g.getTranslateY());
                            g.setClip(0, 0, 128, 96);
                            if (images[0].getHeight() < 96) scroll = 0;
                        }
                        
                        g.drawImage(images[0], 0, -scroll, Graphics.TOP | Graphics.LEFT);
                    }
                    else
                    {                    
                        // n is 0 when the content overflows, otherwise half the slack as a
                        // negative number, so -n moves picture and text box down together.
                        // Example: picture 25 and text 20 high give 25 - 65 + 20 + 5 = -15, so n =
                        // -8, the picture at y 8 and the box from y 35.
                        int n = scrollLimit > 0 ? 0 : scrollLimit;
                        
                        g.setColor(-14926991);
                        g.fillRect(0, -n, 128, 27);                    
                        g.drawImage(images[0], 12 - 1, -n, Graphics.TOP | Graphics.LEFT);
                        
                        g.setColor(-1);
                        int h = images[1].getHeight() + 2;
                        // Box height is the text plus 2, capped at the space left below row 27.
                        if (64 - 27 + n < h) h = 64 - 27 + n;
                        g.fillRect(0, 27 - n, 96, h);                    
                        g.setColor(0);
                        g.drawRect(0, 27 - n, 95, h);
                                            
                        g.setClip(2, 27 + 2 - n, 93, h - 3);
                        // Only the text scrolls; the picture stays put.
                        g.drawImage(images[1], 2, 27 + 3 - n - (scroll > 0 ? scroll : 0), Graphics.TOP | Graphics.LEFT);                                         
                    }
                }
                break;                
            }
            
            case 15: //prechod do dalsieho levelu
                g.translate(16 - g.getTranslateX(), 0);
                // After the shift by 16, (96 - 126) >> 1 = -15 puts the 126-wide images at screen
                // x 1.
                g.drawImage(images[0], (96 - (128 - 2)) >> 1, 0, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[1], (96 - (128 - 2)) >> 1, 15, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[2], (96 - (128 - 2)) >> 1, 35, Graphics.TOP | Graphics.LEFT);
                g.drawImage(images[3], (96 - (128 - 2)) >> 1, 50, Graphics.TOP | Graphics.LEFT);
                break;
                
            case 16:
                // Loading screen set by showLoading, centred in 128 by 96 with the translation
                // removed.
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.drawImage(images[0], (128 - images[0].getWidth()) >> 1, (96 - images[0].getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }
    
    /**
     * The low 24 bits of nextInt are never negative, so the result is 0 to n - 1; n must be above
     * 0.
     */
    public int randomInt(int n)
    {
        return (random.nextInt() & 0xffffff) % n;
    }
    
    /**
     * Switches to scene 16 and makes the view paint now, before the slow work the caller does
     * next.
     */
    public void showLoading()
    {
        images[0] = renderText(texts[23].toString(), 2, 128);
        scene = 16;
        view.flushKeys();
        view.serviceRepaints();
    }
    
    /**
     * value -2 shows the popup only if no one-time popup is up, 0 or more draws a progress bar,
     * and other negatives show text only.
     */
    public void showPopup(byte kind, int value)
    {        
        // Each kind shows its one-time text once, while its bit in unlockFlags is set. hintsMode 2
        // turns these off, and unlockFlags = -1 re-arms all of them.
        if (((unlockFlags >> kind) & 1) != 0 && hintsMode != 2)
        {
            unlockFlags &= ~(1 << kind);
            consumeKeys();
            // The bit is used up even when this -2 call is dropped.
            if (popupImage != null && value == -2) return;
            
            popupKind = kind;
            popupY = 10;
            // A one-time popup shows at most two and a half text lines, fewer if its text is
            // shorter.
            popupFullHeight = (fonts[0].getHeight() * 5) >> 1;
            // Kinds 0 to 13 use texts 30 to 43, and 14 and 15 use 149 and 150. kind is a byte, so
            // 15 + 135 wraps to -106, and & 255 restores 150.
            if (kind <= 13) kind += 30;
            else if (kind <= 14) kind += 135;
            else if (kind <= 15) kind += 135;
            popupImage = renderTextById(kind & 255, 0, 91);            
            if (popupImage.getHeight() - 4 < popupFullHeight) popupFullHeight = popupImage.getHeight() - 4;
            
            popupActive = false;
            // Opening starts at height 0, and the play scene stops while popupActive is false.
            popupState = 2;
            popupOffset = 0;
            lastValue = -1;
        }
        else if (kind <= 10 && (kind != 0 && kind != 1 || stage == 1 || hintsMode == 0))
        {
            // Passive popups are kinds 0..10 with text kind + 44; kinds 0 and 1 appear only in
            // stage 1 or with hintsMode 0. A -2 call does not replace a one-time popup still on
            // screen.
            if (popupImage == null || popupActive || value != -2)
            {
                popupY = 96 - 34;
                popupFullHeight = fonts[0].getHeight();
                                
                // A 3-pixel bar under the text, (92 * value) >> 8 wide: 128 gives 46, 255 gives
                // 91. The image is rebuilt only when missing or of another height.
                if (value >= 0)
                {
                    popupFullHeight += 3;
                    if (popupImage == null || popupImage.getHeight() != popupFullHeight)
                    {
                        popupImage = createFilledImage(91, popupFullHeight, -1, 0);
                        popupImage.getGraphics().drawImage(renderTextById(kind + 44, 0, 91), 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    
                    Graphics g = popupImage.getGraphics();
                    g.setColor(0);
                    g.fillRect(0, popupFullHeight - 3, (91 + 1) * value >> 8, 3);                    
                    // -1 makes the next text-only call render its text again.
                    kind = -1;
                }
                else if (!popupActive || popupImage == null || popupKind != kind)
                {
                    popupImage = renderTextById(kind + 44, 0, 91);
                }
                                                
                popupActive = true;
                // Passive popups skip opening and wait 10 ticks in state 8, then close.
                popupState = 8;
                popupOffset = 10;
                lastValue = -1;
                popupKind = kind;                                               
            }
        }
    }
    
    /**
     * Shows value as a passive popup at y 62 for 10 ticks, rendering only when the value changed
     * since the last call.
     */
    public void showCounter(int value)
    {
        popupY = 96 - 34;
        popupFullHeight = fonts[0].getHeight();
        if (value != lastValue) popupImage = renderText(String.valueOf(value), 0, 40);
        popupActive = true;
        popupState = 8;
        popupOffset = 10;
        lastValue = value;
        popupKind = -1;
    }
    
    /**
     * Any key closes a one-time popup. Example for one 40 high in a 20-high window: it opens 4
     * pixels per tick, waits 10 ticks, scrolls to -19 and back in 19 ticks each way, shrinks from
     * 20 in 4-pixel steps, and is then removed.
     */
    public void updatePopup()
    {
        if (popupImage == null) return;
        
        if (!popupActive && consumeKeys())
            popupState = 1;
        
        if (popupState == 1)
        {
            popupImage = null;
            return;
        }
        
        if (popupState == 2)
        {
            popupOffset += 4;
            if (popupOffset >= popupFullHeight)
            {
                popupState = 8;
                popupOffset = 10;
            }
        }
        else if (popupState == 32)
        {
            popupOffset -= 4;
            if (popupOffset <= 0)
            {
                popupState = 1;
            }
        }
        else if (popupState == 4)
        {
            if (--popupOffset <= 1 - popupImage.getHeight() + popupFullHeight)
                popupState = 16;
        }
        else if (popupState == 16)
        {
            if (++popupOffset >= 0)
            {
                popupState = 32;
                // Closing starts from the full window height.
                popupOffset = (byte)popupFullHeight;
            }
        }
        else if (popupState == 8)
            if (--popupOffset <= 0)
                popupState = popupActive ? (byte)1 : (byte)4;        
    }
    
    public void drawPopup(Graphics g)
    {
        if (popupImage != null)
        {
            int y = popupY;
            // States 1, 2 and 32 (mask 35) use the animated height; the others use the full
            // window.
            int height = (popupState & 35) != 0 ? popupOffset : popupFullHeight;
            if (height <= 0) return;
            
            int w = popupImage.getWidth();
            // Centred in a 95-pixel span that starts at x 16.
            int x = 16 + ((95 - w) >> 1);
            
            // The clip covers the whole 128 by 96 screen, whatever y translation the scene left.
            g.setClip(0, -g.getTranslateY(), 128, 96);
            g.setColor(0xffffff);
            g.fillRect(x - 2, y, w + 4, height + 2);
            
            g.setColor(0);
            g.drawRect(x - 2, y, w + 4, height + 2);
            
            g.setClip(x - 1, y + 2, w + 2, height - 1);
            // In scroll states 4 and 16 a one-time popup shifts its text by popupOffset, which is
            // 0 or negative.
            if (!popupActive && (popupState & 42) == 0) y += popupOffset;
            g.drawImage(popupImage, x, y + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Word-wraps s to width and draws each line centred on a white image that is font height + 1
     * per line, plus 1. A line breaks before a word that would not fit with its space, and a wider
     * word still sits alone on its line. Example: with 5-pixel letters, 3-pixel spaces and width
     * 12, AB CD gives two lines.
     */
    public Image renderText(String s, int fontIndex, int width)
    {
        int length = s.length();
        Font font = fonts[fontIndex];
        // Slots are sized by the widest letter, W, as a bound on the lines needed.
        StringBuffer[] items = new StringBuffer[(length * font.charWidth('W') / width) + 1];
        int lines = 0;
        
        if (font.stringWidth(s) > width)
        {
            int i = 0;
            int k = font.charWidth(' ');
            char[] chars = s.toCharArray();
            int wordLength = 0;
            int lineWidth = 0;
            int l;
            
            for (l = 0; l < length; l++)
            {
                if (chars[l] != ' ') wordLength += font.charWidth(chars[l]);
                
                if (l == length - 1 || chars[l] == ' ')
                {
                    if (lineWidth == 0)
                    {
                        items[lines] = new StringBuffer();
                    }
                    else if (lineWidth + wordLength + k <= width)
                    {
                        items[lines].append(' ');
                        lineWidth += k;
                    }
                    else
                    {
                        lineWidth = 0;
                        lines++;
                        items[lines] = new StringBuffer();
                    }
                    // At a space the word ends before it; at the last character, the word includes
                    // it.
                    int m = l == length - 1 ? l + 1 : l;
                    for (int n = i; n < m; n++)
                    { 
                       items[lines].append(chars[n]);
                    }
                    lineWidth += wordLength;
                    wordLength = 0;
                    i = l + 1;
                }
            }
        }
        else
        {
            items[0] = new StringBuffer(s);
        }
        
        int itemHeight = font.getHeight();
        Image image = createFilledImage(width, (itemHeight + 1) * (lines + 1) + 1, 0xFFFFFF, 0);
        Graphics ig = image.getGraphics();
        ig.setFont(font);        
        
        for(int i = 0; i <= lines; i++)
        {
            String text = items[i].toString();            
            ig.drawString(text, (width - font.stringWidth(text)) >> 1, i * (itemHeight + 1), Graphics.TOP | Graphics.LEFT);
        }
        
        return image;
    }
    
    public Image renderTextById(int index, int fontIndex, int width)
    {
        return renderText(texts[index].toString(), fontIndex, width);
    }
    
    public Image createFilledImage(int w, int h, int bg, int fg)
    {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(bg);
        g.fillRect(0, 0, w, h);
        g.setColor(fg);
        return image;
    }
    
    /**
     * src must contain %N, since an index of -1 makes substring throw. Example: Round %N with 3
     * gives Round 3; the tail is appended only when %N is not at the end.
     */
    public String fillPlaceholder(String src, String data)
    {
        int index = src.indexOf("%N");
        String s = new StringBuffer().append(src.substring(0, index)).append(data).toString();
        if (index != src.length() - 2)
            s = new StringBuffer().append(s).append(src.substring(index + 2)).toString();
        return s;
    }
    
    /**
     * Data starting with the PNG signature bytes 137, 80, 78, 71 goes to Image.createImage with
     * length. Otherwise it holds a 4-byte width, a 4-byte height, a count byte, that many
     * big-endian 16-bit colours, then pixel indices. Offsets at or past 49682 return null.
     */
    public Image decodeImage(int offset, int length)
    {
        Image image = null;
        
        for (int i = 0; i < 5; i++)
        {
            if (offset < dataOffsets[i + 1])
            {
                byte[] data = dataBlocks[i == 0 ? 0 : (2 - (i & 1))];
                int p = offset - dataOffsets[i];
                
                //PNG hlavička
                if ((data[p] & 255) == 137 && (data[p + 1] & 255) == 80 &&
                    (data[p + 2] & 255) == 78 && (data[p + 3] & 255) == 71)
                {                
                    return Image.createImage(data, p, length);
                }
                
                int width = ((data[p++] & 255) << 24) | ((data[p++] & 255) << 16) |
                        ((data[p++] & 255) << 8) | (data[p++] & 255);                
                int height = ((data[p++] & 255) << 24) | ((data[p++] & 255) << 16) |
                        ((data[p++] & 255) << 8) | (data[p++] & 255);
                                                
                int paletteSize = (data[p++] & 255);
                short[] palette = new short[paletteSize];
                for (int j = 0; j < paletteSize; j++)
                    palette[j] = (short)(((data[p++] & 255) << 8) + (data[p++] & 255));
                                
                short[] pixel = new short[1];
                image = Image.createImage(width, height);
                DirectGraphics dg = DirectUtils.getDirectGraphics(image.getGraphics());
                
                // Up to 16 colours pack two pixels per byte, low nibble first, and the nibble
                // order continues across rows. Example: width 10, height 2 and 4 colours take 9 +
                // 8 + 10 = 27 bytes.
                if (paletteSize <= 16)
                {
                    boolean lowerNibble = true;
                    int value = 0;
                    int index = 0;
                    for (int y = 0; y < height; y++)
                    {
                        for (int x = 0; x < width; x++)
                        {                            
                            if (lowerNibble)                                
                                value = data[p++] & 255;
                            else
                                value >>= 4;

                            pixel[0] = palette[value & 15];                
                            // Each pixel is drawn alone in DirectGraphics format 4444, 4 bits each
                            // of alpha, red, green and blue.
                            dg.drawPixels(pixel, false, 0, 1, x, y, 1, 1, 0, 4444);
                            
                            lowerNibble = !lowerNibble;
                            index++;
                        }
                        index += width;
                    }
                }
                else
                {
                    // More than 16 colours use one byte per pixel as the palette index.
                    int index = 0;
                    for (int y = 0; y < height; y++)
                    {
                        for (int x = 0; x < width; x++)
                        {
                            pixel[0] = palette[data[p++] & 255];
                            dg.drawPixels(pixel, false, 0, 1, x, y, 1, 1, 0, 4444);
                            index++;
                        }
                        index += width;
                    }
                }
                
                collectGarbage();
                return image;
            }
        }
        return image;
    }
    
    /**
     * The bytes must lie inside one block; an offset outside every segment leaves the array as
     * zeros.
     */
    public byte[] copyData(int offset, int len)
    {
        byte[] data = new byte[len];
        for (int i = 0; i < 5; i++)
        {
            if (offset >= dataOffsets[i] && offset < dataOffsets[i + 1])
                System.arraycopy(dataBlocks[i == 0 ? 0 : 2 - (i & 1)], offset - dataOffsets[i], data, 0, len);
        }
        return data;
    }
    
    /**
     * bytesCount must be a multiple of 4: 52 bytes give 13 big-endian ints.
     */
    public int[] readIntArray(int offset, int bytesCount)
    {
        byte[] data = copyData(offset, bytesCount);
        int[] values = new int[bytesCount >> 2];
        for (int i = 0; i < bytesCount; i += 4)
            values[i >> 2] = ((data[i] & 255) << 24) + ((data[i + 1] & 255) << 16) +
                    ((data[i + 2] & 255) << 8) + (data[i + 3] & 255);
        
        return values;
    }
    
    /**
     * Returns image unchanged; the other arguments are not read.
     */
    public Image wrapImage(Image image, int n, int p1, int p2)
    {
        return image;
    }
    
    public void drawImageAt(Image image, int x, int y, Graphics g)
    {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
