// The launcher's part, played under Robolectric: it starts the replacement server, launches
// JalleRex as the home screen's launcher intent would, lets the start-up work finish, prints what
// the main screen shows and saves target/start.png. Run by the README's start command; the test
// run leaves it out.
package launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rs.jallerex.JalleRex;
import rs.jallerex.Run;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		server.ApiServer.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("rs.jallerex");
		JalleRex app = (JalleRex) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(JalleRex.class), launch).setup().get();
		Run.settle();

		View root = app.getWindow().getDecorView();
		System.out.println("Screen: " + app.getClass().getName() + " " + root.getWidth() + "x" + root.getHeight());
		print(root, "  ");
		System.out.println("Map: focus " + app.mapView.getFocusPoint().x + ", " + app.mapView.getFocusPoint().y
				+ ", zoom " + app.mapView.getZoom() + ", rotation " + app.mapView.getMapRotation());
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("Dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none"));
		System.out.println("Toast: " + (ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast() : "none"));

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved target/start.png");
	}

	/** The visible views that have an id, with the text of those that show one. */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view.getId() != View.NO_ID) {
			String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
			System.out.println(indent + view.getResources().getResourceEntryName(view.getId()) + " ("
					+ view.getClass().getSimpleName() + ", " + view.getWidth() + "x" + view.getHeight() + ")" + text);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
