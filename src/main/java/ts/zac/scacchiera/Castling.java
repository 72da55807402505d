package ts.zac.scacchiera;

/**
 * Whether a castling is allowed and, when it is refused, the reason shown to the player.
 */
public class Castling {
	public final boolean allowed;
	public final String reason;

	public Castling(boolean allowed, String reason) {
		this.allowed = allowed;
		this.reason = reason;
	}
}
