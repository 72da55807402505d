package ts.zac.scacchiera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScacchieraTest {
	private static final int UP = CheckersView.Stati.UP.ordinal();
	private static final int DOWN = CheckersView.Stati.DOWN.ordinal();
	private ActivityController<MainActivity> controller;
	private CheckersView board;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		ViewGroup root = controller.get().findViewById(R.id.root);
		board = (CheckersView) root.getChildAt(root.getChildCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// touches the centre of a cell, then draws a frame as a device does; Robolectric draws none
	private void touch(int action, int x, int y) {
		int cell = Math.min(board.getWidth() - 10, board.getHeight() - 10) / 8;
		MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 5 + cell / 2 + x * cell, 5 + cell / 2 + y * cell, 0);
		board.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
		board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	// moves (x1,y1) to (x2,y2) by touch; moves is a list of x1,y1,x2,y2
	private void move(int... moves) {
		for (int i = 0; i < moves.length; i += 4) {
			touch(MotionEvent.ACTION_DOWN, moves[i], moves[i + 1]);
			touch(MotionEvent.ACTION_UP, moves[i + 2], moves[i + 3]);
		}
	}

	private static int[][] copy() {
		int[][] c = new int[8][];
		for (int i = 0; i < 8; i++) {
			c[i] = CheckersView.m[i].clone();
		}
		return c;
	}

	private static void assertUnchanged(int[][] before, int turn) {
		assertArrayEquals(before, CheckersView.m);
		assertEquals(turn, CheckersView.getTurn());
	}

	@Test
	public void firstLaunchStartsNewGameWithWhiteAtTheTopAndUpToMove() {
		assertEquals(-1, CheckersView.sottoCol);
		assertEquals(UP, CheckersView.getTurn());
		int[] back = {2, 3, 4, 6, 5, 4, 3, 2};
		for (int x = 0; x < 8; x++) {
			assertEquals(back[x], CheckersView.m[x][0]);
			assertEquals(1, CheckersView.m[x][1]);
			assertEquals(0, CheckersView.m[x][4]);
			assertEquals(-1, CheckersView.m[x][6]);
			assertEquals(-back[x], CheckersView.m[x][7]);
		}
		int[][] before = copy();
		move(0, 6, 0, 5);// DOWN may not move first
		assertUnchanged(before, UP);
	}

	@Test
	public void eachPieceMovesByItsRule() {
		int[] moves = {
				4, 1, 4, 3, // pawn, double step
				3, 6, 3, 4,
				4, 3, 3, 4, // pawn capture
				1, 7, 2, 5, // knight
				5, 0, 1, 4, // bishop
				0, 6, 0, 5, // pawn, single step
				4, 0, 4, 2, // queen
				0, 7, 0, 6, // rook
				3, 0, 4, 1};// king
		for (int i = 0; i < moves.length; i += 4) {
			int piece = CheckersView.m[moves[i]][moves[i + 1]];
			int turn = CheckersView.getTurn();
			move(moves[i], moves[i + 1], moves[i + 2], moves[i + 3]);
			assertEquals("move " + i / 4, piece, CheckersView.m[moves[i + 2]][moves[i + 3]]);
			assertEquals(0, CheckersView.m[moves[i]][moves[i + 1]]);
			assertEquals(1 - turn, CheckersView.getTurn());
		}
	}

	@Test
	public void refusedTouchesLeaveBoardAndTurn() {
		int[][] before = copy();
		move(3, 3, 3, 4, // empty square
				0, 6, 0, 5, // the other side's pawn
				0, 0, 0, 2, // rook through a pawn
				1, 0, 1, 2, // knight off its L
				1, 0, 3, 1, // knight onto its own pawn
				0, 1, 0, 4, // pawn three squares
				0, 1, 1, 2, // pawn diagonal onto an empty square
				2, 0, 2, 2);// bishop straight
		assertUnchanged(before, UP);
	}

	@Test
	public void moveIntoCheckIsTakenBack() {
		move(4, 1, 4, 2, 1, 7, 2, 5, 0, 1, 0, 2, 2, 5, 3, 3);
		int[][] before = copy();
		move(3, 0, 4, 1);// the knight on (3,3) attacks (4,1)
		assertUnchanged(before, UP);
		assertEquals(3, CheckersView.kingUp.x);
		assertEquals(0, CheckersView.kingUp.y);
	}

	// clears the squares between the top king and its left rook
	private void clearTopLeft() {
		move(1, 0, 0, 2, 7, 6, 7, 5, 1, 1, 1, 2, 7, 5, 7, 4, 2, 0, 1, 1, 7, 4, 7, 3);
	}

	@Test
	public void castlingMovesKingTwoSquaresAndRookOverIt() {
		clearTopLeft();
		int[][] before = copy();
		move(3, 0, 1, 1);// two columns aside and a row forward is no castling
		assertUnchanged(before, UP);
		move(3, 0, 1, 0);
		assertEquals(6, CheckersView.m[1][0]);
		assertEquals(2, CheckersView.m[2][0]);
		assertEquals(0, CheckersView.m[0][0]);
		assertEquals(0, CheckersView.m[3][0]);
		assertEquals(DOWN, CheckersView.getTurn());
	}

	@Test
	public void refusedCastlingShowsReasonTurnedForTopPlayer() {
		clearTopLeft();
		move(0, 0, 1, 0, 6, 6, 6, 5, 1, 0, 0, 0, 6, 5, 6, 4);// the rook goes and comes back
		int[][] before = copy();
		move(3, 0, 1, 0);
		assertUnchanged(before, UP);
		TextView message = controller.get().findViewById(R.id.message);
		assertEquals(board.getResources().getString(R.string.torre_mossa), message.getText().toString());
		assertEquals(180f, message.getRotation(), 0f);
		// a black knight takes the rook on its corner
		click(R.id.nuova);
		click(R.id.nuova);
		move(1, 0, 0, 2, 1, 7, 2, 5, 1, 1, 1, 2, 2, 5, 3, 3, 2, 0, 1, 1, 3, 3, 2, 1, 7, 1, 7, 2, 2, 1, 0, 0);
		before = copy();
		move(3, 0, 1, 0);
		assertUnchanged(before, UP);
	}

	@Test
	public void enPassantTakesThePawnBeside() {
		move(4, 1, 4, 3, 0, 6, 0, 5, 4, 3, 4, 4, 5, 6, 5, 4, 1, 0, 2, 2, 1, 7, 2, 5);
		int[][] before = copy();
		move(4, 4, 5, 5);// too late for the pawn on (5,4)
		assertUnchanged(before, UP);
		move(0, 1, 0, 2, 3, 6, 3, 4, 4, 4, 3, 5);
		assertEquals(1, CheckersView.m[3][5]);
		assertEquals(0, CheckersView.m[3][4]);
		assertEquals(0, CheckersView.m[4][4]);
		assertEquals(DOWN, CheckersView.getTurn());
	}

	private void click(int id) {
		controller.get().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	// picks an entry of the promotion picker, as its list does
	private void choose(int entry) {
		((Spinner) MainActivity.dropdown).setSelection(entry);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// a top pawn walks to the far row, taking the knight on (1,7)
	private void reachPromotion() {
		move(1, 1, 1, 3, 7, 6, 7, 5, 1, 3, 1, 4, 7, 5, 7, 4, 1, 4, 1, 5, 7, 4, 7, 3, 1, 5, 0, 6, 7, 3, 7, 2, 0, 6, 1, 7);
	}

	@Test
	public void promotionPutsTheChosenPieceAndUndoTakesItBack() {
		reachPromotion();
		assertEquals(View.VISIBLE, MainActivity.dropdown.getVisibility());
		int[][] before = copy();
		move(7, 2, 6, 1);// the board is locked until a piece is chosen
		assertUnchanged(before, DOWN);
		choose(1);
		assertEquals(CheckersView.regina, CheckersView.m[1][7]);
		assertEquals(View.INVISIBLE, MainActivity.dropdown.getVisibility());
		click(R.id.undo);
		assertEquals(-CheckersView.cavallo, CheckersView.m[1][7]);
		assertEquals(1, CheckersView.m[0][6]);
		assertEquals(UP, CheckersView.getTurn());
		move(0, 6, 1, 7);
		choose(1);// a second promotion, after the undo
		assertEquals(CheckersView.regina, CheckersView.m[1][7]);
		move(7, 2, 6, 1);
		assertEquals(-1, CheckersView.m[6][1]);
	}

	@Test
	public void undoTakesBackOneMove() {
		move(4, 1, 4, 3);
		int[][] before = copy();
		move(3, 6, 3, 4);
		click(R.id.undo);
		assertUnchanged(before, DOWN);
		click(R.id.undo);
		assertUnchanged(before, DOWN);
	}

	@Test
	public void newGameSwapsSides() {
		move(4, 1, 4, 3);
		click(R.id.nuova);
		assertEquals(1, CheckersView.sottoCol);
		assertEquals(DOWN, CheckersView.getTurn());
		assertEquals(6, CheckersView.m[4][7]);
		assertEquals(-6, CheckersView.m[4][0]);
		assertEquals(-1, CheckersView.m[4][1]);
		click(R.id.nuova);
		assertEquals(-1, CheckersView.sottoCol);
		assertEquals(UP, CheckersView.getTurn());
	}

	@Test
	public void pausedGameResumesOnNextLaunch() {
		reachPromotion();
		int[][] before = copy();
		controller.pause().stop().destroy();
		launch();
		assertUnchanged(before, DOWN);
		assertEquals(3, CheckersView.kingDown.x);
		assertEquals(7, CheckersView.kingDown.y);
		assertEquals(-1, CheckersView.kingDown.col);
		assertEquals(View.VISIBLE, MainActivity.dropdown.getVisibility());
		move(7, 2, 6, 1);// still locked until a piece is chosen
		assertUnchanged(before, DOWN);
		choose(2);
		assertEquals(CheckersView.torre, CheckersView.m[1][7]);
	}

	// clears the squares left of the top king while a black knight comes to check it from (4,2)
	private void checkTopKing() {
		move(1, 0, 0, 2, 6, 7, 5, 5, 1, 1, 1, 2, 5, 5, 3, 4, 2, 0, 1, 1, 3, 4, 4, 2);
	}

	@Test
	public void kingInCheckMayNotCastle() {
		checkTopKing();
		int[][] before = copy();
		move(3, 0, 1, 0);
		assertUnchanged(before, UP);
		TextView message = controller.get().findViewById(R.id.message);
		assertEquals(board.getResources().getString(R.string.sotto_scacco), message.getText().toString());
		move(3, 1, 4, 2, 0, 6, 0, 5, 3, 0, 1, 0);// out of check, the king castles
		assertEquals(6, CheckersView.m[1][0]);
		assertEquals(2, CheckersView.m[2][0]);
	}

	@Test
	public void takenBackMoveRestoresRookFlagsAndPedCol() {
		checkTopKing();
		move(0, 0, 1, 0, 6, 1, 6, 3);// both refused for check
		assertFalse(CheckersView.rookLeftUpMoved);
		assertEquals(-1, CheckersView.pedCol);
		move(3, 1, 4, 2, 0, 6, 0, 5, 0, 0, 1, 0);
		click(R.id.undo);
		move(3, 0, 1, 0);// the rook is back on its corner and may castle
		assertEquals(6, CheckersView.m[1][0]);
		assertEquals(2, CheckersView.m[2][0]);
	}

	@Test
	public void undoKeepsKingsMovedAndCheckFlags() {
		TextView message = controller.get().findViewById(R.id.message);
		// the bottom king goes and comes back, then another move is taken back
		move(0, 1, 0, 2, 3, 6, 3, 4, 0, 2, 0, 3, 1, 7, 2, 5, 7, 1, 7, 2, 2, 7, 4, 5, 7, 2, 7, 3, 3, 7, 3, 6, 1, 1, 1, 2, 3, 6, 3, 7, 1, 2, 1, 3, 6, 6, 6, 5);
		click(R.id.undo);
		int[][] before = copy();
		move(3, 7, 1, 7);
		assertUnchanged(before, DOWN);
		assertEquals(board.getResources().getString(R.string.re_mosso), message.getText().toString());
		// the bottom king is checked by the queen on (7,3), blocks, and the block is taken back
		click(R.id.nuova);
		click(R.id.nuova);
		move(5, 1, 5, 2, 1, 7, 2, 5, 0, 1, 0, 2, 3, 6, 3, 5, 0, 2, 0, 3, 2, 7, 3, 6, 7, 1, 7, 2, 4, 6, 4, 4, 4, 0, 7, 3, 5, 6, 5, 5);
		click(R.id.undo);
		before = copy();
		move(3, 7, 1, 7);
		assertUnchanged(before, DOWN);
		assertEquals(board.getResources().getString(R.string.sotto_scacco), message.getText().toString());
	}
}
