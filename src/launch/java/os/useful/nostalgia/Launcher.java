/*
 * Launches the app's launcher activity under Robolectric with native graphics and a fixed 360 by
 * 640 dp xxhdpi screen. It then lets queued main-thread work and started IntentServices run,
 * prints every visible text and saves a PNG of the screen. launch drives the whole sequence, with
 * settle and printTexts as its helpers. settle must run after the activity is set up, so the work
 * it drains already exists. Real service binding is switched on before the activity starts,
 * because binding happens during setup.
 */
package os.useful.nostalgia;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the home screen does, through its launcher intent, prints
 * the texts on the screen and writes target/screenshot.png. Not a test: it asserts nothing.
 * Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launcher
{
    /**
     * Runs as a JUnit test only so the Robolectric runner builds the Android environment; it fails
     * only when one of the steps throws.
     */
    @Test
    public void launch() throws Exception
    {
        // Bound services are created and connected as the system would (Robolectric otherwise
        // hands the screen a null binder).
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest has no launcher activity, and
        // the next statement would then throw NullPointerException.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class named by the launcher intent is loaded and narrowed to Activity, so
        // buildActivity gets the same screen the home screen would open; asSubclass throws
        // ClassCastException for anything else.
        Class<? extends Activity> screen =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible in that order, so the
        // screen's binds and service starts have been issued before settle runs.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        settle(app);

        View root = activity.getWindow().getDecorView();
        // At xxhdpi one dp is three pixels, so the 360 by 640 dp qualifier comes to 1080 by 1920
        // pixels here.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY specs force the decor view to the full display size, so the laid-out tree and
        // the bitmap below match pixel for pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        System.out.println("Screen: " + activity.getClass().getName());
        printTexts(root);

        // ARGB_8888 keeps an alpha channel; draw then paints the whole laid-out tree onto this
        // full-screen bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // basedir, when Maven sets it, roots the file in the project directory; otherwise the
        // working directory is used. The target directory must already exist, or FileOutputStream
        // throws.
        File out = new File(System.getProperty("basedir", "."), "target/screenshot.png");
        try (FileOutputStream stream = new FileOutputStream(out))
        {
            // PNG is lossless, so the quality argument of 100 makes no difference to the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot: " + out.getAbsolutePath());
    }

    /**
     * Runs what the screen set going: posted work on the main thread, and the work services
     * (IntentService) it started, as the system would, a few rounds until none is left. Bound
     * services are left to Robolectric, which also lists their intents as started.
     */
    private static void settle(Application app) throws Exception
    {
        // At most five rounds, and a round that starts no IntentService ends the loop early, so a
        // service that keeps starting others cannot loop forever.
        for (int round = 0; round < 5; round++)
        {
            ShadowLooper.idleMainLooper();
            boolean ran = false;
            // getNextStartedService removes each intent as it is read, so every intent is handled
            // at most once; intents for other kinds of service are dropped from the queue as well.
            for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                 started = shadowOf(app).getNextStartedService())
            {
                // The service class comes from the intent's explicit component; an intent without
                // a component would throw NullPointerException here.
                Class<?> service = Class.forName(started.getComponent().getClassName());
                if (!IntentService.class.isAssignableFrom(service))
                    continue;
                // create followed by startCommand is what the system does for a started service;
                // startId 1 is passed for every intent.
                Robolectric.buildService(service.asSubclass(IntentService.class), started)
                        .create().startCommand(0, 1);
                ran = true;
            }
            if (!ran)
                break;
            // The work runs on the service's own thread and posts its results back.
            Thread.sleep(1000);
        }
        // A final idle delivers whatever the services posted back during the last sleep.
        ShadowLooper.idleMainLooper();
    }

    private static void printTexts(View view)
    {
        // isShown is false when this view or any ancestor is not VISIBLE, so an entire hidden
        // subtree is skipped at its root.
        if (!view.isShown())
            return;
        if (view instanceof TextView)
        {
            CharSequence text = ((TextView)view).getText();
            // Empty texts are left out; each text is indented two spaces under the Screen line.
            if (text != null && text.length() > 0)
                System.out.println("  " + text);
        }
        if (view instanceof ViewGroup)
        {
            ViewGroup group = (ViewGroup)view;
            // Children are visited in index order, depth first, so texts print roughly top to
            // bottom as laid out.
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i));
        }
    }
}
