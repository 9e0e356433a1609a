package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Form built from public fields. Set body, images, footer, commands and listener, then call layout
 * once; each call appends items again.
 */
public class MessageForm extends Form implements CommandListener
{
	/**
	 * The screen to return back to once OK command is received.
	 */
	public Displayable parent;

	// Commands built into the form.
	public Command[] commands;

	public CommandListener listener;

	// A body of text displayed in the center of the screen.
	public String body;

	// A line of text at the end.
	public String footer;

	/**
	 * An image displayed on top of the screen.
	 */
	public Image topImage;

	/**
	 * An image displayed to the bottom of the screen.
	 */
	public Image bottomImage;

	public String exitUrl;

	public static final String NO_TEXT = null;

	/**
	 * Constructor for creating a new adviser page.
	 * 
	 * @param title
	 *            string that will appear at the top of the screen.
	 */
	public MessageForm(Displayable parent, String title)
	{
		super(title);
		this.parent = parent;
	}

	public void layout()
	{
		// With no listener set, the form handles its own Yes, No, Back and OK commands.
		if (listener == null)
			setCommandListener(this);
		else
			setCommandListener(listener);

		if (topImage != null)
			append(topImage);

		if (body != null)
			append(wrapDefault(body));

		if (bottomImage != null)
			append(bottomImage);

		if (footer != null)
			append(wrapDefault(footer));

		if (commands != null) {
			for (int i = 0, count = commands.length; i < count; i++)
				addCommand(commands[i]);
		} else
			addCommand(new Command("Back", Command.BACK, 1));
	}

	/**
	 * Respond to a yes/no confirm message.
	 * 
	 */
	public void commandAction(Command c, Displayable d)
	{
		// Commands are matched by label, so renaming "Yes", "No" or "Legal" changes what they do.
		if (c.getLabel().equals("Yes")) {
			// Yes sets the exit URI before exiting the application.
			com.sprintpcs.util.System.setExitURI(exitUrl);
			WeatherMidlet.exitApp();
		} else if (c.getCommandType() == Command.BACK
				|| c.getLabel().equals("No")
				|| c.getCommandType() == Command.OK)
			WeatherMidlet.showScreen(parent);
		else if (c.getCommandType() == Command.OK)
			WeatherMidlet.showScreen(parent);
		else if (c.getPriority() == 100
				&& c.getLabel().equals("Legal"))
			MessageForm.confirmExit(this, "");
	}

	// ---------------
	// constructors
	// ---------------
	public MessageForm(String title)
	{
		super(title);
	}

	public MessageForm(String title, Item[] items)
	{
		super(title, items);
	}

	/**
	 * Splits text into lines narrower than width. Lines break at spaces and at newlines. A single
	 * word too wide is cut into chunks, each checked from at least 5 characters. Null text gives
	 * an empty vector.
	 */
	public static Vector wrapText(String text, Font currentFont, int width)
	{
		Vector result = new Vector();
		if (text == null)
			return result;
		int margin = width;
		boolean keepWrapping = true;
		int indexL = -1;
		int indexS = -1;
		int indexC1 = -1;
		int indexC2 = -1;
		int indexLast = 0;
		while (keepWrapping) {
			// advance word by word until the line is full or a newline is hit
			do {
				indexC1 = indexL;
				if (indexC1 == text.length() - 1) {
					keepWrapping = false;
					break;
				}
				indexL = text.indexOf(' ', indexC1 + 1);
				indexC2 = text.indexOf('\n', indexC1 + 1);
				if (indexL == -1) {
					indexL = text.length() - 1;
				}
			} while (currentFont.substringWidth(text, indexLast, indexL
					- indexLast) < margin
					&& (indexC2 == -1 || indexC2 >= indexL));
			String value = null;
			// A newline before the next space ends the line there, unless that piece is itself too
			// wide.
			if ((indexC2 != -1 && indexC2 < indexL)
					&& indexLast < indexC2) {
				value = text.substring(indexLast, indexC2);
				if (currentFont.stringWidth(value) > margin) {
					value = text.substring(indexLast, indexC1 + 1);
					indexL = indexC1;
				} else
					indexC1 = indexC2;
			} else
				value = text.substring(indexLast, indexC1 + 1);
			// Text that trims to empty is kept untrimmed, so whitespace-only lines are still
			// added.
			if (!value.trim().equals(""))
				value = value.trim();

			if (currentFont.stringWidth(value) >= margin
					&& value.indexOf(' ') < 0) {
				// happens if a single word is longer than the margin
				// wrap at character level if rolling along one word
				int wordLastIndex = 0;
				for (int k = 5, count = value.length(); k <= count; k++) {
					if (currentFont.stringWidth(value.substring(
							wordLastIndex, k)) >= margin) {
						result.addElement(value.substring(wordLastIndex, k));
						wordLastIndex = k;
					}
				}

				if (indexL == text.length() - 1)
					result.addElement(value.substring(wordLastIndex, value
							.length()));
				else
					indexC1 = wordLastIndex + indexLast - 1;
			} else if (!value.equals(""))
				result.addElement(value);

			// The next line starts after the last character consumed.
			indexLast = indexC1 + 1;
		}
		result.trimToSize();
		return result;
	}

	/**
	 * Wraps the input text to fit into the device there by adding '\n'
	 * wherever necessary.
	 * 
	 * @param s
	 *            Text which needs to be wrapped and displayed.
	 */
	public static String wrapDefault(String s)
	{
		return wrapWithMargin(s, 0);
	}

	/**
	 * Wraps the input text to fit into the device there by adding '\n'
	 * wherever necessary.
	 * 
	 * @param s
	 *            Text which needs to be wrapped and displayed.
	 * @param addAlertMargin
	 *            0 subtracts a margin from the width; 1 and 2 return the
	 *            text unchanged
	 */
	public static String wrapWithMargin(String s, int addAlertMargin)
	{
		Font currentFont = Font.getDefaultFont();
		return wrapWithFont(s, addAlertMargin, currentFont);
	}

	public static String wrapWithFont(String s, int addAlertMargin,
			Font currentFont)
	{
		int margin;
		// With no current screen, the width of a new empty Form is used instead.
		if (WeatherMidlet.currentScreen() == null)
			margin = new Form("").getWidth();
		else
			margin = WeatherMidlet.currentScreen().getWidth();

		// 0 leaves 15 px of margin, 1 and 2 return s unchanged, and other values use the full
		// width.
		if (addAlertMargin == 0)
			margin -= 15;
		else if (addAlertMargin == 1)
			return s;
		else if (addAlertMargin == 2)
			return s;

		StringBuffer storedtxt = new StringBuffer(s);
		int i = 0;
		int lastIndex = 0;
		int width = 0;
		int last = 0;

		// Replaces the space before the word that reached the margin with a newline. Widths are
		// measured on s, which keeps the same indices as storedtxt.
		while (true) {
			i++;
			if (i >= storedtxt.length())
				break;
			if (storedtxt.charAt(i) == ' ') {
				if (last == 0)
					last = i;
				// If measuring fails, width keeps its previous value.
				try {

					width = currentFont.substringWidth(s, lastIndex, i - lastIndex);
				} catch (Exception ex) {

				}

				if (width >= margin) {
					storedtxt.setCharAt(last, '\n');
					width = 0;
					lastIndex = last + 1;
				}
				last = i;
			} else if (storedtxt.charAt(i) == '\n') {
				if (currentFont.substringWidth(s, lastIndex, i - lastIndex) > margin) {
					if (last != 0) {
						storedtxt.setCharAt(last, '\n');
					}
				}
				// An existing newline starts a fresh line, so measuring restarts after it.
				last = 0;
				width = 0;
				lastIndex = i + 1;
			}
		}

		if (lastIndex < s.length()) {
			if (currentFont.substringWidth(s, lastIndex, s.length()
					- lastIndex) > margin)
				if (last != 0)
					storedtxt.setCharAt(last, '\n');
		}
		return storedtxt.toString();
	}

	// --------------------------
	// Confirm exit from browser.
	// --------------------------
	public static void confirmExit(Displayable d, String url)
	{
		MessageForm confirm = MessageForm
				.createConfirm(d,
						null,
						"You are about to exit this application to browse the Web. Do you wish to continue?");
		confirm.exitUrl = url;
		WeatherMidlet.showScreen(confirm);
	}

	// --------------------------------------
	// createConfirm - create a confirmation
	// message form.
	// --------------------------------------
	public static MessageForm createConfirm(Displayable parent,
			CommandListener listener, String message)
	{
		MessageForm confirm = new MessageForm(parent, "Confirm");
		// Yes is OK type and No is BACK type, which the handler in this class relies on.
		confirm.commands = new Command[]
		{ new Command("Yes", Command.OK, 1),
				new Command("No", Command.BACK, 2) };
		if (listener != null)
			confirm.listener = listener;
		else
			confirm.listener = confirm;
		confirm.body = message;
		confirm.layout();
		return confirm;
	}

	public static void showAlert(Displayable caller, AlertType alertType,
			int timeout, String title, String msg)
	{
		MessageForm confirm = new MessageForm(title);
		confirm.parent = caller;
		confirm.body = wrapDefault(msg);
		confirm.commands = new Command[]
		{ new Command("OK", Command.OK, 1) };
		confirm.layout();
		WeatherMidlet.showScreen(confirm);
	}

	// -----------------------------------
	// Get a description of the Canvas key
	// -----------------------------------
	public static String keyName(Canvas canvas, int code)
	{
		String key = "";
		try {
			// getKeyName throws IllegalArgumentException for codes it does not know, and the name
			// stays empty.
			key = canvas.getKeyName(code).toUpperCase();
		} catch (IllegalArgumentException ignore) {
			// tolerate missing key names
		}
		int gameAction = canvas.getGameAction(code);
		// FIRE and device names such as WHEEL_BUTTON or SELECT… are all shown as "SELECT".
		if (gameAction == Canvas.FIRE)
			key = "SELECT";
		else if (key.equals("WHEEL_BUTTON"))
			key = "SELECT";
		else if (key.startsWith("SELECT"))
			key = "SELECT";
		return key;
	}
}
