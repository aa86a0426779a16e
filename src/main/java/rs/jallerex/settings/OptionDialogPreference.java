/*
 * Deletes the app cache in the background when the user confirms this preference's dialog. Once
 * deletion finishes, it shows a toast on the main thread.
 */
package rs.jallerex.settings;

import android.content.Context;
import android.os.Handler;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import rs.jallerex.JalleRex;

public class OptionDialogPreference extends DialogPreference {

	public OptionDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					JalleRex.instance.deleteCache();

					// Toast needs a Looper thread and the worker thread has none, so the toast is
					// posted to the main looper and appears only after deleteCache returns.
					new Handler(OptionDialogPreference.this.getContext()
							.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									OptionDialogPreference.this.getContext(),
									"Keširane mape su obrisane",
									Toast.LENGTH_LONG).show();
						}
					});

				}
			});
			t.start();
		}
	}
}
