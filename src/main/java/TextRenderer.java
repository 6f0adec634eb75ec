/*
 * Draws text with bitmap fonts onto GameMain.graphics and bundles small helpers for images, record
 * stores and resource streams. init must run after FW has set currentScreen. Then setCurrentFont
 * picks a font slot and loadFont fills that slot. wrapText splits a string into vLines against the
 * width given by setBounds, and drawLines paints those lines at the area's top-left. showDialog
 * ties these together: it reads a dialog file line by line and draws each line beside an avatar.
 * Most helpers catch every exception and return a default such as null, "", 0 or -1.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class TextRenderer{

    /**
     * Index into the second dimension of charX and into fontImages; set by setCurrentFont and not
     * range-checked, so it must stay within 0..2.
     */
    private static int current;
    private static int leftPosition; //Для обсчета .drawLines()
    private static int topPosition;
    private static int areaWidth; //Ширина для переноса строк
    private static int areaHeight;
    private static int linesCount; //Количество строк для обсчета .drawLines()
    private static short[][] charX; //Код знака как первый индекс [0..255]; шрифт как второй [0..2]
    private static Image[] fontImages; //Изображения шрифтов

    private static InputStream fileStream;
    private static Vector vLines; //Для обсчета .wrapText()
    private static Image sourceImage;

    /**
     * Reads one line byte by byte, skipping leading CR/LF so that a CRLF pair or blank lines never
     * yield an empty line. At end of stream, or when the stream is null, the text gathered so far
     * is returned.
     */
    private static String fReadLine(){
        int ready = 0;
        StringBuffer buf = new StringBuffer();

        try{

            byte[] readByte = new byte[2];
            while(true){
                if(fileStream.read(readByte,0,1) < 1) break;
                if(readByte[0] == '\n' || readByte[0] == '\r'){
                    if(ready>0){
                        break;
                    }
                }
                else{
                    ready=1;
                    buf.append((char)readByte[0]);
                }

            }

        }
        catch (Exception e){
            return buf.toString();
        }

        return buf.toString();
    }

    /**
     * Must run after FW.startApp has set FW.currentScreen, because the whole screen becomes the
     * default text area. Recreating charX and fontImages also discards any fonts already loaded.
     */
    public static void init(){

        topPosition = 0;
        leftPosition = 0;

        areaWidth = FW.currentScreen.getWidth();
        areaHeight = FW.currentScreen.getHeight();

        charX = new short[256][3];
        fontImages = new Image[3];

        vLines = new Vector();
    }

    /**
     * Sets the area that wrapText measures against and drawLines draws into, so it must be called
     * before wrapText for a new width to take effect.
     */
    public static void setBounds(int newLeftPosition, int newTopPosition,
                                 int newAreaWidth,    int newAreaHeight){
        leftPosition = newLeftPosition;
        topPosition = newTopPosition;
        areaWidth = newAreaWidth;
        areaHeight = newAreaHeight;
    }

    /**
     * Fills the slot chosen by current with the strip image from /<name>.png and, from
     * /<name>.dat, one integer per line for codes 32 to 255. A missing image is ignored, but a
     * missing .dat or a short or non-numeric line makes Integer.parseInt throw out of this method.
     */
    public static void loadFont(String fontName){

        try{
            fontImages[current] = Image.createImage("/" + fontName + ".png");
        }
        catch (Exception e){}

        fileStream = FW.instance.getClass().getResourceAsStream("/" + fontName + ".dat");

        //пропускаем первые 32 символа
        for(int i = 32; i < 256; i++){
            // Each value is the right edge of that code's glyph in strip pixels. The previous
            // code's value is the glyph's left edge, so its width is charX[i] minus charX[i-1].
            int rightSpace = Integer.parseInt(fReadLine());
            charX[i][current] = (short)rightSpace;
        }

        try{
            fileStream.close();
        }
        catch (Exception e){}
    }

    /**
     * space is the pen offset from x, and each glyph advances it by the glyph's width. Codes up to
     * 32 draw nothing; they reset left_space, so the pen moves by charX[symbol] itself.
     */
    public static void drawText(String text, int x, int y){
        int symbol;
        int left_space = 0;
        int w;//Для хранения пиксельной ширины буквы
        int space = 0;//Для хранения пиксельного смещения слова
        int len = text.length();

        for(int i = 0; i < len; i++){
            char symb = text.charAt(i);
            symbol = toGlyphIndex(symb);
            if(symbol >= 256){
                space += charX[symbol][current] - left_space;
                continue;
            }
            left_space = 0;
            if(symbol<=32){
                space += charX[symbol][current] - left_space;
            }
            else{
                // Example: if charX[64] is 32 and charX[65] is 40, code 65 uses strip columns
                // 32..39. The clip is 8 px wide at x+space, and the strip is drawn 32 px further
                // left so those columns land inside the clip. The pen then moves 8 px.
                left_space = charX[symbol-1][current];
                w = charX[symbol][current];
                GameMain.graphics.setClip(x+ space, y, w - left_space, fontImages[current].getHeight());
                GameMain.graphics.drawImage(fontImages[current], x+ space -left_space, y, Graphics.LEFT | Graphics.TOP);
                space += charX[symbol][current] - left_space;
            }
        }
        GameMain.graphics.setClip(0,0, FW.currentScreen.getWidth(), FW.currentScreen.getHeight());
    }

    /**
     * Copies a rectangle of screenImage by drawing the whole buffer shifted by (-x, -y) into an
     * image of the rectangle's size.
     */
    private static Image imageFromCanvas(int x, int y, int width, int height){
        Image partImage = Image.createImage(width, height);
        Graphics grph = partImage.getGraphics();
        grph.drawImage(GameMain.screenImage, -x, -y, Graphics.LEFT | Graphics.TOP);
        return partImage;
    }

    /**
     * Draws vLines from index 0, one line per font height. Lines can run below the area, so the
     * screen strips just above and below the area are saved first and drawn back afterwards. Each
     * strip is up to one line height, trimmed to the screen, and restoring them covers anything
     * drawn outside the area.
     */
    public static void drawLines(){
        //Фон над и под областью текста сохраняется и восстанавливается после вывода строк
        Image top = null;
        Image bot = null;
        
        int bottom_part_height = 0;
        int lintop = 0;
        
        if(topPosition > 0){
            lintop = topPosition - getLineHeight();
            if(lintop < 0) lintop = 0;
            top = imageFromCanvas(leftPosition, lintop, areaWidth, topPosition - lintop);
        }
        // Example: with screen height 320, topPosition 247, areaHeight 63 and line height 16, only
        // 10 rows remain below the area, so the bottom strip shrinks from 16 to 10 rows.
        if(topPosition + areaHeight < FW.currentScreen.getHeight()){
            bottom_part_height = getLineHeight();
            if(topPosition + areaHeight+bottom_part_height > FW.currentScreen.getHeight()){
                bottom_part_height = FW.currentScreen.getHeight() - topPosition - areaHeight;
            }
            bot = imageFromCanvas(leftPosition, topPosition + areaHeight, areaWidth, bottom_part_height);
        }
        int lineHeight = getLineHeight();
        // Example: areaHeight 63 and line height 16 give visibleLines 4, so at most 5 lines are
        // drawn. The fifth starts 64 rows down, below the area, and the restored bottom strip
        // covers it.
        int visibleLines = areaHeight / lineHeight + 1;
        int linesToDraw;
        if(linesCount < visibleLines + 1){
            linesToDraw = linesCount;
        }
        else{
            linesToDraw = visibleLines + 1;
        }
        
        for(int i = 0; i < linesToDraw; i++){
            drawText((String)vLines.elementAt(i), leftPosition, topPosition + i*lineHeight);
        }
        
        if(top != null){
            GameMain.graphics.drawImage(top, leftPosition, lintop, Graphics.LEFT | Graphics.TOP);
        }
        if(bot != null){
            GameMain.graphics.drawImage(bot, leftPosition, topPosition + areaHeight, Graphics.LEFT | Graphics.TOP);
        }

    }

    /**
     * The line height is the full height of the current slot's strip image, so loadFont must have
     * filled that slot first.
     */
    private static int getLineHeight(){
        return fontImages[current].getHeight();
    }

    /**
     * A few listed code points map to fixed indices. Any other code above 255 is lowered by 848,
     * reversing normalizeText's shift, so 1040 becomes 192. Codes up to 255 pass through
     * unchanged, so converting an index a second time leaves it the same.
     */
    private static int toGlyphIndex(int i){
         switch (i)
          {
            case 1025: i = 168; break;
            case 1030: i = 178; break;
            case 1110: i = 179; break;
            case 1031: i = 175; break;
            case 1111: i = 191; break;

            case 1028: i = 170; break;
            case 1108: i = 186; break;
            case 1168: i = 165; break;
            case 1169: i = 180; break;
            case 1105: i = 184; break;
          }
          if(i > 255){
              i -= 1040-192;
          }
          return i;
    }
    //Ширина строки для переноса в пикселях
    public static int measureWidth(String str) {
        int w = 0;
        int symbol;
        for(int i = 0; i < str.length(); i++){
          char symb = str.charAt(i);
          //преобразование в индекс, который соответствует букве в шрифте
          symbol = toGlyphIndex(symb);
          //Отнимаем ширину левого препробела от ширины правого
          w += charX[symbol][current] - charX[symbol-1][current];
        }
        return w;
    }

    public static void setCurrentFont(int i){
        current = i;
    }

    /**
     * Splits srcText into vLines so that each line, measured in the current font, fits areaWidth.
     * It returns linesCount times the line height, so 3 lines of a 16 px font give 48. word
     * collects converted glyph indices and moves into str at each space, and drawText later draws
     * those indices unchanged.
     */
    public static int wrapText(String srcText) {
        int symbol;
        // The appended space makes the loop flush the final word into str.
        srcText = srcText + " ";
        StringBuffer word = new StringBuffer(); //Буфер для слова
        StringBuffer str = new StringBuffer(); //Буфер для строки
        vLines.removeAllElements();
        linesCount = 0;
        int len, w;
        w = 0;
        len = srcText.length();
        for(int i = 0; i < len; i++){
            char symb = srcText.charAt(i);

            //преобразование в индекс, который соответствует букве в шрифте
            symbol = toGlyphIndex(symb);

            word.append(String.valueOf((char)symbol));
            int wordWidth = measureWidth(word.toString());

            // A word wider than the whole area is cut: everything but its last character becomes a
            // line, and i-- makes that character start the next word.
            if(wordWidth>areaWidth){
                w = 0;
                vLines.addElement(word.toString().substring(0, word.length() - 1)); //Без последнего символа, который не поместился
                i--;
                linesCount++;
                word = new StringBuffer();
            }
            else{
                // The word no longer fits after the current line. The loop below adds the widths
                // of the rest of the word, up to the next space, code 13, code 3 or the end of the
                // text. If the whole word fits an empty line, the line is ended and the word
                // carries over. Otherwise the word minus its last character closes the line, and
                // that character is processed again.
                if(w + wordWidth > areaWidth){

                    //Ширина слова вместе с остатком до пробела или конца строки
                    int copy = i;
                    int lineTmp = wordWidth;

                    for(int now = symbol; copy < len && now!=32 && now!=13 && now!=3; now = srcText.charAt(copy)){
                        copy++;
                        lineTmp += measureWidth(String.valueOf((char)now));
                    }
                    if(lineTmp<areaWidth){
                        w = 0;
                        vLines.addElement(str.toString());
                        linesCount++;
                        str = new StringBuffer();
                    }
                    else{
                        w = 0;
                        vLines.addElement(str.toString() + word.toString().substring(0, word.length() - 1));
                        i--;
                        linesCount++;
                        str = new StringBuffer();
                        word = new StringBuffer();
                    }
                }

                // Code 13 and code 3 force a break: the pending word closes the current line even
                // if the line has room left.
                if(symbol == '\r' || symbol == 3){
                    str.append(word.toString());
                    word = new StringBuffer();
                    w = 0;
                    vLines.addElement(str.toString());
                    linesCount++;
                    str = new StringBuffer();
                }

                // At a space, the finished word and its trailing space join the line, and w, the
                // running line width, grows by the word's width.
                if(symbol == 32){
                    str.append(word.toString());
                    w += wordWidth;
                    word = new StringBuffer();
                }
            }
        }
        if(str.length()>0){
            vLines.addElement(str.toString());
            linesCount++;
        }
        System.gc();
        return linesCount*getLineHeight();//возвращаем высоту всего текста
    }

    /**
     * Returns a new image with one channel shifted by delta and clamped to 0..255: index 0 is
     * alpha, 1 red, 2 green and 3 blue. Any other index yields an unchanged copy. Example: red 250
     * becomes 255 with delta 20, and 0 with delta -300.
     */
    public static Image adjustChannel(Image image, int channelIndex, int delta){
            int aArgbArray[] = new int[image.getWidth() * image.getHeight()];
            image.getRGB(aArgbArray, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for ( int i = 0; i < aArgbArray.length; i++ )
            {
                // The unsigned shift keeps alpha in 0..255 even when the pixel's top bit is set.
                int a = ( aArgbArray[i] >>> 24 );
                int r = ( aArgbArray[i] >> 16 ) & 0x000000FF;
                int g = ( aArgbArray[i] >> 8  ) & 0x000000FF;
                int b = aArgbArray[i] & 0x000000FF;
                if ( channelIndex == 0 ){
                    a += delta;
                    if ( a > 255 ) a = 255;
                    if ( a < 0 ) a = 0;
                }
                if ( channelIndex == 1 ){
                    r += delta;
                    if ( r > 255 ) r = 255;
                    if ( r < 0 ) r = 0;
                }
                if ( channelIndex == 2 ){
                    g += delta;
                    if ( g > 255 ) g = 255;
                    if ( g < 0 ) g = 0;
                }
                if ( channelIndex == 3 ){
                    b += delta;
                    if ( b > 255 ) b = 255;
                    if ( b < 0 ) b = 0;
                }
                aArgbArray[i] = ( a << 24 )
                                | ( r << 16 )
                                | ( g << 8  )
                                | b;
            }
            return Image.createRGBImage(aArgbArray, image.getWidth(), image.getHeight(), true);
    }

    public static void collectGarbage(){
        System.gc();
    }

    public static void reset(){
        sourceImage = null;
    }
    
    public static void setSourceImage(Image image){
        sourceImage = image;
    }

    //"Пересоздание" требуемой части изображения
    public static Image copySourceRegion(int x, int y, int width, int height){
        // Copies a region of sourceImage with alpha kept. Any exception, such as sourceImage not
        // being set or the region lying outside it, yields a 1 by 1 image instead.
        try{
            int[] imgdata = new int[width*height];
            sourceImage.getRGB(imgdata, 0, width, x, y, width, height);
            return Image.createRGBImage(imgdata, width, height, true);
        }
        catch (Exception e){}
        return Image.createImage(1,1);
    }

    //Вибрация
    public static void vibrate(int duration){
        FW.instance.display.vibrate(duration);
    }

    /**
     * Returns null on failure. The helpers below catch the resulting exception, so a null store
     * just gives their default results.
     */
    public static RecordStore openRecordStore(String name){
        try{
            return RecordStore.openRecordStore(name, true);
        }
        catch (Exception e){
            return null;
        }
    }

    public static void closeRecordStore(RecordStore recordStore){
        try{
            recordStore.closeRecordStore();
        }
        catch (Exception e){}
    }

    //Возвращает id новой записи или -1 в случае неудачи
    public static int addRecord(RecordStore recordStore, String toSave){
        try{
            return recordStore.addRecord(toSave.getBytes(),0,toSave.getBytes().length);
        }
        catch (Exception e){
            return -1;
        }
    }

    /**
     * Overwrites record 1 only, so the store holds one saved string. If record 1 does not exist
     * yet, the exception is swallowed and nothing is saved, so addRecord must have run first.
     */
    public static void updateRecord(RecordStore recordStore, String toSave){
        try{
            recordStore.setRecord(1, toSave.getBytes(), 0, toSave.getBytes().length);
        }
        catch (Exception e){}
    }

    //Возвращает id следующей записи или -1 в случае неудачи
    public static int nextRecordId(RecordStore recordStore){
        try{
            return recordStore.getNextRecordID();
        }
        catch (Exception e){
            return -1;
        }
    }

    /**
     * Reads record 1 as a string. An empty record, a missing record or any other failure all give
     * "".
     */
    public static String readRecord(RecordStore recordStore){
        try{
            byte[] b = recordStore.getRecord(1);
            if(b == null) return "";
            return new String(b);
        }
        catch (Exception e){
            return "";
        }
    }

    public static int parseInt(String str){
        try{
            return Integer.parseInt(str);
        }
        catch (Exception e){
            return 0;
        }
    }

    public static int charAt(String str, int index){
        try{
            return str.charAt(index);
        }
        catch (Exception e){
            return 0;
        }
    }

    public static InputStream openResource(String resourcePath){
        try{
            return FW.instance.getClass().getResourceAsStream(resourcePath);
        }
        catch (Exception e){
            return null;
        }
    }

    public static void closeStream(InputStream stream){
        try{
            stream.close();
        }
        catch (Exception e){}
    }

    /**
     * Blank lines are skipped, so "" comes back only at the end of the stream or when reading
     * fails, including on a null stream.
     */
    public static String readLine(InputStream stream){
        int ready = 0;
        StringBuffer buf = new StringBuffer();

        try{

            byte[] readByte = new byte[2];
            while(true){
                if(stream.read(readByte,0,1) < 1) break;
                if(readByte[0] == '\n' || readByte[0] == '\r'){
                    if(ready>0){
                        break;
                    }
                }
                else{
                    ready=1;
                    buf.append((char)readByte[0]);
                }

            }

        }
        catch (Exception e){
            return buf.toString();
        }

        return buf.toString();
    }

    /**
     * Each char is cut to its low byte. Bytes from 0xC0 upward are raised by 848 (1040-192), so
     * 0xC0 becomes 1040 and 0xFF becomes 1103.
     */
    private static String normalizeText(String text){
        int ch;

        String tmp = "";
        int i = 0;
        
             //Из Windows-1251 в Юникод, управляющие символы кроме '\n' заменяются пробелом
            while (text.length()-1>=i) {
                ch = (charAt(text,i) & 0xFF);
                if(ch >= 0xC0){
                    ch += 1040-192;
                }
                else if(ch < 32 && ch != '\n'){
                    ch = ' ';
                }
                tmp = tmp + (char)ch;
                i=i+1;
            }
        return tmp;
    }

    /**
     * Shows part number part of /dialog<id>.txt in the bottom text box and blocks the calling
     * thread until the dialog ends. After the line "part<part>", each line starts with a digit 1
     * to 3 that picks face1..face3, followed by its text. A line "end", the end of the file or key
     * code -7 stops the dialog.
     */
    public static void showDialog(int id, int part) throws java.io.IOException{
        Image faces[] = new Image[3];                                       //Аватары
        InputStream file = null;                 //Файл с кат. диалогами
        Image textBox;

        String fileLine;                      //1 Строка из файла с диалогами


        // GameMain.counters[0] is borrowed as this loop's counter and is left at 3 afterwards.
        GameMain.counters[0] = 0;
    do{
        faces[GameMain.counters[0]] = Image.createImage(1,1);
        GameMain.counters[0]++;
    }
    while(GameMain.counters[0]<=2);

    //Горизонтальное положение / верт.положение(Y) / размер по ширине / по высоте(Y)
    TextRenderer.setBounds(46,247,184,63);
    textBox = Image.createImage("/textbox.png");

    int i = 1;
    do{
        // A missing face image makes createImage throw an IOException out of this method.
        faces[i-1] = Image.createImage("/face" + i + ".png");
        i++;
    }
    while(3>=i);
        
    //Узнать, какой диалог нужен
    file = openResource("/dialog" + id + ".txt");

    //Пропускаем все диалоги до нужного
    do{
        // Skips lines up to and including the marker "part<part>". If the marker is never found,
        // the loop stops at the end of the file, where readLine returns "", and nothing is shown.
        fileLine = normalizeText(readLine(file));
    }
    while(fileLine.length() > 0 && fileLine.compareTo("part" + part) != 0);
    fileLine = normalizeText(readLine(file));


    //Вывод диалога
    while(fileLine.length() > 0 && fileLine.compareTo("end") != 0){
            //Отрисовка текстбокса
    GameMain.graphics.drawImage(textBox, 0, 240, Graphics.LEFT | Graphics.TOP);
        
    //Стрелка в правом нижнем углу
    GameMain.graphics.setColor(255,255,0);
    GameMain.graphics.drawLine(GameMain.screenImage.getWidth() - 1,GameMain.screenImage.getHeight() - 4, GameMain.screenImage.getWidth() - 6-1,GameMain.screenImage.getHeight() - 4);
    GameMain.graphics.drawLine(GameMain.screenImage.getWidth() - 2,GameMain.screenImage.getHeight() - 3, GameMain.screenImage.getWidth() - 6,GameMain.screenImage.getHeight() - 3);
    GameMain.graphics.drawLine(GameMain.screenImage.getWidth() - 3,GameMain.screenImage.getHeight() - 2, GameMain.screenImage.getWidth() - 5,GameMain.screenImage.getHeight() - 2);
    GameMain.graphics.fillRect(GameMain.screenImage.getWidth() - 4,GameMain.screenImage.getHeight() - 1, 1,1);
        
    // The leading digit minus 1 picks the avatar. The rest of the line is wrapped into the 184 by
    // 63 area at (46, 247).
    GameMain.graphics.drawImage(faces[parseInt(fileLine.substring(0,1))-1], 10, 250,Graphics.LEFT | Graphics.TOP);
    wrapText(fileLine.substring(1));
        
    drawLines();
    GameMain.instance.repaint();
    GameMain.instance.serviceRepaints();

    //Пауза: ждём отпускания клавиши
    while(GameMain.keyCode != 0){}
        
    // The next line is read before the key press, so key code -7 can replace it with "end" and the
    // loop stops without showing it.
    fileLine = normalizeText(readLine(file));

    //Ждём нажатия клавиши
    int key;
    // Spins until GameMain.keyCode becomes non-zero; any key advances the dialog.
    while((key = GameMain.keyCode) == 0){}
    if(key == -7){
    fileLine = "end";
    }
    }
    // When the dialog resource was missing, file is null, and the close attempt ends in the caught
    // exception.
    try{
        file.close();
    }
    catch (Exception e){}
    }
}
