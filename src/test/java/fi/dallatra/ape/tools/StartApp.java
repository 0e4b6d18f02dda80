package fi.dallatra.ape.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.dallatra.ape.AppTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app as a launcher does, under Robolectric (the manifest's Application,
 * then its MAIN/LAUNCHER activity), prints the visible screen (view ids and texts) and writes a
 * screenshot (of the dialog on top, if one shows) to target/screen.png. With -Dgrant=true the runtime permissions are granted first,
 * as a user who agreed earlier. Its name matches no surefire include, so `mvn test` skips it:
 *
 *   mvn -q -B test -Dtest=StartApp [-Dgrant=true]
 *
 * The app's server connection reaches the back-end stand-in if that runs (README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppTestBase.hostAsDevice();
		if (Boolean.getBoolean("grant"))
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
					android.Manifest.permission.ACCESS_FINE_LOCATION,
					android.Manifest.permission.ACCESS_BACKGROUND_LOCATION,
					android.Manifest.permission.READ_PHONE_STATE);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Activity a = Robolectric.buildActivity(cls, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		Intent next = shadowOf(a).getNextStartedActivity();
		if (next != null && a.isFinishing()) {
			System.out.println(cls.getSimpleName() + " started " + next.getComponent().getClassName());
			a = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		View root = a.getWindow().getDecorView();
		StringBuilder sb = new StringBuilder("screen of " + a.getClass().getName() + ", title \"" + a.getTitle() + "\"\n");
		dump(root, 0, sb);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			root = d.getWindow().getDecorView();
			sb.append("dialog on top of it:\n");
			dump(root, 0, sb);
		}
		System.out.print(sb);

		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		File f = new File("target/screen.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot -> " + f.getAbsolutePath());
	}

	private static void dump(View v, int depth, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		sb.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID) {
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
				sb.append(" #0x").append(Integer.toHexString(v.getId()));
			}
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		sb.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), depth + 1, sb);
	}
}
