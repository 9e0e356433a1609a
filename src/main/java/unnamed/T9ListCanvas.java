package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class T9ListCanvas extends Canvas implements CommandListener {

    // screen measurements for dynamic sizing
    public int lineHeight;    // height of each line of text
    public int visibleRows;    // number of whole lines that fit on screen
    public int textX = 10;	// X position of text in list
    public int margin = 10;

    // list state data
    public String[] items; // item text
    public String[] itemKeys; // encoded keys
    public int promptLineCount;
    public int selectedIndex = -1; // index of selected item
    public int cursorRow = 1; // position of cursor in current window
    public int scrollOffset = 0;	// number of items to skip while scrolling
    public boolean selectOnPress = false; // stay on the list after a selection?

    // user data
    public String selectedItem;  // selected item text

    // listener/action stuff
    public CommandListener listener; // fire result events to this listener
    public Command okCommand = new Command("OK", Command.SCREEN, 1);

    // label stuff
    public int headerLines = 1;
    public Vector promptLines = new Vector(3);
    public Font selectedFont;
    public Font lineFont; // font of the other rows, which lineHeight is measured with
    public StringBuffer t9Buffer = new StringBuffer();
    /**
     * Keypad digit for each letter a to z: abc=2, def=3, ghi=4, jkl=5, mno=6, pqrs=7, tuv=8,
     * wxyz=9.
     */
    public int[] t9Map = {2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5,
                           6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9,
                           9, 9};
    public int charsPerLine;
    public int visibleCount;
    /**
     * Sizes are read once when the object is built, so later size changes are not picked up.
     */
    public int screenHeight = getHeight();
    public int screenWidth = getWidth();

    public T9ListCanvas(String[] items, boolean selectOnPress, CommandListener l) {
        // Any exception here is swallowed and leaves the canvas partly set up, so items must be
        // non-null.
        try {
            this.selectOnPress = selectOnPress;
            this.listener = l;

            // set up the prompt
            this.promptLines = DelimitedReader.splitString(MessageForm.wrapDefault("Use the keypad to help choose one:"), "\n");

            // set up items
            this.items = items;
            this.setCommandListener(this);
            addCommand(new Command("Cancel", Command.BACK, 2));
            addCommand(okCommand);
            itemKeys = new String[this.items.length];

            // determine number of visible list items
            lineFont = Font.getDefaultFont();
            if (screenHeight <= 160) {
                lineFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }

            int charWidth = lineFont.stringWidth("a");
            lineHeight = lineFont.getHeight();
            // One character column is kept for the cursor.
            charsPerLine = screenWidth / charWidth - 1; // 1 for cursor

            // the number of lines used for the prompt
            promptLineCount = promptLines.size();

            // Small screen example: height 160, line 16 and two prompt lines give (160 - 32) / 16
            // = 8 rows, the last one ending at the bottom edge. Larger screen example: height 220
            // and line 20 give (220 - 60) / 20 = 8 rows, with one line going to the header.
            if (screenHeight <= 160) {
                visibleRows = (screenHeight - (promptLineCount * lineHeight)) / lineHeight;
                selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
            } else {
                visibleRows = (screenHeight - ((promptLineCount + headerLines) * lineHeight)) / lineHeight;
                selectedFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            }

            encodeItems(); // start the encoding
            filterItems(); // and scroll to the matching item

        } catch (Exception e) {
        }
    }

    /**
     * Encodes the items to their T9 equivalent
     */
    private void encodeItems() {
        int size = items.length;
        for (int i = 0; i < size; i++) {
            itemKeys[i] = toT9(items[i]);
        }
    }

    /**
     * Encodes a string to its T9 equivalent
     */
    private String toT9(String s) {
        // Letters of either case become their key digit, spaces stay spaces, and every other
        // character becomes '1'. Example: "Ann Arbor" becomes "266 27267".
        int len = s.length();
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c >= 'A' && c <= 'Z') {
                out.append(t9Map[c - 'A']);
            } else if (c >= 'a' && c <= 'z') {
                out.append(t9Map[c - 'a']);
            } else if (c == ' ') {
                out.append(' ');
            } else {
                out.append('1');
            }
        }
        return out.toString();
    }

    public void commandAction(Command c, Displayable d) {
        // okCommand has type SCREEN, so it is matched by identity, and any other OK command is
        // passed straight on.
        if (c.getCommandType() == Command.BACK) { // clicking cancel returns nothing
            selectedItem = null;
            notifyListener(Command.BACK);
        } else if (c == okCommand) {
            select();
        } else if (c.getCommandType() == Command.OK) {
            notifyListener(Command.OK);
        }
    }

    /**
     * Fires a generic event to the listener
     * once it has a result
     */
    public void notifyListener(int action) {
        if (listener != null) {
            // The listener gets a new Command each time and can tell the outcome only by its type.
            listener.commandAction(new Command("", action, 99), this);
        }
    }

    /**
     * Selects the currently highlighted item,
     * meaning that the user has specified they've
     * made a choice and wish to continue.
     */
    public void select() {
        // cursorRow is 1-based within the window, so scrollOffset 3 with cursorRow 2 selects item
        // 4. An empty list throws here.
        selectedIndex = scrollOffset + cursorRow - 1;
        selectedItem = items[selectedIndex];

        // without selectOnPress the choice is reported right away
        if (!selectOnPress) {
            notifyListener(Command.OK);
        } else {
            t9Buffer.delete(0, t9Buffer.length()); // clear the buffer and start anew	
            repaint();
        }

    }

    /**
     * Draws the visible portion of the list
     */
    public void paint(Graphics g) {

        // draw background  
        g.setColor(0x00ffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x00000000);

        // draw prompt
        for (int i = 0; i < promptLineCount; i++) {
            g.drawString((String) promptLines.elementAt(i), 0, lineHeight * (i + 1), Graphics.BOTTOM | Graphics.LEFT);
        }

        // Small screens always reserve one header line, whatever headerLines holds.
        int offset = lineHeight * (promptLineCount + headerLines); // shift the list down to account for title

        if (screenHeight <= 160) {
            offset = lineHeight * (promptLineCount + 1); // shift the list down to account for title
        }

        visibleCount = items.length - scrollOffset;

        if (visibleCount > visibleRows) {
            visibleCount = visibleRows;
        }

        for (int i = 0; i < visibleCount; i++) {

            if (i + 1 == cursorRow) { //if it's the current item, pick a different color. 

                g.setColor(0x000000ff);
                g.setFont(selectedFont);
            } else {
                g.setFont(lineFont);
            }

            g.drawString(items[i + scrollOffset], textX, lineHeight * i + offset, Graphics.BASELINE | Graphics.LEFT);

            g.setColor(0x00000000);
        }
    }

    public void keyPressed(int keyCode) {
        switch (keyCode) {
            // Pound, star and 0 all type a space, matching the spaces kept in the encoded keys.
            case KEY_POUND:
                t9Buffer.append(' ');
                break;
            case KEY_STAR:
                t9Buffer.append(' ');
                break;
            case KEY_NUM0:
                t9Buffer.append(' ');
                break;
            case KEY_NUM1:
                t9Buffer.append('1');
                break;
            case KEY_NUM2:
                t9Buffer.append('2');
                break;
            case KEY_NUM3:
                t9Buffer.append('3');
                break;
            case KEY_NUM4:
                t9Buffer.append('4');
                break;
            case KEY_NUM5:
                t9Buffer.append('5');
                break;
            case KEY_NUM6:
                t9Buffer.append('6');
                break;
            case KEY_NUM7:
                t9Buffer.append('7');
                break;
            case KEY_NUM8:
                t9Buffer.append('8');
                break;
            case KEY_NUM9:
                t9Buffer.append('9');
                break;
            default:

                String action = MessageForm.keyName(this, keyCode);

                if (action.startsWith("SOFT")) {
                    return;
                }

                // handle select via a 5-way push
                if (action.equals("SELECT")) {
                    select();
                    return;
                }

                // CLEAR with an empty buffer falls through to the scrolling code below.
                if (action.equals("CLEAR") && t9Buffer.length() > 0) {
                    t9Buffer.delete(0, t9Buffer.length());
                    filterItems();
                    break;
                }

                if (action.equals("MENU")) {
                    return;
                }

                // handle list scrolling
                int gameAction = getGameAction(keyCode);
                if (gameAction == Canvas.UP) {
                    // move cursor up
                    if (cursorRow > 1) {
                        cursorRow--;
                    } // otherwise, scroll up
                    else if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                } // handle list scrolling
                else if (gameAction == Canvas.DOWN) {
                    // move cursor down
                    if (cursorRow < visibleCount) {
                        cursorRow++;
                    } // otherwise, scroll down while items remain below the cursor
                    else if (scrollOffset + cursorRow < items.length) {
                        scrollOffset++;
                    }
                } else {
                    // Any other key clears the typed digits, which returns the list to the top.
                    if (t9Buffer.length() > 0) {
                        t9Buffer.delete(0, t9Buffer.length());
                        filterItems();
                    } else {
                        filterItems(); // filter all the entries
                    }
                }
                repaint();
                return;

        }
        filterItems();
        repaint();
    }

    /**
     * Scrolls the list to the first item whose T9 key starts with the
     * current key buffer and moves the cursor to it.
     */
    private void filterItems() {

        String current = t9Buffer.toString();

        int len = items.length;

        // An empty buffer scrolls back to the top but leaves cursorRow where it was.
        if (current.length() == 0) {
            scrollOffset = 0;
            return;
        }

        // The first item in list order whose key starts with the typed digits goes to the top row.
        // With no match the scroll position stays put, but the cursor still returns to the first
        // row.
        for (int i = 0; i < len; i++) {
            if (itemKeys[i].startsWith(current)) {
                scrollOffset = i;
                break;
            }
        }

        cursorRow = 1;
    }
}
