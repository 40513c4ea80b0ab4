/*
 * The start: does what a device does when the launcher icon is tapped. It adds the keystore
 * stand-in, launches MainActivity with the launcher intent, prints the texts on the screen and, if
 * Robolectric's native graphics work here, saves target/main-screen.png. Run by the README's start
 * command, not by the tests.
 */
package mm.futurecode.slotrecovery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import mm.futurecode.slotrecovery.stubs.AndroidKeyStoreStub;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test public void start() {
        Security.addProvider(new AndroidKeyStoreStub());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("mm.futurecode.slotrecovery", MainActivity.class.getName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        print(activity.list);
        View screen = activity.list;
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        screen.layout(0, 0, screen.getMeasuredWidth(), screen.getMeasuredHeight());
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xffffffff);
            screen.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            System.out.println("saved target/main-screen.png");
        } catch (Throwable e) {
            System.out.println("no picture: " + e);
        }
    }

    static void print(View view) {
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
