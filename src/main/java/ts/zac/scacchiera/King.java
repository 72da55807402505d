package ts.zac.scacchiera;

/**
 * A king's square, colour (1 white, -1 black) and the flags castling needs.
 */
public class King {
	public int x;
	public int y;
	public int col;
	public boolean scacco;
	public boolean moved;

	// a king that has not moved and is not in check
	public King(int x, int y, int col) {
		this(x, y, col, false, false);
	}

	public King(int x, int y, int col, boolean scacco, boolean moved) {
		this.x = x;
		this.y = y;
		this.col = col;
		this.scacco = scacco;
		this.moved = moved;
	}
}
