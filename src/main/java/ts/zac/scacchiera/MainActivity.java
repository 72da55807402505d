package ts.zac.scacchiera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The launcher: holds the board, the message view and the promotion picker.
 */
public class MainActivity extends Activity {
	// set on each launch; starteSpiel clears it, so the game starts once per launch
	public static boolean justStarted;
	// promotion picker, shown by the board while a pawn waits to be promoted
	public static View dropdown;
	private static TextView message;
	private CheckersView board;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		message = findViewById(R.id.message);
		dropdown = findViewById(R.id.dropdown);
		board = new CheckersView(this);
		((LinearLayout) findViewById(R.id.root)).addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		justStarted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (justStarted) {
			board.starteSpiel(0);
		}
	}

	// shows text turned by degrees, 180 for the player at the top who sits across the device
	public static void show_message(String text, int degrees) {
		message.setText(text);
		message.setRotation(degrees);
	}
}
