package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Progress screen with a looping animation, a stage bar and a scrollable message list. A
 * background thread repaints it about every half second until running is cleared.
 */
public class ProgressCanvas extends GameCanvas implements
		CommandListener, Runnable
{
	private int frameWidth;

	private int frameHeight;

	/**
	 * The image strip holds six frames side by side. A 120 px wide strip gives frames 20 px wide.
	 */
	private static final int[] frameSequence =
	{ 0, 1, 2, 3, 4, 5 };

	private Image progressImage = WeatherMidlet.loadImage("progress_animation");

	private Sprite sprite;

	private int spriteX;

	private int spriteY;

	private int barBottom;

	public boolean finished = false;

	private ServiceRequest request = null;

	private StatusProvider owner = null;

	private Displayable nextScreen = null;

	public SearchTask transport = null;

	public int canvasHeight;

	public int canvasWidth;

	public boolean blinkOn = true;

	public boolean saving = false; // set to true if waiting for save

	public boolean running = true;

	public boolean showingError = false; // true if showing error message

	public String[] stageNames =
	{ "Opening connection", "Connecting", "Retrieving data",
			"Processing data" };

	public String statusText; // progress message

	public int topMargin = 0;

	public int stage = 0;

	public Vector lines = new Vector(); // lines of text to report errors

	public int scrollOffset = 0; // line number to begin scrolling from

	public int pendingScroll = 0;

	public boolean scrollable = false; // true if error message is scrolling

	public int barHeight;

	private boolean hasError;

	public Font boldFont;

	public Font regularFont;

	public Font currentFont = null;

	public static final Command cancelCommand = new Command("Cancel",
			Command.STOP, 1);

	public Command okCommand = new Command("OK", Command.OK, 1);

	private boolean closeAllowed = false;

	/**
	 * Constructor places an animated "sprite" based on the contents of the
	 * progress_animation file image file.
	 */
	public ProgressCanvas(String msg, ServiceRequest req,
			StatusProvider callback, Displayable back)
	{
		// Passing false keeps key events flowing to keyPressed, which does the scrolling.
		super(false);

		// create sprite for animation
		// (we assume that all frames are the same size)
		frameWidth = progressImage.getWidth() / frameSequence.length;
		frameHeight = progressImage.getHeight();

		// save parameters
		request = req;
		owner = callback;
		hasError = false;
		nextScreen = back;
		if (request != null)
			request.listener = this; // hook request
		canvasHeight = getHeight();
		canvasWidth = getWidth();

		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM);
		regularFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		// Small screens use small fonts, a 2 px top margin and a bar one third of a line high.
		if (canvasHeight <= 160 && canvasWidth <= 200) {
			topMargin = 2;
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_BOLD, Font.SIZE_SMALL);
			regularFont = Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
			barHeight = regularFont.getHeight() / 3; // use a really small
														// progress bar
		} else {
			topMargin = boldFont.getHeight() / 3;
			barHeight = regularFont.getHeight();
		}

		addCommand(cancelCommand);
		setCommandListener(this);

		sprite = new Sprite(progressImage, frameWidth, frameHeight);
		spriteX = canvasWidth / 2 - frameWidth / 2;
		// A value of -1 keeps the sprite hidden until paintScreen places it below the bar.
		spriteY = -1; // invisible
		sprite.setFrameSequence(frameSequence);
		addText(msg, regularFont);
		statusText = stageNames[stage];
		setCommandListener(this);
		addCommand(cancelCommand);
		new Thread(this).start();
	}

	// --------------------------------------------
	// repaint component on transport events
	// --------------------------------------------
	public void redraw()
	{
		Graphics g = getGraphics();
		paintScreen(g);
		if (spriteY > -1) {
			// Clears the sprite cell before painting, so parts of the previous frame do not show
			// through.
			g.setColor(0xffffff);
			g.fillRect(spriteX, spriteY, frameWidth, frameHeight);
			sprite.paint(g);
		}
		flushGraphics();
		// Advancing after the flush means the next redraw shows the next frame. The sequence wraps
		// after frame 5.
		if (spriteY > -1)
			sprite.nextFrame();
	}

	public void paintScreen(Graphics g)
	{
		// --------------
		// Draw contents
		// --------------
		g.setColor(0xffffff);
		int lineNo = 1;
		// While the sprite is shown, only the area above barBottom is cleared. redraw clears the
		// sprite cell itself.
		if (spriteY > -1)
			g.fillRect(0, 0, canvasWidth, barBottom);
		else
			g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(0x000000);
		currentFont = boldFont;
		g.setFont(currentFont);
		g.setColor(0x000000);
		int xp = (canvasWidth - currentFont.stringWidth("Please wait")) / 2;
		if (xp < 0)
			xp = 0;

		if (blinkOn)
			g.drawString("Please wait", xp, lineNo
					* currentFont.getHeight() + this.topMargin,
					Graphics.BASELINE | Graphics.LEFT);

		// Once stopped, messages start on line 1, where "Please wait" was. blinkOn is false by
		// then.
		if (running)
			lineNo++;
		currentFont = regularFont; // for rest of messages
		g.setFont(currentFont);
		if (showingError)
			g.setColor(0xff0000);
		g.setFont(currentFont);
		int numMessages = lines.size();
		// if we are scrolling
		if (currentFont.getHeight() * numMessages + this.topMargin > canvasHeight) {
			scrollable = true;
		} else {
			scrollable = false;
			scrollOffset = 0;
		}
		// Message lines are drawn only for errors or on screens taller than 160 px. Drawing starts
		// at scrollOffset and stops at the bottom edge.
		int yp = lineNo * currentFont.getHeight() + this.topMargin;
		// display error lines
		if (this.showingError || canvasHeight > 160)
			for (int i = scrollOffset; (i < numMessages)
					&& (yp < canvasHeight); yp = ++lineNo
					* currentFont.getHeight() + this.topMargin, i++) {
				xp = (canvasWidth - currentFont.stringWidth((String) this.lines
						.elementAt(i))) / 2;
				if (xp < 0)
					xp = 0;
				g.drawString((String) lines.elementAt(i), xp, yp,
						Graphics.BASELINE | Graphics.LEFT);
			}

		// -------------------------------------------
		// draw progress bar with updated status text
		// -------------------------------------------
		g.setColor(0x000000);
		currentFont = regularFont;
		xp = (canvasWidth - currentFont.stringWidth(statusText)) / 2;
		if (xp < 0)
			xp = 0;
		g.drawString(statusText, xp, lineNo
				* currentFont.getHeight() + this.topMargin, Graphics.BASELINE
				| Graphics.LEFT);

		lineNo++;
		int yb = 0;
		if (running) {
			g.setColor(0x000000);
			int minWidth = (canvasWidth / 8);
			// On small screens the bar shares the status line. With a 12 px font, lineNo 3,
			// barHeight 4 and topMargin 2, yb = 2*12+4+2 = 30.
			if (canvasHeight <= 160) {
				yb = --lineNo * currentFont.getHeight() + barHeight
						+ this.topMargin;
			} else
				yb = lineNo * currentFont.getHeight() + this.topMargin;

			int barWidth = canvasWidth * 3 / 4;
			if (!this.saving) {
				g.drawRect(minWidth, yb, barWidth, barHeight + 1);
				g.setColor(0x0000ff);
				// The width grows with the stage out of four. With a 176 px canvas (minWidth 22,
				// barWidth 132) and stage 2, fillWidth = 22+110*2/4 = 77.
				int fillWidth = minWidth + (barWidth - minWidth) * stage
						/ stageNames.length;
				g.fillRect(minWidth + 1, yb + 1, fillWidth - 1,
						barHeight);
			}
			// barBottom bounds the area paintScreen clears. The sprite is centred in the space
			// below it: with height 208, barBottom 60 and a 20 px frame, spriteY = 134-10+1 = 125.
			barBottom = yb + barHeight + 2;
			spriteY = (canvasHeight + barBottom) / 2 - frameHeight / 2 + 1;
			sprite.setPosition(spriteX, spriteY);
		} else {
			// Erases the sprite once when stopped. Resetting spriteY to -1 stops redraw from
			// animating it.
			if (spriteY > -1) {
				g.setColor(0xffffff);
				g.fillRect(spriteX, spriteY, frameWidth, frameHeight);
				spriteY = -1;
			}
		}
	}

	/**
	 * Blinks the wait message and repaints the screen about every half
	 * second while running.
	 */
	public void run()
	{
		int counter = 0;
		while (running) {
			long startTime = System.currentTimeMillis();
			counter++;
			// The counter resets every second pass, so the wait text flips about once a second.
			if (counter > 1) {
				counter = 0;
				blinkOn = !blinkOn;
			}
			redraw();
			startTime += 500; // try to repaint every half second
			long endTime = System.currentTimeMillis();
			try {
				// If redraw took longer than 500 ms, the delay is not positive and the loop
				// repaints at once.
				long delay = startTime - endTime;
				if (delay > 0)
					Thread.sleep(delay);
			} catch (InterruptedException e) {
				// do nothing
			}
		}
		// A final repaint after stopping removes "Please wait".
		blinkOn = false;
		redraw();
	}

	// -------------------------------------
	// respond to nextScreen/cancel command
	// -------------------------------------
	public void commandAction(Command c, Displayable d)
	{
		// Any other displayable is the storage-limit confirm form built in handleResult.
		if (d != this) {
			// Response to confirm dialog. See handleResult()
			if (c.getCommandType() == Command.OK) {
				// show progress screen again.
				WeatherMidlet.showScreen(this);
				WeatherMidlet.instance.refreshData();
				String msg = transport.processResult(true, this);
				// A shown message keeps the references for its own OK.
				if (showMessage(msg))
					return;
			} else if (c.getCommandType() == Command.CANCEL) {
				showMessage(null); // return back.
			}
		} else {
			if (c == cancelCommand) {
				if (this.request != null)
					this.request.cancelled = true;
				// Returns before the references below are cleared, because the OK on the resulting
				// message still needs owner and nextScreen.
				handleResult(-2);
				return;
			} else if (c.getCommandType() == Command.OK) {
				// nextScreen is used only after an error. Other OK presses hand control back to
				// owner.
				if (nextScreen != null && hasError
						&& (finished == false || closeAllowed == true))
					WeatherMidlet.showScreen(nextScreen);
				else
					owner.refresh();
			}
		}
		// Dropping references after the final OK means later commands cannot reach the old request
		// or owner.
		request = null;
		owner = null;
		nextScreen = null;
		transport = null;
	}

	// --------------------------------------------------
	// respond to keypressed event to handle scrolling
	// of messages
	// --------------------------------------------------
	public void keyPressed(int key)
	{
		key = getGameAction(key);
		if (key == UP && this.scrollOffset > 0) {
			this.scrollOffset--;
		} else if (key == DOWN
				&& this.scrollOffset < this.lines.size())
			this.scrollOffset++;
		this.redraw();
	}

	// ----------------------------------------------
	// update status when we are ready to save data
	// ----------------------------------------------
	public void beginSave()
	{
		// While saving, the bar outline and fill are not drawn.
		this.saving = true;
		statusText = "Saving results";
		this.removeCommand(cancelCommand); // no cancel allowed.
		redraw();
	}

	/**
	 * Update status when determining the location.
	 */
	public void beginLocating()
	{
		this.saving = false;
		statusText = "Determining location";
		redraw();
	}

	public void advanceStage()
	{
		stage++;
		// The stage stops at the last name, so extra calls keep "Processing data".
		if (stage >= stageNames.length)
			stage = stageNames.length - 1;
		statusText = stageNames[stage];
		redraw();
	}

	// ---------------------------------------------
	// Either display nextScreen form
	// OR switch back to listener that was supplied
	// ---------------------------------------------
	public void handleResult(int status)
	{
		String msg = null;
		// Status -2 means cancelled and -1 means failed, with text from request.fetch. 0 means
		// finished, with the owner's message. Any other value carries no message.
		if (status == -2) {
			msg = "Request cancelled.";
		} else if (status == -1)
			msg = request.errorMessage;
		else if (status == 0) {
			advanceStage();
			removeCommand(cancelCommand); // no cancel allowed.
			msg = this.owner.getStatusMessage();
		}

		// If there was any failure, display an error.
		if (msg != null && msg.length() > 0) {
			this.hasError = true;
			this.showingError = true;
			removeCommand(cancelCommand);
			removeCommand(okCommand);
			// Removing first leaves exactly one OK command, whether or not one was added earlier.
			addCommand(okCommand); // Allow error to be ignored.
			running = false;
			statusText = "";
			addText(msg, this.boldFont);
			blinkOn = false;
			redraw();
		} else {
			advanceStage();
			// Process result of save
			if (transport != null) {
				msg = transport.processResult(true, this);
				// Matching is on the exact text from processResult, so both texts must change
				// together.
				if (msg != null
						&& msg
								.equals("Storage limit reached. "
										+ "Choose 'OK' to delete existing stored data.  "
										+ "Choose 'Cancel' to view the new data; previously saved data will not be deleted. "
										+ "User defined settings will be retained in either case.")) {
					MessageForm confirm = new MessageForm(this,
							"Save Failed");
					confirm.listener = this;
					confirm.commands = new Command[]
					{
							new Command("OK", Command.OK, 2),
							new Command("Cancel", Command.CANCEL, 1) };
					confirm.body = "Storage limit reached. Choose 'OK' to delete existing stored data. Choose 'Cancel' to view the new data; previously saved data will not be deleted. User defined settings will be retained in either case.";
					confirm.layout();
					WeatherMidlet.showScreen(confirm);
					// Returns with running still true and references kept, because commandAction
					// needs transport and owner after the confirm.
					return;
				}
			}
			// A shown message keeps the references until its OK, which clears them.
			if (!showMessage(msg)) {
				request = null;
				owner = null;
				nextScreen = null;
				transport = null;
			}
		}

		running = false;
	}

	/** Returns true when a message was shown, false when control went back to owner. */
	private boolean showMessage(String msg)
	{
		boolean shown = msg != null && msg.length() > 0;

		// A null or empty message hands control straight back to owner.
		if (shown) {
			this.showingError = true;
			this.hasError = false;
			statusText = "";
			addText(msg, this.boldFont);
			this.removeCommand(okCommand);
			this.addCommand(okCommand);
			running = false;
			blinkOn = false;
			redraw();
		} else
			owner.refresh();
		running = false;
		return shown;
	}

	private void addText(String msg, Font font)
	{
		// Text wider than the canvas is wrapped and replaces all earlier lines. Shorter text is
		// appended unless an equal line is already there.
		if (font.stringWidth(msg) > this.canvasWidth) {
			lines = DelimitedReader.splitString(MessageForm
					.wrapWithFont(msg, 0, font), "\n");
		} else if (!lines.contains(msg))
			lines.addElement(msg);
	}
}
