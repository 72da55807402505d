package ts.zac.scacchiera;

/**
 * Result of a check test: whether the king is in check, and the line from the attacker (from) to
 * the king (to). The coordinates are -1 when there is no check.
 */
public class Scacco {
	public final boolean scacco;
	public final int fromX;
	public final int fromY;
	public final int toX;
	public final int toY;

	public Scacco(boolean scacco, int fromX, int fromY, int toX, int toY) {
		this.scacco = scacco;
		this.fromX = fromX;
		this.fromY = fromY;
		this.toX = toX;
		this.toY = toY;
	}
}
