/*
 * Runs a two-player chess game on an Android View: it draws the board, reads taps as moves, checks
 * them against chess rules and keeps one step of undo. A move is a touch-down on one square and a
 * touch-up on another. onTouchEvent sends the move to isValidMove and the per-piece validators,
 * applies it to the static board m, then calls isScacco to reject moves that leave the mover's
 * king in check. The board, kings, turn, rook and en passant flags are static, so they are shared
 * by every instance and by the static undo. starteSpiel must run before the first draw or touch,
 * because it allocates m and save_m and loads or creates the position.
 */
package ts.zac.scacchiera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

/**
 * The board is m[x][y], with x the column from the left and y the row from the top. A square holds
 * 0 when empty, otherwise a piece code (1 to 6) times the colour sign, where positive is drawn
 * white and negative black.
 */
public class CheckersView extends View {
    /**
     * While true, onTouchEvent ignores every touch; set while a promotion choice is pending and
     * cleared by undo.
     */
    public static boolean lock;
	private static final int pedone = 1;
	private static final int re = 6;
	/**
	 * The king of the side at the top (UP) and at the bottom (DOWN); their x and y follow every
	 * king move so isScacco can start from them.
	 */
	public static King kingUp;
	public static King kingDown;
	/**
	 * Result of the last check test; onDraw draws a red line from its attacker to its king when
	 * fromX is not -1.
	 */
	private static Scacco scacco;
    static final int torre = 2;
    static final int cavallo = 3;
    static final int alfiere = 4;
    static final int regina = 5;
	/**
	 * Board shared by all instances and by undo; starteSpiel allocates it before init_m fills it
	 * in place.
	 */
	static int[][] m;
	/**
	 * Set by isValidPedone for an en passant capture so onTouchEvent removes the passed pawn;
	 * cleared at the end of onDraw.
	 */
	public static boolean enPassant;
	public static int sottoCol; // colour of the pieces at the bottom: 1 white, -1 black
	/**
	 * Side to move; UP means the pieces whose pawns advance toward higher y.
	 */
	private static Stati turn;
	private final int BORDER = 5;
	/**
	 * Set by isValidRe when the move is a legal castling, so onTouchEvent also moves the rook;
	 * reset at each touch.
	 */
	private boolean arrocca = false;
	// paints of the two square colours
	private final Paint[] squareCol;
	private final Paint colRosso;
	/**
	 * True only after an accepted move; starteSpiel, a rejected castling test and a rejected check
	 * test set it false.
	 */
	public static boolean undoAllowed;
	/**
	 * Guards undo so that only one move can be taken back: set when a snapshot is taken, cleared
	 * after undo uses it.
	 */
	private static boolean undoSaved;
	/**
	 * Square under the last touch-down, read at touch-up as the move's source.
	 */
	private static int x1;
	private static int y1;
	// game images
	private Bitmap bPawnBitmap;
	private Bitmap wPawnBitmap;
	private Bitmap bRookBitmap;
	private Bitmap wRookBitmap;
	private Bitmap bKnightBitmap;
	private Bitmap wKnightBitmap;
	private Bitmap bBishopBitmap;
	private Bitmap wBishopBitmap;
	private Bitmap bQueenBitmap;
	private Bitmap wQueenBitmap;
	private Bitmap bKingBitmap;
	private Bitmap wKingBitmap;
	private final Paint iconPaint;
	private int cellSize, cellSizeHalf;
    /**
     * Board copy taken just before a move is applied; used both to roll back an illegal move and
     * for undo.
     */
    private static int[][] save_m;
    /**
     * -1 unless the last move was a pawn's double step. isValidPedone allows en passant only onto
     * this column.
     */
    public static int pedCol;// per en passant
	private static int save_pedCol;
	// castling info: whether each rook has moved
	public static boolean rookLeftUpMoved;
	public static boolean rookRightUpMoved;
	public static boolean rookLeftDownMoved;
	public static boolean rookRightDownMoved;
	private static boolean save_rookLeftUpMoved;
	private static boolean save_rookRightUpMoved;
	private static boolean save_rookLeftDownMoved;
	private static boolean save_rookRightDownMoved;
	// each king's flags before the last move, for undo
	private static boolean save_kingUpMoved;
	private static boolean save_kingUpScacco;
	private static boolean save_kingDownMoved;
	private static boolean save_kingDownScacco;
	/**
	 * Square of a pawn awaiting promotion, or -1 when none; a value other than -1 keeps the view
	 * locked.
	 */
	public static int promote_x;
	public static int promote_y;
	/**
	 * True when the last accepted move put a pawn on its last row.
	 */
	public static boolean justPromoted;
	private final SharedPreferences sharedPref;

	public CheckersView(Context context) {
		super(context);
		Log.d("DEBUG", "constructor");
		Resources res = getResources();
		// Bitmaps are decoded once here at full size and replaced by cell-sized copies in
		// onSizeChanged.
		this.bPawnBitmap = BitmapFactory.decodeResource(res, R.drawable.pawn_b);
		this.wPawnBitmap = BitmapFactory.decodeResource(res, R.drawable.pawn_w);
		this.bRookBitmap = BitmapFactory.decodeResource(res, R.drawable.rook_b);
		this.wRookBitmap = BitmapFactory.decodeResource(res, R.drawable.rook_w);
		this.bKnightBitmap = BitmapFactory.decodeResource(res, R.drawable.knight_b);
		this.wKnightBitmap = BitmapFactory.decodeResource(res, R.drawable.knight_w);
		this.bBishopBitmap = BitmapFactory.decodeResource(res, R.drawable.bishop_b);
		this.wBishopBitmap = BitmapFactory.decodeResource(res, R.drawable.bishop_w);
		this.bQueenBitmap = BitmapFactory.decodeResource(res, R.drawable.queen_b);
		this.wQueenBitmap = BitmapFactory.decodeResource(res, R.drawable.queen_w);
		this.bKingBitmap = BitmapFactory.decodeResource(res, R.drawable.king_b);
		this.wKingBitmap = BitmapFactory.decodeResource(res, R.drawable.king_w);
		this.iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// Holds the saved game read by init(0), and the colour choice that init(1) flips on each
		// new game.
		this.sharedPref = context.getSharedPreferences("Global_prefs", Context.MODE_PRIVATE);
		this.squareCol = new Paint[2];
		this.squareCol[0] = new Paint();
		// Index 0 is the light square; onDraw picks (x + y) % 2, so the top-left square (0,0) is
		// light.
		this.squareCol[0].setColor(Color.rgb(255, 253, 208));
		this.squareCol[1] = new Paint();
		this.squareCol[1].setColor(Color.rgb(152, 118, 84));
		final Paint textP = new Paint();
		textP.setColor(Color.GRAY);
		textP.setStrokeWidth(3);
		textP.setTextSize(textP.getTextSize() * 2);
		final Paint colCornice1 = new Paint();
		colCornice1.setColor(Color.rgb(191, 191, 191));
		colCornice1.setStrokeWidth(3);
		final Paint colCornice2 = new Paint();
		colCornice2.setColor(Color.rgb(64, 64, 64));
		colCornice2.setStrokeWidth(3);
		final Paint colCornice_a2 = new Paint();
		colCornice_a2.setColor(Color.YELLOW);
		colCornice_a2.setStyle(Paint.Style.STROKE);
		colCornice_a2.setStrokeWidth(3);
		this.colRosso = new Paint();
		this.colRosso.setColor(Color.RED);
		this.colRosso.setStyle(Paint.Style.STROKE);
		this.colRosso.setStrokeWidth(4);
		final Paint colCornice_b2 = new Paint();
		colCornice_b2.setColor(Color.rgb(128, 128, 128));
		colCornice_b2.setStyle(Paint.Style.STROKE);
		colCornice_b2.setStrokeWidth(3);
		final Paint textP2 = new Paint();
		textP2.setColor(Color.BLACK);
		final Paint textP3 = new Paint();
		textP3.setColor(Color.WHITE);
		final Paint eraser = new Paint();
		eraser.setColor(Color.GRAY);
		eraser.setStyle(Paint.Style.STROKE);
		eraser.setStrokeWidth(2);
	}

	/**
	 * For mode 1 always starts a new game; for any other mode resumes only if the preferences
	 * contain the key "complete", otherwise starts a new game as well.
	 */
	public void starteSpiel(int mode) {// mode=1 new game, otherwise resume the saved game if there is one
		MainActivity.justStarted = false;
		// Both arrays are created here because init_m writes into m and the move code copies into
		// save_m.
		m = new int[8][8];
		save_m = new int[8][8];
		scacco = new Scacco(false, -1, -1, -1, -1);
		promote_x = promote_y = -1;
		if (mode == 1) {
			Log.d("DEBUG", "init1");
			init(1);
		} else {
			if (!sharedPref.contains("complete")) {
				Log.d("DEBUG", "init3");
				init(1);
			} else {
				Log.d("DEBUG", "init2");
				init(0);
			}
		}
		// A resumed game that was saved with a pending promotion stays locked until the promotion
		// is made.
		lock = promote_x != -1;
		Log.d("DEBUG", "col=" + sottoCol);
		Log.d("DEBUG", "turn=" + turn);
		undoAllowed = false;
		undoSaved = false;
		invalidate();
	}

	/**
	 * Mode 0 rebuilds the whole state from the preferences; mode 1 sets up a new game and flips
	 * the bottom colour.
	 */
	private void init(int mode) {// mode=0 use old game, mode=1 new game
		if (mode == 0) {
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					m[i][j] = sharedPref.getInt("m_" + i + "_" + j, 0);
				}
			}
			// King defaults read as in check and moved when a key is missing, which blocks
			// castling for that king.
			kingUp = new King(sharedPref.getInt("kingUp_x", 0), sharedPref.getInt("kingUp_y", 0), sharedPref.getInt("kingUp_col", 0), sharedPref.getBoolean("kingUp_scacco", true), sharedPref.getBoolean("kingUp_moved", true));
			kingDown = new King(sharedPref.getInt("kingDown_x", 0), sharedPref.getInt("kingDown_y", 0), sharedPref.getInt("kingDown_col", 0), sharedPref.getBoolean("kingDown_scacco", true), sharedPref.getBoolean("kingDown_moved", true));
			// The turn is stored as the enum ordinal, so 0 is UP and 1 is DOWN.
			turn = Stati.values()[sharedPref.getInt("turn", 0)];
			sottoCol = sharedPref.getInt("sottoCol", 1);
			rookLeftUpMoved = sharedPref.getBoolean("rookLeftUpMoved", false);
			rookRightUpMoved = sharedPref.getBoolean("rookRightUpMoved", false);
			rookLeftDownMoved = sharedPref.getBoolean("rookLeftDownMoved", false);
			rookRightDownMoved = sharedPref.getBoolean("rookRightDownMoved", false);
			pedCol = sharedPref.getInt("pedCol", -1);
			enPassant = sharedPref.getBoolean("enPassant", false);
			promote_x = sharedPref.getInt("promote_x", -1);
			promote_y = sharedPref.getInt("promote_y", -1);
			justPromoted = sharedPref.getBoolean("justPromoted", false);
			// The promotion dropdown is shown exactly when a promotion square was saved.
			if (promote_x == -1) {
				MainActivity.dropdown.setVisibility(INVISIBLE);
			} else {
				MainActivity.dropdown.setVisibility(VISIBLE);
			}
		} else {
			// Each new game negates the stored colour, so sides swap from game to game: a stored 1
			// gives -1 (black at the bottom) and is written back.
			sottoCol = sharedPref.getInt("sottoCol", 1);
			sottoCol = -sottoCol;
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putInt("sottoCol", sottoCol);
			editor.apply();
			// White always moves first: with black at the bottom (-1), the top side is white and
			// gets the turn.
			if (sottoCol == -1) {
				turn = Stati.UP;
			} else {
				turn = Stati.DOWN;
			}
			m = init_m(sottoCol);
			// With white at the bottom the kings start on column 4; with black at the bottom the
			// board is mirrored and they start on column 3.
			if (sottoCol > 0) {
				kingDown = new King(4, 7, sottoCol);
				kingUp = new King(4, 0, -sottoCol);
			} else {
				kingDown = new King(3, 7, sottoCol);
				kingUp = new King(3, 0, -sottoCol);
			}
			rookRightDownMoved = false;
			rookLeftDownMoved = false;
			rookRightUpMoved = false;
			rookLeftUpMoved = false;
			enPassant = false;
			pedCol = -1;
			MainActivity.dropdown.setVisibility(INVISIBLE);
			promote_y = promote_x = -1;
			justPromoted = false;
		}
	}

	/**
	 * Fills the global m in place and returns it, so m must already be allocated; only the piece
	 * squares are written, and the rest of m is assumed zero from allocation.
	 */
	private int[][] init_m(int col_down) {
		for (int i = 0; i <= 7; i++) {
			m[i][6] = pedone * col_down;
		}
		int col_up = -col_down;
		for (int i = 0; i <= 7; i++) {
			m[i][1] = pedone * col_up;
		}
		m[0][7] = m[7][7] = torre * col_down;
		m[1][7] = m[6][7] = cavallo * col_down;
		m[2][7] = m[5][7] = alfiere * col_down;
		// The queen goes to column 3 and the king to 4 when white is at the bottom, and swap when
		// black is, matching the king columns set in init.
		if (col_down > 0) {
			m[3][7] = regina * col_down;
			m[4][7] = re * col_down;
		} else {
			m[4][7] = regina * col_down;
			m[3][7] = re * col_down;
		}
		m[0][0] = m[7][0] = torre * col_up;
		m[1][0] = m[6][0] = cavallo * col_up;
		m[2][0] = m[5][0] = alfiere * col_up;
		if (col_down > 0) {
			m[3][0] = regina * col_up;
			m[4][0] = re * col_up;
		} else {
			m[4][0] = regina * col_up;
			m[3][0] = re * col_up;
		}
		return m;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the touch so nothing else acts on it while a promotion is
		// pending.
		if (lock) return true;
		arrocca = false;
		// Clears any message left from the previous touch.
		MainActivity.show_message("", 0);
		int action = event.getAction();
		// Pixel to cell: with BORDER 5 and cellSize 100, x 257 gives (257 - 5) / 100 = 2.52,
		// truncated to column 2. A touch inside the border gives a small negative value, which the
		// int cast truncates to 0.
		int x2 = (int) ((event.getX() - BORDER) / cellSize);
		int y2 = (int) ((event.getY() - BORDER) / cellSize);
		if (onBoard(x2, y2)) {
			// Touch-down only records the source square; the move is handled on touch-up, so a
			// drag from one square to another is one move.
			if (action == MotionEvent.ACTION_DOWN) {// touch down
				performClick();
				x1 = x2;
				y1 = y2;
				return true;
			} else if (action == MotionEvent.ACTION_UP) {
				performClick();
				// touch up
				// isValidTorre may set a rook flag, so the flags are kept as they were before it
				boolean[] rooks = {rookLeftUpMoved, rookRightUpMoved, rookLeftDownMoved, rookRightDownMoved};
				if (isValidMove(x1, y1, x2, y2, turn)) {
					// Snapshot of the board and all flags before anything changes, so both the
					// check rollback and undo can restore it.
					for (int i = 0; i < 8; i++) {
						System.arraycopy(m[i], 0, save_m[i], 0, 8);
					}
					save_rookLeftUpMoved = rooks[0];
					save_rookRightUpMoved = rooks[1];
					save_rookLeftDownMoved = rooks[2];
					save_rookRightDownMoved = rooks[3];
					save_pedCol = pedCol;
					save_kingUpMoved = kingUp.moved;
					save_kingUpScacco = kingUp.scacco;
					save_kingDownMoved = kingDown.moved;
					save_kingDownScacco = kingDown.scacco;
					undoSaved = true;
					// The move is applied before the check test because isScacco reads the board
					// as it will be after the move.
					m[x2][y2] = m[x1][y1];
					m[x1][y1] = 0;
					// a rook taken on its corner can no longer castle either
					rookLeftUpMoved |= x2 == 0 && y2 == 0;
					rookRightUpMoved |= x2 == 7 && y2 == 0;
					rookLeftDownMoved |= x2 == 0 && y2 == 7;
					rookRightDownMoved |= x2 == 7 && y2 == 7;
					// The moving king's position must be updated before the check test, since
					// isScacco starts from the king's stored coordinates.
					if (Math.abs(m[x2][y2]) == re) {
						if (turn == Stati.UP) {
							kingUp.x = x2;
							kingUp.y = y2;
						} else {
							kingDown.x = x2;
							kingDown.y = y2;
						}
					}
					// The king has already moved two columns; here the rook jumps to the square
					// the king passed over. With white at the bottom the king starts at 4: going
					// left to 2 the rook moves 0 to 3, going right to 6 it moves 7 to 5.
					if (arrocca) {
						if (kingDown.col > 0) {// sottoCol==1 i.e. re down
							if (turn == Stati.UP && x2 < x1) {
								m[3][0] = m[0][0];
								m[0][0] = 0;
								Log.d("DEBUG", "a1");
							} else if (turn == Stati.UP && x2 > x1) {
								m[5][0] = m[7][0];
								m[7][0] = 0;
								Log.d("DEBUG", "a2");
							} else if (turn == Stati.DOWN && x2 < x1) {
								m[3][7] = m[0][7];
								m[0][7] = 0;
								Log.d("DEBUG", "a3");
							} else if (turn == Stati.DOWN && x2 > x1) {
								m[5][7] = m[7][7];
								m[7][7] = 0;
								Log.d("DEBUG", "a4");
							}
						} else {//sottoCol==-1
							// Mirrored board with the king at 3: going left to 1 the rook moves 0
							// to 2, going right to 5 it moves 7 to 4.
							if (turn == Stati.UP && x2 < x1) {
								m[2][0] = m[0][0];
								m[0][0] = 0;
								Log.d("DEBUG", "a5");
							} else if (turn == Stati.UP && x2 > x1) {
								m[4][0] = m[7][0];
								m[7][0] = 0;
								Log.d("DEBUG", "a6");
							} else if (turn == Stati.DOWN && x2 < x1) {
								m[2][7] = m[0][7];
								m[0][7] = 0;
								Log.d("DEBUG", "a7");
							} else if (turn == Stati.DOWN && x2 > x1) {
								m[4][7] = m[7][7];
								m[7][7] = 0;
								Log.d("DEBUG", "a8");
							}
						}
					}
					// The captured pawn sits beside the destination on the row the capturing pawn
					// came from: for UP moving from row 4 to 5 it is row 4, that is y2 - 1; for
					// DOWN moving from row 3 to 2 it is row 3, that is y2 + 1.
					if (enPassant) {
						if (turn == Stati.UP) {
							m[x2][y2 - 1] = 0;
						} else {// turn==Stati.DOWN
							m[x2][y2 + 1] = 0;
						}
					}
					// pedCol lives for one move: it is cleared every time and set again only after
					// a pawn double step, so en passant is only possible on the move right after
					// it.
					pedCol = -1;
					if (Math.abs(m[x2][y2]) == pedone && Math.abs(y2 - y1) == 2) {
						pedCol = x2;
					}
					// A move that leaves the mover's own king in check is rejected. The board and the
					// flags are restored and the turn does not pass.
					scacco = isScacco((turn == Stati.UP) ? kingUp : kingDown);
					if (!scacco.scacco) {
						undoAllowed = true;
						// The moved flag is set only once the move is accepted, so a king move
						// rejected for check leaves castling rights untouched.
						if (Math.abs(m[x2][y2]) == re) {
							if (turn == Stati.UP) {
								kingUp.moved = true;
							} else if (turn == Stati.DOWN) {
								kingDown.moved = true;
							}
						}
						// scacco is overwritten with the opponent's status; this is what onDraw
						// shows, and the flag stored on the opponent's king is later read by
						// isCastling.
						scacco = isScacco((turn == Stati.DOWN) ? kingUp : kingDown);// does the move give check to the opponent
						((turn == Stati.DOWN) ? kingUp : kingDown).scacco = scacco.scacco;
						promote_x = promote_y = -1;
						// The mover's last row is row 0 for DOWN and row 7 for UP; the first pawn
						// found there, scanning from column 0, becomes the promotion square.
						int promote_y0 = (turn == Stati.DOWN) ? 0 : 7;
						justPromoted = false;
						for (int i = 0; i <= 7; i++) {
							if (Math.abs(m[i][promote_y0]) == pedone) {
								promote_x = i;
								promote_y = promote_y0;
								justPromoted = true;
								break;
							}
						}
						// A pending promotion shows the dropdown and locks the board; the turn
						// still passes below.
						if (promote_x >= 0) {// make dropdown visible
							Log.d("DEBUG", "visibile");
							MainActivity.dropdown.setVisibility(VISIBLE);
							lock = true;
						}
						turn = switch_turn(turn);
					} else {
						// Illegal move: the board is copied back and both kings are found again by
						// their sign, the king whose sign equals sottoCol being kingDown; the turn
						// is not switched.
						for (int i = 0; i < 8; i++) {
							for (int j = 0; j < 8; j++) {
								m[i][j] = save_m[i][j];
								if (Math.abs(m[i][j]) == re) {
									if (Math.signum(m[i][j]) == sottoCol) {
										kingDown.x = i;
										kingDown.y = j;
									} else {
										kingUp.x = i;
										kingUp.y = j;
									}
								}
							}
							undoAllowed = false;
						}
						// Puts back the rook flags that isValidTorre may have just set and the
						// previous pedCol.
						restoreFlags();
					}
				}
				invalidate();
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

    /**
     * Turns alternate strictly between the two sides.
     */
    private static Stati switch_turn(Stati turn) {
		return (turn == Stati.UP) ? Stati.DOWN : Stati.UP;
	}

	/**
	 * A zero (empty) source never matches a side's sign, so touching an empty square is never a
	 * move. Some validators set flags as side effects; when the move is rejected for check, the
	 * rollback restores the rook flags.
	 */
	private boolean isValidMove(int x1, int y1, int x2, int y2, Stati turn) {
		boolean valid_move = false;
		if ((x1 == x2 && y1 == y2)) {
			return false;
		}
		// The source must hold a piece of the side to move: with white at the bottom (sottoCol 1)
		// UP moves negative pieces and DOWN positive ones, and the reverse when sottoCol is -1.
		if ((sottoCol == 1 && turn == Stati.UP && Math.signum(m[x1][y1]) == -1) || (sottoCol == 1 && turn == Stati.DOWN && Math.signum(m[x1][y1]) == 1) || (sottoCol == -1 && turn == Stati.UP && Math.signum(m[x1][y1]) == 1) || (sottoCol == -1 && turn == Stati.DOWN && Math.signum(m[x1][y1]) == -1)) {
			switch (Math.abs(m[x1][y1])) {
				case pedone:
					valid_move = isValidPedone(turn, x1, y1, x2, y2);
					break;
				case torre:
					valid_move = isValidTorre(x1, y1, x2, y2);
					break;
				case cavallo:
					valid_move = isValidCavallo(x1, y1, x2, y2);
					break;
				case alfiere:
					valid_move = isValidAlfiere(x1, y1, x2, y2);
					break;
				case regina:
					valid_move = isValidRegina(x1, y1, x2, y2);
					break;
				case re:
					valid_move = isValidRe(turn, x1, y1, x2, y2);
					break;
			}
		}
		return valid_move;
	}

	/**
	 * UP pawns move toward higher y and DOWN pawns toward lower y; each branch checks the
	 * direction together with the column change.
	 */
	private boolean isValidPedone(Stati turn, int x1, int y1, int x2, int y2) {
		// first move?
		if (((turn == Stati.UP && y1 == 1) || (turn == Stati.DOWN && y1 == 6)) && (x1 == x2) && Math.abs(y1 - y2) == 2 && m[x2][y2] == 0 && m[x2][(y1 + y2) / 2] == 0) {
			return true;
			// next move, shift front
		} else if (((turn == Stati.UP && y2 == y1 + 1) || (turn == Stati.DOWN && y2 == y1 - 1)) && x1 == x2 && m[x2][y2] == 0) {
			return true;
			// eats other piece
		} else if (((turn == Stati.UP && y2 == y1 + 1) || (turn == Stati.DOWN && y2 == y1 - 1)) && Math.abs(x2 - x1) == 1 && Math.signum(m[x2][y2]) == -Math.signum(m[x1][y1])) {
			return true;
		}// en passant
		else if ((turn == Stati.UP && y1 == 4 && y2 == 5 && Math.abs(x2 - x1) == 1 && x2 == pedCol) || (turn == Stati.DOWN && y1 == 3 && y2 == 2 && Math.abs(x2 - x1) == 1 && x2 == pedCol)) {
			enPassant = true;
			return true;
		}
		return false;
	}

	/**
	 * Straight moves only, with every square strictly between source and target empty; the target
	 * must be empty or hold an opposing piece.
	 */
	private boolean isValidTorre(int x1, int y1, int x2, int y2) {
		if (x1 == x2) {
			for (int i = y1 + ((y1 < y2) ? 1 : -1); (i != y2); i += (y1 < y2) ? 1 : -1) {
				if (m[x1][i] != 0) {
					return false;
				}
			}
		} else if (y1 == y2) {
			for (int i = x1 + ((x1 < x2) ? 1 : -1); (i != x2); i += (x1 < x2) ? 1 : -1) {
				if (m[i][y1] != 0) {
					return false;
				}
			}
		} else {
			return false;
		}
		if (Math.signum(m[x1][y1]) == Math.signum(m[x2][y2])) {//to prevent torre from eating his own kind
			return false;
		}
		// As a side effect, the first move of a rook out of a corner marks that corner's rook as
		// moved; onTouchEvent has already saved the earlier flags for rollback and undo.
		if (!rookLeftUpMoved && x1 == 0 && y1 == 0) {
			save_rookLeftUpMoved = rookLeftUpMoved;
			rookLeftUpMoved = true;
		} else if (!rookRightUpMoved && x1 == 7 && y1 == 0) {
			save_rookRightUpMoved = rookRightUpMoved;
			rookRightUpMoved = true;
		} else if (!rookLeftDownMoved && x1 == 0 && y1 == 7) {
			save_rookLeftDownMoved = rookLeftDownMoved;
			rookLeftDownMoved = true;
		} else if (!rookRightDownMoved && x1 == 7 && y1 == 7) {
			save_rookRightDownMoved = rookRightDownMoved;
			rookRightDownMoved = true;
		}
		return true;
	}

	/**
	 * Walks the diagonal one square at a time from the square next to the source until it reaches
	 * the target column, failing on the first occupied square.
	 */
	private boolean isValidAlfiere(int x1, int y1, int x2, int y2) {
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		if (Math.abs(deltaX) != Math.abs(deltaY)) {
			return false;// Not a diagonal move
		}
		int stepX = (int) (Math.signum(deltaX) + x1);
		int stepY = (int) (Math.signum(deltaY) + y1);
		while (stepX != x2) {
			if (m[stepX][stepY] != 0) {
				return false;// Chess piece is blocking the way
			}
			stepX += Math.signum(deltaX);
			stepY += Math.signum(deltaY);
		}
		// An empty target has sign 0, which differs from any piece's sign, so both empty squares
		// and opposing pieces are allowed.
		return Math.signum(m[x1][y1]) != Math.signum(m[x2][y2]);
	}

	/**
	 * Queen moves combine the rook's straight scan and the bishop's diagonal scan; any other
	 * direction is refused.
	 */
	private boolean isValidRegina(int x1, int y1, int x2, int y2) {
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		if (deltaX == 0) {
			// No obstacle should be in the path for valid move
			for (int i = y1 + ((y1 < y2) ? 1 : -1); i != y2; i += (y1 < y2) ? 1 : -1) {
				if (m[x1][i] != 0) {
					return false;
				}
			}
		} else if (deltaY == 0) {
			// no obstacle should be in the path for valid move
			for (int i = x1 + ((x1 < x2) ? 1 : -1); i != x2; i += (x1 < x2) ? 1 : -1) {
				if (m[i][y1] != 0) {
					return false;
				}
			}
		} else if (Math.abs(deltaX) == Math.abs(deltaY)) {
			// For diagonal movement, check if there is any obstacle blocking the path
			int stepX = (int) (Math.signum(deltaX) + x1);
			int stepY = (int) (Math.signum(deltaY) + y1);
			while (stepX != x2) {
				if (m[stepX][stepY] != 0) {
					return false;
				}
				stepX += Math.signum(deltaX);
				stepY += Math.signum(deltaY);
			}
		} else {
			return false;
		}
		// the target must not hold a piece of the same colour
		return Math.signum(m[x1][y1]) != Math.signum(m[x2][y2]);
	}

	/**
	 * Accepts either a castling that isCastling allows, which also raises arrocca, or a one-square
	 * step onto a square not held by its own side.
	 */
	private boolean isValidRe(Stati state, int x1, int y1, int x2, int y2) {
		if (state == Stati.UP) {
			Log.d("DEBUG", "stato re:" + kingUp.moved);
		} else if (state == Stati.DOWN) {
			Log.d("DEBUG", "stato re:" + kingDown.moved);
		}
		boolean validKingmove;
		Castling castling = isCastling(state, x1, y1, x2, y2);
		if (castling.allowed) {
			arrocca = true;
			validKingmove = true;
		} else if (Math.abs(x1 - x2) <= 1 && Math.abs(y1 - y2) <= 1 && Math.signum(m[x1][y1]) != Math.signum(m[x2][y2])) {
			validKingmove = true;
		} else {
			validKingmove = false;
		}
		Log.d("DEBUG", "validKingmove=" + validKingmove);
		return validKingmove;
	}

	/**
	 * Castling needs a two-column step along the home row (7 for DOWN, 0 for UP) from the king's
	 * start column. The king and that rook must not have moved, the king must not be in check, and
	 * the square it passes over must not be attacked. All squares between king and rook must also
	 * be empty.
	 */
	private Castling isCastling(Stati state, int x1, int y1, int x2, int y2) {
		Log.d("DEBUG", "castling" + x1 + "," + y1 + " " + x2 + "," + y2);
		Castling castling;
		if (Math.abs(x2 - x1) == 2 && y2 == y1 && ((y1 == (state == Stati.DOWN ? 7 : 0)))) {// first step alright
			if ((kingDown.col > 0 && x1 != 4) || (kingDown.col < 0 && x1 != 3)) {
				castling = new Castling(false, "");
			} else if ((state == Stati.UP && kingUp.moved) || (state == Stati.DOWN && kingDown.moved)) {
				castling = new Castling(false, getResources().getString(R.string.re_mosso));
			} else if ((state == Stati.UP && x2 < x1 && rookLeftUpMoved) || (state == Stati.UP && x2 > x1 && rookRightUpMoved) || (state == Stati.DOWN && x2 < x1 && rookLeftDownMoved) || (state == Stati.DOWN && x2 > x1 && rookRightDownMoved)) {
				castling = new Castling(false, getResources().getString(R.string.torre_mossa));
			} else if ((state == Stati.UP && kingUp.scacco) || (state == Stati.DOWN && kingDown.scacco)) {
				castling = new Castling(false, getResources().getString(R.string.sotto_scacco));
			} else if ((state == Stati.UP && isScacco((x1 + x2) / 2, 0, kingUp.col).scacco) || (state == Stati.DOWN && isScacco((x1 + x2) / 2, 7, kingDown.col).scacco)) {
				castling = new Castling(false, getResources().getString(R.string.thru_scacco));
			} else if (!rookKingFree(x1, y1, x2)) {
				castling = new Castling(false, "");
			} else {
				castling = new Castling(true, "");
			}
		} else {
			castling = new Castling(false, "");
		}
		// Every refused castling test shows its reason; ordinary one-square king moves also come
		// through here and send an empty message.
		if (!castling.allowed) {
			MainActivity.show_message(castling.reason, (state == Stati.UP) ? 180 : 0);
		}
		// Any king move that is not a castling clears undoAllowed; an accepted move sets it again.
		if (!castling.allowed) {
			undoAllowed = false;
		}
		return castling;
	}

	/**
	 * Checks every square between the king and the corner, corners excluded: from column 4 going
	 * left it checks 3, 2 and 1; going right it checks 5 and 6.
	 */
	private boolean rookKingFree(int x1, int y1, int x2) {
		Log.d("DEBUG", "rookKingFree " + x1 + "," + y1 + "," + x2);
		if (x2 < x1) {
			for (int i = x1 - 1; i > 0; i--) {
				if (m[i][y1] != 0) {
					return false;
				}
			}
		} else {
			for (int i = x1 + 1; i < 7; i++) {
				if (m[i][y1] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * One of the eight L-shaped jumps; pieces in between do not matter, and the target must not
	 * hold a piece of the same side.
	 */
	private boolean isValidCavallo(int x1, int y1, int x2, int y2) {
		return ((Math.abs(x1 - x2) == 1 && Math.abs(y1 - y2) == 2) || (Math.abs(y1 - y2) == 1 && Math.abs(x1 - x2) == 2)) && Math.signum(m[x1][y1]) != Math.signum(m[x2][y2]);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Draw the board
		int left = BORDER;
		int top;
		// Squares are drawn column by column, with each cell's top-left corner offset by BORDER.
		for (int x = 0; x < 8; x++)// Draw board cells
		{
			top = BORDER;
			for (int y = 0; y < 8; y++) {
				canvas.drawRect(left, top, left + cellSize, top + cellSize, this.squareCol[(x + y) % 2]);
				top += cellSize;
			}
			left += cellSize;
		}
		if (m != null) {
			for (int i = 0; i < 8; i++){
				for (int j = 0; j < 8; j++) {
					if (m[i][j] != 0) {
						// cell2pixel gives the cell centre, so subtracting half a cell gives the
						// top-left corner for a bitmap scaled to the cell size.
						float x = cell2pixel(i);
						float y = cell2pixel(j);
						if (m[i][j] == pedone) {
							// white pawn
							canvas.drawBitmap(wPawnBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == -pedone) {
							// black pawn
							canvas.drawBitmap(bPawnBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == torre) {
							canvas.drawBitmap(wRookBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == -torre) {
							canvas.drawBitmap(bRookBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == cavallo) {
							canvas.drawBitmap(wKnightBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == -cavallo) {
							canvas.drawBitmap(bKnightBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == alfiere) {
							canvas.drawBitmap(wBishopBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == -alfiere) {
							canvas.drawBitmap(bBishopBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == regina) {
							canvas.drawBitmap(wQueenBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == -regina) {
							canvas.drawBitmap(bQueenBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == re) {
							canvas.drawBitmap(wKingBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						} else if (m[i][j] == -re) {
							canvas.drawBitmap(bKingBitmap, x - cellSizeHalf, y - cellSizeHalf, iconPaint);
						}
					}
				}
			}
		}
		// fromX is -1 when the last check test found no attacker, so the red line appears only
		// while a king is in check.
		if (scacco != null && scacco.fromX != -1) {
			canvas.drawLine(cell2pixel(scacco.fromX), cell2pixel(scacco.fromY), cell2pixel(scacco.toX), cell2pixel(scacco.toY), this.colRosso);
		}
		// Clears the flag that isValidPedone may have set, so it applies only to the move just
		// handled; this relies on a redraw running between two moves.
		enPassant = false;
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);

		// Calculate the cell size based on the view's width, height, squares and border
		int cell_width = (width - 2 * BORDER) / 8;
		int cell_height = (height - 2 * BORDER) / 8;
		this.cellSize = Math.min(cell_width, cell_height);
		this.cellSizeHalf = cellSize / 2;
		// Scale the bitmaps to the cell size
		wPawnBitmap = Bitmap.createScaledBitmap(wPawnBitmap, cellSize, cellSize, true);
		bPawnBitmap = Bitmap.createScaledBitmap(bPawnBitmap, cellSize, cellSize, true);
		wRookBitmap = Bitmap.createScaledBitmap(wRookBitmap, cellSize, cellSize, true);
		bRookBitmap = Bitmap.createScaledBitmap(bRookBitmap, cellSize, cellSize, true);
		wKnightBitmap = Bitmap.createScaledBitmap(wKnightBitmap, cellSize, cellSize, true);
		bKnightBitmap = Bitmap.createScaledBitmap(bKnightBitmap, cellSize, cellSize, true);
		wBishopBitmap = Bitmap.createScaledBitmap(wBishopBitmap, cellSize, cellSize, true);
		bBishopBitmap = Bitmap.createScaledBitmap(bBishopBitmap, cellSize, cellSize, true);
		wQueenBitmap = Bitmap.createScaledBitmap(wQueenBitmap, cellSize, cellSize, true);
		bQueenBitmap = Bitmap.createScaledBitmap(bQueenBitmap, cellSize, cellSize, true);
		wKingBitmap = Bitmap.createScaledBitmap(wKingBitmap, cellSize, cellSize, true);
		bKingBitmap = Bitmap.createScaledBitmap(bKingBitmap, cellSize, cellSize, true);
	}

	/**
	 * For column 2 with 100-pixel cells: 5 + 50 + 200 = 255, the centre of the cell.
	 */
	private int cell2pixel(int a) {// converts a cell coordinate to pixel coordinate
		return (BORDER + cellSize / 2 + a * cellSize);
	}

	/**
	 * Returns the ordinal of the side to move, 0 for UP and 1 for DOWN, and 0 before any game has
	 * been started.
	 */
	public static int getTurn() {
	    return (turn != null) ? turn.ordinal() : 0;
    }

	public static void invalida(View v) {
		v.invalidate();
	}

	/**
	 * Static so it can be called from outside with the view to redraw. It always hides the
	 * dropdown and unlocks the board, but only restores a position when a snapshot is pending.
	 */
	public static void undo(View v) {
		Log.d("DEBUG", "undo");
		MainActivity.dropdown.setVisibility(INVISIBLE);
		lock = false;
		// A pending promotion is cancelled first: the square goes back to a pawn of the same sign,
		// for example -5 becomes -1.
		if (promote_x != -1) {
			Log.d("DEBUG", "resetting pos " + promote_x + "," + promote_y);
			m[promote_x][promote_y] = (int) Math.signum(m[promote_x][promote_y]);
			promote_y = promote_x = -1;
		}
		if (undoSaved) {
			for (int i = 0; i < 8; i++) {
				for (int j = 0; j < 8; j++) {
					m[i][j] = save_m[i][j];
					Log.d("DEBUG", "m[" + i + "," + j + "]=save_m[" + i + "," + j + "] i.e." + save_m[i][j]);
					if (Math.abs(m[i][j]) == re) {
						// Kings are rebuilt from their restored squares together with the moved
						// and check flags saved before the move.
						if (Math.signum(m[i][j]) == sottoCol) {
							kingDown = new King(i, j, sottoCol, save_kingDownScacco, save_kingDownMoved);
						} else {
							kingUp = new King(i, j, -sottoCol, save_kingUpScacco, save_kingUpMoved);
						}
					}
				}
			}
			// undo restores the board, the kings' flags, the rook flags and pedCol from the save_
			// fields, then hands the turn back.
			turn = switch_turn(turn);
			restoreFlags();
			undoSaved = false;
		}
		v.invalidate();
	}

	// the rook flags and pedCol as they were before the last move
	private static void restoreFlags() {
		rookLeftUpMoved = save_rookLeftUpMoved;
		rookRightUpMoved =save_rookRightUpMoved;
		rookLeftDownMoved = save_rookLeftDownMoved;
		rookRightDownMoved = save_rookRightDownMoved;
		pedCol = save_pedCol;
	}

	/**
	 * Checks whether the given king's square is attacked by the other side.
	 */
	private Scacco isScacco(King king) {
		return isScacco(king.x, king.y, king.col);
	}

	/**
	 * Looks for an attacker of colour -king_col on square (kingX, kingY), in the order king,
	 * knights, pawns, straight lines, diagonals. It returns the first one found, with its square
	 * as from and the tested square as to. The square need not hold a king, which isCastling uses
	 * for the square the king passes over.
	 */
	private Scacco isScacco(int kingX, int kingY, int king_col) {
		// opposing king on an adjacent square
		for (int dx = -1; dx <= 1; dx++) {
			int cellX = kingX + dx;
			if (cellX >= 0 && cellX <= 7) {
				for (int dy = -1; dy <= 1; dy++) {
					int cellY = kingY + dy;
					if (cellY >= 0 && cellY <= 7 && m[cellX][cellY] == -king_col * re) {
					    return new Scacco(true, cellX, cellY, kingX, kingY);
					}
				}
			}
		}
		// The eight knight jumps, paired by index; jumps that leave the board are skipped.
		int[] knightDx = {1, 2, 2, 1, -1, -2, -2, -1};
		int[] knightDy = {2, 1, -1, -2, -2, -1, 1, 2};
		for (int i = 0; i < knightDx.length; i++) {
			if (knightDx[i] + kingX >= 0 && knightDx[i] + kingX <= 7 && knightDy[i] + kingY >= 0 && knightDy[i] + kingY <= 7 && m[knightDx[i] + kingX][knightDy[i] + kingY] == -king_col * cavallo) {
			    return new Scacco(true, kingX + knightDx[i], kingY + knightDy[i], kingX, kingY);
			}
		}
		// A pawn attacks diagonally forward, so the bottom king is attacked from the row above
		// (kingY - 1) and the top king from the row below (kingY + 1).
		if ((king_col == sottoCol) && kingY > 1) {
			int x1 = kingX - 1;
			if (x1 >= 0 && m[x1][kingY - 1] == -king_col * pedone) {
			    return new Scacco(true, x1, kingY - 1, kingX, kingY);
			}
			x1 = kingX + 1;
			if (x1 <= 7 && m[x1][kingY - 1] == -king_col * pedone) {
			    return new Scacco(true, x1, kingY - 1, kingX, kingY);
			}
		} else if (king_col == -sottoCol && kingY < 6) {
			int x1 = kingX - 1;
			if (x1 >= 0 && m[x1][kingY + 1] == -king_col * pedone) {
			    return new Scacco(true, x1, kingY + 1, kingX, kingY);
			}
			x1 = kingX + 1;
			if (x1 <= 7 && m[x1][kingY + 1] == -king_col * pedone) {
			    return new Scacco(true, x1, kingY + 1, kingX, kingY);
			}
		}
		// Each straight line is scanned over empty squares to the first piece; only an opposing
		// rook or queen there gives check, and any other piece blocks the line.
		int x1 = kingX - 1;
		while (x1 >= 0 && m[x1][kingY] == 0) {
				x1--;
		}
		if (x1 >= 0) {
			if (m[x1][kingY] == -king_col * torre || m[x1][kingY] == -king_col * regina) {
			    return new Scacco(true, x1, kingY, kingX, kingY);
			}
		}
		x1 = kingX + 1;
		while (x1 <= 7 && m[x1][kingY] == 0) {
				x1++;
		}
		if (x1 <= 7) {
			if (m[x1][kingY] == -king_col * torre || m[x1][kingY] == -king_col * regina) {
			    return new Scacco(true, x1, kingY, kingX, kingY);
			}
		}
		int y1 = kingY - 1;
		while (y1 >= 0 && m[kingX][y1] == 0) {
				y1--;
		}
		if (y1 >= 0) {
			if (m[kingX][y1] == -king_col * torre || m[kingX][y1] == -king_col * regina) {
			    return new Scacco(true, kingX, y1, kingX, kingY);
			}
		}
		y1 = kingY + 1;
		while (y1 <= 7 && m[kingX][y1] == 0) {
				y1++;
		}
		if (y1 <= 7) {
			if (m[kingX][y1] == -king_col * torre || m[kingX][y1] == -king_col * regina) {
			    return new Scacco(true, kingX, y1, kingX, kingY);
			}
		}
		// The four diagonals are scanned the same way, where only an opposing bishop or queen
		// gives check.
		x1 = kingX - 1;
		y1 = kingY - 1;
		while (x1 >= 0 && y1 >= 0 && m[x1][y1] == 0) {
				x1--;
				y1--;
		}
		if (x1 >= 0 && y1 >= 0) {
			if (m[x1][y1] == -king_col * alfiere || m[x1][y1] == -king_col * regina) {
			    return new Scacco(true, x1, y1, kingX, kingY);
			}
		}
		x1 = kingX - 1;
		y1 = kingY + 1;
		while (x1 >= 0 && y1 <= 7 && m[x1][y1] == 0) {
				x1--;
				y1++;
		}
		if (x1 >= 0 && y1 <= 7) {
			if (m[x1][y1] == -king_col * alfiere || m[x1][y1] == -king_col * regina) {
			    return new Scacco(true, x1, y1, kingX, kingY);
			}
		}
		x1 = kingX + 1;
		y1 = kingY - 1;
		while (x1 <= 7 && y1 >= 0 && m[x1][y1] == 0) {
				x1++;
				y1--;
		}
		if (x1 <= 7 && y1 >= 0) {
			if (m[x1][y1] == -king_col * alfiere || m[x1][y1] == -king_col * regina) {
			    return new Scacco(true, x1, y1, kingX, kingY);
			}
		}
		x1 = kingX + 1;
		y1 = kingY + 1;
		while (x1 <= 7 && y1 <= 7 && m[x1][y1] == 0) {
				x1++;
				y1++;
		}
		if (x1 <= 7 && y1 <= 7) {
			if (m[x1][y1] == -king_col * alfiere || m[x1][y1] == -king_col * regina) {
			    return new Scacco(true, x1, y1, kingX, kingY);
			}
		}
		// No attacker: -1 coordinates tell onDraw not to draw the check line.
		return new Scacco(false, -1, -1, -1, -1);
	}

	/**
	 * Bounds test for a cell computed from a touch position.
	 */
	private boolean onBoard(int x, int y) {
		return (x >= 0 && x <= 7 && y >= 0 && y <= 7);
	}

	/**
	 * The two sides, named by board position rather than colour; which colour each has depends on
	 * sottoCol.
	 */
	public enum Stati {
		UP, DOWN
	}
}
