package ts.zac.scacchiera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The launcher: holds the board, the message view, the promotion picker and the undo and new game
 * controls, and saves the game when it pauses.
 */
public class MainActivity extends Activity {
	// set on each launch; starteSpiel clears it, so the game starts once per launch
	public static boolean justStarted;
	// promotion picker, shown by the board while a pawn waits to be promoted
	public static View dropdown;
	private static TextView message;
	// the piece for each entry of the picker; entry 0 is its prompt
	private static final int[] promotions = {0, CheckersView.regina, CheckersView.torre, CheckersView.alfiere, CheckersView.cavallo};
	private CheckersView board;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		message = findViewById(R.id.message);
		dropdown = findViewById(R.id.dropdown);
		board = new CheckersView(this);
		((LinearLayout) findViewById(R.id.root)).addView(board, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		((Spinner) dropdown).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the prompt: the Spinner's own first selection and the reset below promote nothing
				if (position == 0) return;
				int[] column = CheckersView.m[CheckersView.promote_x];
				column[CheckersView.promote_y] = promotions[position] * (int) Math.signum(column[CheckersView.promote_y]);
				dropdown.setVisibility(View.INVISIBLE);
				CheckersView.lock = false;
				CheckersView.invalida(board);
				// back to the prompt, so that the next promotion may choose the same piece
				parent.setSelection(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		findViewById(R.id.undo).setOnClickListener(v -> {
			if (CheckersView.undoAllowed) {
				CheckersView.undo(board);
			}
		});
		findViewById(R.id.nuova).setOnClickListener(v -> board.starteSpiel(1));
		justStarted = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (justStarted) {
			board.starteSpiel(0);
		}
	}

	// saves every key CheckersView.init(0) reads
	@Override
	protected void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = getSharedPreferences("Global_prefs", MODE_PRIVATE).edit();
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				editor.putInt("m_" + i + "_" + j, CheckersView.m[i][j]);
			}
		}
		putKing(editor, "kingUp", CheckersView.kingUp);
		putKing(editor, "kingDown", CheckersView.kingDown);
		editor.putInt("turn", CheckersView.getTurn());
		editor.putInt("sottoCol", CheckersView.sottoCol);
		editor.putBoolean("rookLeftUpMoved", CheckersView.rookLeftUpMoved);
		editor.putBoolean("rookRightUpMoved", CheckersView.rookRightUpMoved);
		editor.putBoolean("rookLeftDownMoved", CheckersView.rookLeftDownMoved);
		editor.putBoolean("rookRightDownMoved", CheckersView.rookRightDownMoved);
		editor.putInt("pedCol", CheckersView.pedCol);
		editor.putBoolean("enPassant", CheckersView.enPassant);
		editor.putInt("promote_x", CheckersView.promote_x);
		editor.putInt("promote_y", CheckersView.promote_y);
		editor.putBoolean("justPromoted", CheckersView.justPromoted);
		editor.putBoolean("complete", true);
		editor.apply();
	}

	private static void putKing(SharedPreferences.Editor editor, String name, King king) {
		editor.putInt(name + "_x", king.x);
		editor.putInt(name + "_y", king.y);
		editor.putInt(name + "_col", king.col);
		editor.putBoolean(name + "_scacco", king.scacco);
		editor.putBoolean(name + "_moved", king.moved);
	}

	// shows text turned by degrees, 180 for the player at the top who sits across the device
	public static void show_message(String text, int degrees) {
		message.setText(text);
		message.setRotation(degrees);
	}
}
