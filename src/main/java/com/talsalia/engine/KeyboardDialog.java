/*
 * An on-screen keyboard dialog collects a line of text. The constructor lays out five rows of
 * buttons, each tagged with one of the integer ids declared here. The base screen reports presses
 * to buttonDepressed, which edits the shared StringBuffer, moves between shift and caps states and
 * relabels the letter keys through changeButtonCaps. draw paints a grey panel behind the keys and
 * the typed text above it, and update only advances the counter used to time a double shift tap.
 * Enter closes with the ENTER code, and the back button closes without it.
 */
package com.talsalia.engine;

public class KeyboardDialog extends Screen {
	/**
	 * buttonDepressed depends on the order of these ids. Digits are 1 to 10 with N_0 last, and
	 * letters are 11 to 36 ending with M, so the checks id <= M and id <= N_0 classify a key. A
	 * new id placed inside those ranges would change which branch handles it.
	 */
	public static final int N_1 = 1;
	public static final int N_2 = 2;
	public static final int N_3 = 3;
	public static final int N_4 = 4;
	public static final int N_5 = 5;
	public static final int N_6 = 6;
	public static final int N_7 = 7;
	public static final int N_8 = 8;
	public static final int N_9 = 9;
	public static final int N_0 = 10;
	public static final int Q = 11;
	public static final int W = 12;
	public static final int E = 13;
	public static final int R = 14;
	public static final int T = 15;
	public static final int Y = 16;
	public static final int U = 17;
	public static final int I = 18;
	public static final int O = 19;
	public static final int P = 20;
	public static final int A = 21;
	public static final int S = 22;
	public static final int D = 23;
	public static final int F = 24;
	public static final int G = 25;
	public static final int H = 26;
	public static final int J = 27;
	public static final int K = 28;
	public static final int L = 29;
	public static final int Z = 30;
	public static final int X = 31;
	public static final int C = 32;
	public static final int V = 33;
	public static final int B = 34;
	public static final int N = 35;
	public static final int M = 36;
	public static final int SHIFT = 37;
	public static final int DEL = 38;
	public static final int ENTER = 39;
	public static final int SPACE = 40;

	private BitmapFont mFont;
	/**
	 * Only the character keys check this limit before appending; delete ignores it.
	 */
	int mMaxChars;
	StringBuffer mText;
	/**
	 * mShift affects a single keystroke and clears after the next accepted key, while mCaps stays
	 * on until shift is tapped again.
	 */
	boolean mShift;
	boolean mCaps;
	/**
	 * Counts update calls since shift was last switched on and is compared with 60 to detect a
	 * double tap.
	 */
	int mCapsTimer = 0;
	/**
	 * Top edge of the grey panel, 4 pixels above the first key row; draw places both the panel and
	 * the text relative to it.
	 */
	int mY;

	public KeyboardDialog(BitmapFont font, int maxChars, String text) {
		mFont = font;
		mMaxChars = maxChars;

		// Null or empty starting text begins with shift on, so the first letter typed is
		// uppercase; existing text starts in lowercase.
		if(text != null && text.length() != 0) {
			mText = new StringBuffer(text);
			mShift = false;
		} else {
			mText = new StringBuffer();
			mShift = true;
		}
		mCaps = false;
		// Each row is ten key widths. The leftover pixels are split to centre the rows; a width of
		// 485 gives key width 48, 5 spare pixels and left 2.
		int keyWidth = getWidth() / 10;
		int spare = getWidth() % 10;
		int left = spare/2;
		// Keys are 1.5 font heights tall with integer division; a font height of 21 gives 21 + 10
		// = 31.
		int height = (mFont.height() + mFont.height()/2 );
		// The five rows are stacked up from the bottom edge; with a key height of 30 on an
		// 800-pixel screen the first row starts at 650.
		int y1 = getHeight() - height * 5;
		mY = y1 - 4;

		addButton(new KeyboardButton(N_1, "1", mFont, left, y1, keyWidth, height));
		addButton(new KeyboardButton(N_2, "2", mFont, left + keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_3, "3", mFont, left + 2*keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_4, "4", mFont, left + 3*keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_5, "5", mFont, left + 4*keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_6, "6", mFont, left + 5*keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_7, "7", mFont, left + 6*keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_8, "8", mFont, left + 7*keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_9, "9", mFont, left + 8*keyWidth, y1, keyWidth, height));
		addButton(new KeyboardButton(N_0, "0", mFont, left + 9*keyWidth, y1, keyWidth, height));

		int y2 = y1 + height;
		addButton(new KeyboardButton(Q, "Q", mFont, left, y2, keyWidth, height));
		addButton(new KeyboardButton(W, "W", mFont, left + keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(E, "E", mFont, left + 2*keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(R, "R", mFont, left + 3*keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(T, "T", mFont, left + 4*keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(Y, "Y", mFont, left + 5*keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(U, "U", mFont, left + 6*keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(I, "I", mFont, left + 7*keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(O, "O", mFont, left + 8*keyWidth, y2, keyWidth, height));
		addButton(new KeyboardButton(P, "P", mFont, left + 9*keyWidth, y2, keyWidth, height));
		
		int y3 = y2 + height;
		// The nine-key middle row is shifted right by half a key, so a key width of 48 moves it 24
		// pixels in.
		int middleRowLeft = left + keyWidth/2;
		addButton(new KeyboardButton(A, "A", mFont, middleRowLeft, y3, keyWidth, height));
		addButton(new KeyboardButton(S, "S", mFont, middleRowLeft + keyWidth, y3, keyWidth, height));
		addButton(new KeyboardButton(D, "D", mFont, middleRowLeft + 2*keyWidth, y3, keyWidth, height));
		addButton(new KeyboardButton(F, "F", mFont, middleRowLeft + 3*keyWidth, y3, keyWidth, height));
		addButton(new KeyboardButton(G, "G", mFont, middleRowLeft + 4*keyWidth, y3, keyWidth, height));
		addButton(new KeyboardButton(H, "H", mFont, middleRowLeft + 5*keyWidth, y3, keyWidth, height));
		addButton(new KeyboardButton(J, "J", mFont, middleRowLeft + 6*keyWidth, y3, keyWidth, height));
		addButton(new KeyboardButton(K, "K", mFont, middleRowLeft + 7*keyWidth, y3, keyWidth, height));
		addButton(new KeyboardButton(L, "L", mFont, middleRowLeft + 8*keyWidth, y3, keyWidth, height));

		int y4 = y3 + height;
		// Shift and delete are 1.5 keys wide, so that row is 1.5 + 7 + 1.5 = 10 widths and fills
		// the same span as the top rows.
		int	wideKeyWidth = keyWidth/2 + keyWidth;
		KeyboardButton shiftKey = new KeyboardButton(SHIFT, "^", mFont, left, y4, wideKeyWidth, height);
		shiftKey.setPopup(false);
		// The shift key's rectangle mirrors mShift; buttonDepressed keeps the two in step.
		shiftKey.setDrawRect(mShift);
		addButton(shiftKey);
		addButton(new KeyboardButton(Z, "Z", mFont, left + wideKeyWidth, y4, keyWidth, height));
		addButton(new KeyboardButton(X, "X", mFont, left + wideKeyWidth + keyWidth, y4, keyWidth, height));
		addButton(new KeyboardButton(C, "C", mFont, left + wideKeyWidth + 2*keyWidth, y4, keyWidth, height));
		addButton(new KeyboardButton(V, "V", mFont, left + wideKeyWidth + 3*keyWidth, y4, keyWidth, height));
		addButton(new KeyboardButton(B, "B", mFont, left + wideKeyWidth + 4*keyWidth, y4, keyWidth, height));
		addButton(new KeyboardButton(N, "N", mFont, left + wideKeyWidth + 5*keyWidth, y4, keyWidth, height));
		addButton(new KeyboardButton(M, "M", mFont, left + wideKeyWidth + 6*keyWidth, y4, keyWidth, height));
		KeyboardButton deleteKey = new KeyboardButton(DEL, "<", mFont, left +wideKeyWidth + 7*keyWidth, y4, wideKeyWidth, height);
		deleteKey.setPopup(false);
		addButton(deleteKey);
		
		int y5 = y4 + height;
		// Enter sits directly under delete, with the same x and width.
		KeyboardButton enterKey = new KeyboardButton(ENTER, ";", mFont, left +wideKeyWidth + 7*keyWidth, y5, wideKeyWidth, height);
		enterKey.setPopup(false);
		addButton(enterKey);
		
		// The space bar starts two keys in and is getWidth() - 2x wide, leaving equal margins;
		// with width 485, left 2 and key width 48, x is 98 and the bar is 289 wide, ending before
		// enter at 410.
		int x = left + 2*keyWidth;
		KeyboardButton spaceKey = new KeyboardButton(SPACE, "_", mFont, x, y5, getWidth() - 2*x, height);
		spaceKey.setDrawRect(true);
		spaceKey.setPopup(false);
		addButton(spaceKey);
		// The letter keys are labelled in uppercase above; they show lowercase while shift is off.
		changeButtonCaps(mShift);
	}

	@Override
	public void update() {
		// Only switching shift on resets this counter, so it measures the time since that tap.
		mCapsTimer++;
	}
	
	@Override
	public void draw(Graphics g) {
		// Grey frame from mY down to the bottom of the screen, behind the keys that super.draw
		// paints afterwards.
		g.setColor(192, 192, 192);
		g.drawRect(0, mY, getWidth(), getHeight() - mY);
		
		// The typed text is centred horizontally, three font heights above the panel.
		g.write(mFont, mText.toString(), getWidth()/2, mY - mFont.height()*3, 0);
		super.draw(g);
	}
	
	@Override
	public boolean touchBegan(int x, int y, int id) {
		// Every touch is reported as handled, whether or not a button took it.
		if(super.touchBegan(x, y, id))
			return true;
		return true;
	}
	
	@Override
	public boolean touchMoved(int x, int y, int id) {
		// Moves are reported as handled regardless of the base result, as in touchBegan.
		if(super.touchMoved(x, y, id))
			return true;
		return true;
	}
	
	@Override
	public boolean touchEnded(int x, int y, int id) {
		// Ends are reported as handled regardless of the base result, as in touchBegan.
		if(super.touchEnded(x, y, id))
			return true;
		return true;
	}
	
	@Override
	public void buttonDepressed(int id) {
		// Shift goes from off to one-shot shift, then to caps on a quick second tap or back to off
		// on a slow one, and caps returns to off.
		if(id == SHIFT) {
			KeyboardButton shiftKey = (KeyboardButton)getButton(SHIFT);
			// A second shift tap within 60 updates switches to caps lock
			if(mShift) {
				// If shift was switched on at timer 0, a second tap 40 updates later gives caps
				// lock, while one at 75 turns shift off.
				if(mCapsTimer < 60) {
					mShift = false;
					mCaps = true;
					// Caps lock clears the rectangle and marks the key with ">"; the letter labels
					// stay uppercase from the earlier shift because changeButtonCaps is not called
					// here.
					shiftKey.setDrawRect(false);
					shiftKey.setLabel(mFont, ">");
				} else {
					mShift = false;
					changeButtonCaps(false);
					shiftKey.setDrawRect(false);
				}
			} else if(mCaps) {
				mCaps = false;
				changeButtonCaps(false);
				shiftKey.setDrawRect(false);
				shiftKey.setLabel(mFont, "^");
			} else {
				// Restarting the counter here is what makes the double-tap window relative to this
				// tap.
				mCapsTimer = 0;
				mShift = true;
				changeButtonCaps(true);
				shiftKey.setDrawRect(true);
			}
		} else if(id == ENTER) {
			// The ENTER id passed to close lets the owner tell a confirmed entry from a
			// back-button close and read getText.
			close(ENTER);
		} else if(((id <= M && id >= N_1) || id == SPACE) && mText.length() < mMaxChars || id == DEL) {
			if(id == DEL) {
				// Delete on empty text changes nothing, but it still clears a pending one-shot
				// shift below.
				if(mText.length() > 0)
					mText.setLength(mText.length() - 1);
			} else
			if(id == SPACE)
				mText.append(" ");
			else
			if(id <= N_0)
				switch(id) {
				// Ids 1 to 9 type their own digit, and N_0, id 10, types '0'.
				case N_1:
					mText.append('1');
					break;
				case N_2:
					mText.append('2');
					break;
				case N_3:
					mText.append('3');
					break;
				case N_4:
					mText.append('4');
					break;
				case N_5:
					mText.append('5');
					break;
				case N_6:
					mText.append('6');
					break;
				case N_7:
					mText.append('7');
					break;
				case N_8:
					mText.append('8');
					break;
				case N_9:
					mText.append('9');
					break;
				case N_0:
					mText.append('0');
					break;
				}
			else
				if(!mShift && !mCaps) 
				switch(id) {
				// Lowercase is used only when both shift and caps are off; otherwise the switch
				// after the else types uppercase.
				case Q:
					mText.append('q');
					break;
				case W:
					mText.append('w');
					break;
				case E:
					mText.append('e');
					break;
				case R:
					mText.append('r');
					break;
				case T:
					mText.append('t');
					break;
				case Y:
					mText.append('y');
					break;
				case U:
					mText.append('u');
					break;
				case I:
					mText.append('i');
					break;
				case O:
					mText.append('o');
					break;
				case P:
					mText.append('p');
					break;
				case A:
					mText.append('a');
					break;
				case S:
					mText.append('s');
					break;
				case D:
					mText.append('d');
					break;
				case F:
					mText.append('f');
					break;
				case G:
					mText.append('g');
					break;
				case H:
					mText.append('h');
					break;
				case J:
					mText.append('j');
					break;
				case K:
					mText.append('k');
					break;			
				case L:
					mText.append('l');
					break;			
				case Z:
					mText.append('z');
					break;			
				case X:
					mText.append('x');
					break;			
				case C:
					mText.append('c');
					break;			
				case V:
					mText.append('v');
					break;			
				case B:
					mText.append('b');
					break;			
				case N:
					mText.append('n');
					break;			
				case M:
					mText.append('m');
					break;			
				}
				else
					switch(id) {
					case Q:
						mText.append('Q');
						break;
					case W:
						mText.append('W');
						break;
					case E:
						mText.append('E');
						break;
					case R:
						mText.append('R');
						break;
					case T:
						mText.append('T');
						break;
					case Y:
						mText.append('Y');
						break;
					case U:
						mText.append('U');
						break;
					case I:
						mText.append('I');
						break;
					case O:
						mText.append('O');
						break;
					case P:
						mText.append('P');
						break;
					case A:
						mText.append('A');
						break;
					case S:
						mText.append('S');
						break;
					case D:
						mText.append('D');
						break;
					case F:
						mText.append('F');
						break;
					case G:
						mText.append('G');
						break;
					case H:
						mText.append('H');
						break;
					case J:
						mText.append('J');
						break;
					case K:
						mText.append('K');
						break;			
					case L:
						mText.append('L');
						break;			
					case Z:
						mText.append('Z');
						break;			
					case X:
						mText.append('X');
						break;			
					case C:
						mText.append('C');
						break;			
					case V:
						mText.append('V');
						break;			
					case B:
						mText.append('B');
						break;			
					case N:
						mText.append('N');
						break;			
					case M:
						mText.append('M');
						break;			
					}
			// Any accepted key, including digits, space and delete, uses up the one-shot shift; a
			// key rejected at the limit leaves it pending. Under caps lock mShift is false, so
			// this does nothing.
			if(mShift) {
				KeyboardButton shiftKey = (KeyboardButton)getButton(SHIFT);
				shiftKey.setDrawRect(false);
				mShift = false;
				changeButtonCaps(false);
			}
		}
	}
	
	/** The text typed so far: the owner reads it when enter closes the dialog. */
	public String getText() {
		return mText.toString();
	}

	@Override
	public void backButtonPressed() {
		// Unlike enter, this closes without the ENTER id.
		close();
	}
	
	/**
	 * Relabels only the 26 letter keys; digits, shift, delete, enter and space keep their labels.
	 */
	void changeButtonCaps(boolean caps) {
		// The case typed is decided separately in buttonDepressed from mShift and mCaps, so
		// callers must keep the labels in step with those flags.
		if(caps) {
			getButton(Q).setLabel(mFont, "Q");
			getButton(W).setLabel(mFont, "W");
			getButton(E).setLabel(mFont, "E");
			getButton(R).setLabel(mFont, "R");
			getButton(T).setLabel(mFont, "T");
			getButton(Y).setLabel(mFont, "Y");
			getButton(U).setLabel(mFont, "U");
			getButton(I).setLabel(mFont, "I");
			getButton(O).setLabel(mFont, "O");
			getButton(P).setLabel(mFont, "P");
			getButton(A).setLabel(mFont, "A");
			getButton(S).setLabel(mFont, "S");
			getButton(D).setLabel(mFont, "D");
			getButton(F).setLabel(mFont, "F");
			getButton(G).setLabel(mFont, "G");
			getButton(H).setLabel(mFont, "H");
			getButton(J).setLabel(mFont, "J");
			getButton(K).setLabel(mFont, "K");
			getButton(L).setLabel(mFont, "L");
			getButton(Z).setLabel(mFont, "Z");
			getButton(X).setLabel(mFont, "X");
			getButton(C).setLabel(mFont, "C");
			getButton(V).setLabel(mFont, "V");
			getButton(B).setLabel(mFont, "B");
			getButton(N).setLabel(mFont, "N");
			getButton(M).setLabel(mFont, "M");			
		} else {
			getButton(Q).setLabel(mFont, "q");
			getButton(W).setLabel(mFont, "w");
			getButton(E).setLabel(mFont, "e");
			getButton(R).setLabel(mFont, "r");
			getButton(T).setLabel(mFont, "t");
			getButton(Y).setLabel(mFont, "y");
			getButton(U).setLabel(mFont, "u");
			getButton(I).setLabel(mFont, "i");
			getButton(O).setLabel(mFont, "o");
			getButton(P).setLabel(mFont, "p");
			getButton(A).setLabel(mFont, "a");
			getButton(S).setLabel(mFont, "s");
			getButton(D).setLabel(mFont, "d");
			getButton(F).setLabel(mFont, "f");
			getButton(G).setLabel(mFont, "g");
			getButton(H).setLabel(mFont, "h");
			getButton(J).setLabel(mFont, "j");
			getButton(K).setLabel(mFont, "k");
			getButton(L).setLabel(mFont, "l");
			getButton(Z).setLabel(mFont, "z");
			getButton(X).setLabel(mFont, "x");
			getButton(C).setLabel(mFont, "c");
			getButton(V).setLabel(mFont, "v");
			getButton(B).setLabel(mFont, "b");
			getButton(N).setLabel(mFont, "n");
			getButton(M).setLabel(mFont, "m");			
			
		}
		
	}
}
